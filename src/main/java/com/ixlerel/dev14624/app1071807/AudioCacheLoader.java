/*
 * Runs each request on the CacheFileService worker. It fills a fresh AudioCacheMap instead of the
 * registered one, and registers it only after a full, uncancelled read, so a failed or cancelled
 * load replaces nothing.
 */
package com.ixlerel.dev14624.app1071807;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an app-private audio cache file into a new map, registers it with AudioCacheService under the file's name,
 * and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the request's extras (the file name, the merge
 * flag).
 */
public class AudioCacheLoader extends CacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starts as ERROR, so any IOException other than FileNotFoundException ends in the error
        // broadcast.
        String result = AudioCacheService.AUDIO_CACHE_LOADER_BROADCAST_ERROR;
        // The token is kept in the inherited task field for the length of this request and cleared
        // again before the broadcast.
        CancelToken token = task = new DefaultCancelToken();
        AudioCacheMap map = new AudioCacheMap();
        try {
            map.loadFromFile(this, filename, token);
            if (token.isCancelled()) {
                result = AudioCacheService.AUDIO_CACHE_LOADER_BROADCAST_CANCELLED;
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = AudioCacheService.AUDIO_CACHE_LOADER_BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            result = AudioCacheService.AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
        }
        task = null;
        broadcastResult(result, intent);
    }
}
