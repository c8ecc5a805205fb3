/*
 * STAND-IN for Google Mobile Ads' AdMob adapter (play-services-ads), an ad service that can't be had here; it is
 * not part of the app. The app uses only its class, as the key of the AdMob network's extras in an AdRequest.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
