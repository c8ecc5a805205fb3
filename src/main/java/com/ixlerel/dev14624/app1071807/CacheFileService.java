/*
 * Shared base for the cache IntentServices. A subclass sets task while a job runs on the worker
 * thread, onDestroy cancels whatever token is current at that moment, and broadcastResult sends
 * each outcome locally. broadcastManager is set only in onCreate, so broadcastResult must not run
 * before it.
 */
package com.ixlerel.dev14624.app1071807;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of AudioCacheLoader and AudioCacheSaver, which load or save one audio cache file per request on their
 * worker thread: the running job's cancel token, cancelled when the service is destroyed, and the broadcast of
 * each result with the request's extras.
 */
abstract class CacheFileService extends IntentService {

    private LocalBroadcastManager broadcastManager;
    volatile CancelToken task;

    CacheFileService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Read once into a local, since the worker thread may replace or clear the volatile field
        // between the null check and the cancel call.
        CancelToken running = task;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    final void broadcastResult(String action, Intent request) {
        broadcastManager.sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
