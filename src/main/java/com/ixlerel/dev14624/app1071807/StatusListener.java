/*
 * There is one method, so a lambda can serve. Setting the same state twice gives only one call.
 */
package com.ixlerel.dev14624.app1071807;

/**
 * Told by an AudioCacheMap each time the state of one of its entries changes.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.State state);
}
