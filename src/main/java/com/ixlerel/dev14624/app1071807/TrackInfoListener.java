/*
 * Implementations receive null rather than an exception when reading fails, so each one must
 * handle a null info.
 */
package com.ixlerel.dev14624.app1071807;

/**
 * Told, on the main thread, the tags that AssetMetadataTask or RemoteMetadataTask read from a track; null when the
 * track could not be read.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
