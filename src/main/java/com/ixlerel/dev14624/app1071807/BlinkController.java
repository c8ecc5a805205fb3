/*
 * Drives a repeating task by reposting itself on a Handler bound to the main looper; start(),
 * run() and stop() share that one handler and use this object as the posted callback.
 */
package com.ixlerel.dev14624.app1071807;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(), e.g. to blink the elapsed time
 * while playback is paused. A start while running keeps the one schedule.
 */
public class BlinkController implements Runnable {

    static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    public BlinkController(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing first stops a second start() from adding a parallel chain, and it restarts the
        // wait, so the first run comes a full period after the latest start.
        handler.removeCallbacks(this);
        handler.postDelayed(this, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
        handler.postDelayed(this, PERIOD_MILLIS);
    }
}
