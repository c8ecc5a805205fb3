/*
 * STAND-IN for Google Mobile Ads' AdListener (play-services-ads), an ad service that can't be had here; it is not
 * part of the app. Only the members the app calls: what an InterstitialAd reports.
 */
package com.google.android.gms.ads;

/**
 * An interface in this stub, whereas the library's AdListener is an abstract class whose callbacks
 * have empty default bodies.
 */
public interface AdListener {
    void onAdClosed();

    void onAdFailedToLoad(int errorCode);

    void onAdLoaded();

    void onAdOpened();
}
