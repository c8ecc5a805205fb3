/*
 * Read-only access by URI key, so a list can show each row's progress and state without holding
 * the cache map itself.
 */
package com.ixlerel.dev14624.app1071807;

/**
 * What a track list reads from the audio cache for each row: the saved playback position and the cache state.
 */
public interface AudioCacheController {

    int getItemProgress(String key);

    CacheItem.State getItemState(String key);
}
