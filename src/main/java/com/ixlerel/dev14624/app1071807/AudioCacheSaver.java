/*
 * Writes the registered map on the worker thread while the service runs in the foreground, then
 * leaves the foreground once the result is broadcast. The map is looked up by the request's file
 * name, so a save must follow a registration under that name.
 */
package com.ixlerel.dev14624.app1071807;

import android.content.Intent;
import android.os.Build;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService registered under a file name to that app-private file, in the foreground,
 * and broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends CacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started by startForegroundService, so it must enter the foreground at once on O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Reuses the updater's saving notification, under an id of its own.
            startForeground(R.id.audio_cache_save_notification, AudioCacheUpdater.savingNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = AudioCacheService.AUDIO_CACHE_SAVER_BROADCAST_ERROR;
        CancelToken token = task = new DefaultCancelToken();
        try {
            map.saveToFile(this, filename, token);
            // A cancelled save returns normally, so the token alone tells CANCELLED from SAVED.
            result = token.isCancelled() ? AudioCacheService.AUDIO_CACHE_SAVER_BROADCAST_CANCELLED
                    : AudioCacheService.AUDIO_CACHE_SAVER_BROADCAST_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
        }
        task = null;
        broadcastResult(result, intent);
        // true also removes the notification.
        stopForeground(true);
    }
}
