/*
 * Picks which ad to show from two fixed, ordered helper arrays. loadBanner stops at the first
 * banner helper that is available and manages to show in the container. launch stops at the first
 * interstitial that is loaded and agrees to show before the launch. When none does, the launch
 * runs at once and every interstitial helper is asked to load, so a later launch may find one
 * ready. reset lets each helper run a launch it is still holding.
 */
package com.ixlerel.dev14624.app1071807;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The app's ads. A screen's banner container gets the first banner a network shows (the banner networks are
 * switched off, so none shows); a launch waits for an interstitial when one is loaded (AdMob's, then the
 * switched-off fallbacks), else runs at once and an interstitial is loaded for the next launch.
 */
public final class AdManager {
    static final String INTERSTITIAL_AD_UNIT_ID = "app1071807-interstitial";

    /**
     * Order is priority: earlier helpers are tried first, and each loop stops at the first
     * success.
     */
    static final BannerHelperBase[] banners = {new DisabledBannerHelper(), new DisabledBannerAdHelper(),
            new DisabledNativeAdHelper(), new DisabledBannerFallback()};
    static final InterstitialHelperBase[] interstitials = {new AdMobInterstitialHelper(INTERSTITIAL_AD_UNIT_ID),
            new DisabledInterstitialHelper(), new DisabledInterstitialHelperSecondary(),
            new DisabledInterstitialFallback()};

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        for (BannerHelperBase banner : banners) {
            if (banner.isAvailable() && banner.showInContainer(activity, container, banner.getBannerHeight())) {
                return;
            }
        }
    }

    public static void launch(Activity activity, DelayedLaunch launch) {
        for (InterstitialHelperBase interstitial : interstitials) {
            // A loaded helper whose showBefore returns false does not end the search; the next
            // loaded helper gets its turn.
            if (interstitial.isLoaded() && interstitial.showBefore(activity, launch)) {
                return;
            }
        }
        // The launch runs before any load is requested, so loading never delays this launch; the
        // ads loaded now serve later launches.
        launch.run();
        for (InterstitialHelperBase interstitial : interstitials) {
            interstitial.loadAd(activity);
        }
    }

    /**
     * A screen is visited again: a launch still waiting for an ad that has gone without reporting its close
     * runs now.
     */
    public static void reset() {
        for (InterstitialHelperBase interstitial : interstitials) {
            interstitial.runWaitingLaunch();
        }
    }
}
