/*
 * read copies four tags from a MediaMetadataRetriever that already has its data source set.
 * release then frees that retriever, so it comes after read, and the retriever is not used again.
 */
package com.ixlerel.dev14624.app1071807;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio track; a tag the track does not have is null.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;
    public String genre;

    /** The tags of the retriever's source. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // MediaMetadataRetriever.release is declared to throw IOException. This wrapper lets
            // callers free a retriever without handling it.
            retriever.release();
        } catch (IOException e) {
            // released all the same
        }
    }
}
