/*
 * Holds the mutable cache record as public fields. State maps each state to a status string
 * resource, with 0 marking a state that has no visible label, and copy() gives a field-by-field
 * snapshot.
 */
package com.ixlerel.dev14624.app1071807;

import android.content.Context;

/**
 * One entry of the audio cache, keyed by the audio's URI: its state, whether its downloaded file is available in
 * the cache, the name of that file in the cache directory, and the saved playback position in milliseconds.
 */
public class CacheItem {

    public enum State {
        /**
         * A labelId of 0 makes getLabel return an empty string, so NONE, READY and STOPPED show no
         * status text.
         */
        NONE(0),
        READY(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(0),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        State(int labelId) {
            this.labelId = labelId;
        }

        /** The status text shown for this state; empty for the states that show none. */
        public String getLabel(Context context) {
            return labelId != 0 ? context.getString(labelId) : "";
        }
    }

    public State state = State.NONE;
    public boolean available;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Changing a field of the copy leaves this item as it was; the fileName String object is
     * shared, and a String cannot change.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.available = available;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
