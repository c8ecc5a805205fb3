/*
 * Runs a MediaMetadataRetriever over a URI in the background and hands the tags, or null, to the
 * listener on the main thread.
 */
package com.ixlerel.dev14624.app1071807;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on the network, for its listener.
 */
public class RemoteMetadataTask extends MetadataTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public RemoteMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URI is read. Any runtime failure from the retriever yields null, and
            // the finally block releases the retriever on every path.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
