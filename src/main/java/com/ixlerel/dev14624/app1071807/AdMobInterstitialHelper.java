/*
 * Loads and shows AdMob interstitials for the InterstitialHelperBase framework, holding one
 * InterstitialAd at a time in interstitialAd. loadAd builds an AdRequest with test devices, and
 * with a non-personalized flag when the app turns personalized ads off, then starts loading a
 * fresh ad whose listener clears the field when the ad closes or fails. showInterstitial shows an
 * ad only once it has finished loading, and first asks AudioService to pause playback, storing the
 * activity and receiver in base-class fields. When the ad closes, the listener resumes any paused
 * audio item, clears that state and calls onInterstitialClosed.
 */
package com.ixlerel.dev14624.app1071807;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase {
    /**
     * The current ad, or null before the first load and after a close, a load failure or
     * releaseAd; each load that goes ahead replaces it.
     */
    InterstitialAd interstitialAd;
    String adUnitId;

    public AdMobInterstitialHelper(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Adds every id in the list to the builder and returns the same builder; a null builder or an
     * empty list returns the builder unchanged.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> testDevices) {
        if ((builder != null) && !testDevices.isEmpty()) {
            for (int i = 0; i < testDevices.size(); ++i) {
                builder.addTestDevice(testDevices.get(i));
            }
        }
        return builder;
    }

    // The result is not used; the comparison has no effect.
    private void isPoolAdUnit() {
        "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId);
    }

    @Override
    public final String getNetworkName() {
        return "admob";
    }

    @Override
    protected final boolean loadAd(Activity activity) {
        // Nothing happens without an activity or while the network is disabled, and a load already
        // in progress is left alone rather than replaced.
        if ((activity != null) && isEnabled()) if (!(interstitialAd != null && interstitialAd.isLoading())) {
            // The cast requires the application context to be an AndromoApplication, or a
            // ClassCastException is thrown.
            AndromoApplication app = (AndromoApplication) activity.getApplicationContext();
            AdRequest.Builder requestBuilder = new AdRequest.Builder();
            requestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
            requestBuilder = addTestDevices(requestBuilder,
                    Arrays.asList(new String[]{"C39203941AC786B976B85F06ACEB89BE", "5444FE11789FF7333B9F56DB9EC0C446",
                    "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D",
                    "622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92",
                    "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E",
                    "C59B8D0CED3705D8942A7832FB2A3C28"}));

            if (!"".isEmpty()) {
                List<String> list = new ArrayList<>();
                requestBuilder = addTestDevices(requestBuilder, "".isEmpty() ? list : Arrays.asList("".split("\\s*,\\s*")));
            }

            // The AdMob adapter reads an "npa" extra of "1" as a request for non-personalized ads.
            if (!app.personalizedAds) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            AdRequest adRequest = requestBuilder.build();
            // A new ad object is created for each load, on the application context.
            interstitialAd = new com.google.android.gms.ads.InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId(adUnitId);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Clearing the field makes isLoaded false and lets the next loadAd create a
                    // new ad.
                    interstitialAd = null;

                    Context context = currentContext;
                    // This runs only when showInterstitial stored a context and the pause request
                    // reached an audio service.
                    if ((context != null) && audioServiceExists) {
                        unregisterAudioReceiver();
                        if (pausedAudioItem != null) {
                            Intent intent = new Intent("com.ixlerel.dev14624.app1071807.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                            intent.putExtra("com.ixlerel.dev14624.app1071807.extra.AUDIO_ITEM", pausedAudioItem);
                            context.startService(intent);
                            pausedAudioItem = null;
                        } else pausingAudio = false;
                    }
                    // Drops the activity that showInterstitial stored.
                    currentContext = null;

                    AdMobInterstitialHelper.this.onInterstitialClosed();
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    isPoolAdUnit();
                    // The field is cleared before the base class is told, so a reload started from
                    // onInterstitialFailed creates a new ad.
                    interstitialAd = null;
                    AdMobInterstitialHelper.this.onInterstitialFailed();
                }

                @Override
                public void onAdLoaded() {
                    isPoolAdUnit();
                }

                @Override
                public void onAdOpened() {
                    isPoolAdUnit();
                }
            });
            interstitialAd.loadAd(adRequest);
        }
        // Returns true on every call, including calls where no load was started.
        return true;
    }

    @Override
    protected final boolean isEnabled() {
        //check if interstitial network is enabled
        Boolean b = AdConfig.getInstance().enabledNetworks.get("admob");
        // A network with no entry in the map counts as enabled.
        return b == null ? true : b;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        // Stays false when the network is disabled or no ad has finished loading.
        boolean success = false;
        if (isEnabled()) {
            if ((interstitialAd != null) && interstitialAd.isLoaded()) {
                broadcastManager = LocalBroadcastManager.getInstance(activity);
                currentContext = activity;

                // The receiver is registered and pausing set before the pause request is sent, so
                // a PAUSED broadcast is not missed.
                registerAudioReceiver();
                pausingAudio = true;

                Intent audioServiceIntent = new Intent("com.ixlerel.dev14624.app1071807.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class);
                // startService returns null when no service matches the intent, which is taken to
                // mean there is no audio service.
                audioServiceExists = activity.startService(audioServiceIntent) != null;
                // Without an audio service, all of the audio setup is undone, but the ad is still
                // shown.
                if (!audioServiceExists) {
                    Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                    currentContext = null;
                    pausingAudio = false;

                    unregisterAudioReceiver();
                }

                interstitialAd.show();
                success = true;
            }
        }
        return success;
    }

    @Override
    protected final int getAdType() {
        return AdType.ADMOB;
    }

    @Override
    protected final boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    protected final void releaseAd() {
        // Only drops the reference; the next load creates a new ad.
        if (interstitialAd != null) interstitialAd = null;
    }
}
