/*
 * Secondary interstitial helper that stays inactive: it is never enabled or loaded, its load and
 * show calls return false without using the activity, its ad type is AdType.NONE, and releaseAd is
 * empty.
 */
package com.ixlerel.dev14624.app1071807;

import android.app.Activity;

public final class DisabledInterstitialHelperSecondary extends InterstitialHelperBase {
    @Override
    protected final boolean loadAd(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final void releaseAd() {
    }
}
