/*
 * STAND-IN for Google Mobile Ads' InterstitialAd (play-services-ads), an ad service that can't be had here; it is
 * not part of the app. Only the members the app calls. It never fills an ad: every load ends, on the main thread,
 * in AdListener.onAdFailedToLoad with a no-fill code, so the app's ad code runs and shows nothing. Only a test's
 * own call (fill, close) makes it report a loaded ad or a closed one.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private static final int ERROR_CODE_NO_FILL = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loading;
    private boolean loaded;
    private boolean showing;
    /** The last request asked for. */
    AdRequest request;

    public InterstitialAd(Context context) {
    }

    /** The unit names what to serve; this stand-in serves nothing. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the library, which throws when no ad unit id has been set, this load proceeds without
     * that check.
     */
    public void loadAd(AdRequest request) {
        this.request = request;
        loading = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    loading = false;
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            showing = true;
            listener.onAdOpened();
        }
    }

    /** Test only: the load in progress is filled. */
    void fill() {
        if (loading) {
            loading = false;
            loaded = true;
            listener.onAdLoaded();
        }
    }

    /** Test only: the ad on show is closed. */
    void close() {
        if (showing) {
            showing = false;
            listener.onAdClosed();
        }
    }
}
