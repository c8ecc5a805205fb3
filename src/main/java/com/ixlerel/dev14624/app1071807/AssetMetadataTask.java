/*
 * In doInBackground it opens a MediaMetadataRetriever on the asset's byte range and builds a
 * TrackInfo from it; onPostExecute hands the result, null when reading failed, to the listener.
 */
package com.ixlerel.dev14624.app1071807;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file of the app's assets, for its listener; closes the file.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; the offset and length are needed because an asset
            // is a byte range inside the APK, not a file of its own.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException while reading, such as from an unreadable file, reaches the
            // listener as null.
            return null;
        } finally {
            // Runs on success and on failure alike: the retriever is released and the descriptor
            // closed either way.
            TrackInfo.release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                // nothing more to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
