/*
 * Holds an activity and an intent and, when run, starts the intent from that activity; the
 * activity stays referenced for as long as the launch is kept waiting.
 */
package com.ixlerel.dev14624.app1071807;

import android.app.Activity;
import android.content.Intent;

/**
 * A screen start that may wait for an interstitial: AdManager.launch runs it at once, or when the ad has closed.
 */
public class DelayedLaunch implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public DelayedLaunch(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
