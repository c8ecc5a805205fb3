/*
 * The base owns two pieces of state shared with subclasses. One is the single launch waiting on
 * the current ad, which runWaitingLaunch clears before running, so it runs at most once. The other
 * is a pause handshake with the audio service, where the receiver keeps the item of a PAUSED
 * broadcast only while pausingAudio is set. broadcastManager must be set before the receiver is
 * registered or unregistered, and each register needs a matching unregister.
 */
package com.ixlerel.dev14624.app1071807;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * An interstitial network. AdManager.launch shows a helper's loaded ad with the launch waiting for it; the helper
 * reports the ad's close (or a failure) and the waiting launch runs. While the ad shows, the helper pauses the
 * audio service's playback: the service answers with its PAUSED broadcast, whose item is kept here to resume.
 */
public abstract class InterstitialHelperBase {
    LocalBroadcastManager broadcastManager;
    Context currentContext;
    boolean audioServiceExists;
    AudioItem pausedAudioItem;
    boolean pausingAudio;
    private DelayedLaunch waitingLaunch;

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing the flag makes later PAUSED broadcasts, and any that come unasked, leave
            // pausedAudioItem alone.
            if (pausingAudio) {
                pausedAudioItem = intent.getParcelableExtra("com.ixlerel.dev14624.app1071807.extra.AUDIO_ITEM");
                pausingAudio = false;
            }
        }
    };

    /** The network's name in the log. */
    public String getNetworkName() {
        return "none";
    }

    protected abstract boolean loadAd(Activity activity);

    protected abstract boolean isEnabled();

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract int getAdType();

    protected abstract boolean isLoaded();

    protected abstract void releaseAd();

    /** Shows the ad with the launch waiting for its close; false (and nothing waits) when no ad shows. */
    final boolean showBefore(Activity activity, DelayedLaunch launch) {
        // Stored before showing, so a close or failure that the network reports while
        // showInterstitial is still running finds the launch.
        waitingLaunch = launch;
        if (showInterstitial(activity)) {
            return true;
        }
        // Cleared when nothing shows, so a later close or failure callback has no launch to run.
        waitingLaunch = null;
        return false;
    }

    /** Runs the launch still waiting for this helper's ad, if any. */
    final void runWaitingLaunch() {
        DelayedLaunch launch = waitingLaunch;
        // Cleared before running, so a close and a failure both reported, or a launch that calls
        // back into this helper, cannot start the screen twice.
        waitingLaunch = null;
        if (launch != null) {
            launch.run();
        }
    }

    void registerAudioReceiver() {
        IntentFilter filter = new IntentFilter("com.ixlerel.dev14624.app1071807.broadcast.PAUSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(audioReceiver, filter);
    }

    void unregisterAudioReceiver() {
        broadcastManager.unregisterReceiver(audioReceiver);
    }

    protected void onInterstitialClosed() {
        runWaitingLaunch();
    }

    protected void onInterstitialFailed() {
        Log.d("InterstitialHelperBase", getNetworkName() + ": no interstitial");
        runWaitingLaunch();
    }
}
