/*
 * A data holder for one track that travels three ways: as JSON through toJson and fromJson, as a
 * Parcel between components, and by reference inside lists. Both encodings go through texts(),
 * whose order must match TEXT_KEYS and the private array constructor. A track's identity is its
 * uri alone: matches() compares only uris, so two items with different titles and one uri count as
 * the same track.
 */
package com.ixlerel.dev14624.app1071807;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset, a local file, a remote file or a live stream, played from its uri
 * (also its key in the download cache).
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as the tracks' type array names it; a feed entry is expanded into the feed's
     * episodes by the playlist manager.
     */
    public enum TrackType {
        ASSET, LOCAL, REMOTE, LIVE_STREAM, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type the array names ("asset", "remote", "live_stream", ...); an empty name is read from the uri. */
        static TrackType of(String name, String uri) {
            // An explicit name wins: "asset" becomes ASSET, while a name that is no constant makes
            // valueOf throw IllegalArgumentException.
            if (name != null && name.length() > 0) {
                return valueOf(name.toUpperCase(Locale.US));
            }
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                return REMOTE;
            }
            return uri.startsWith("/") || uri.startsWith("file:") ? LOCAL : ASSET;
        }
    }

    /**
     * Its uri is null, so matches() is false for it against every item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.REMOTE);

    public String title;
    public String artist;
    public String album;
    /** The date as the feed gives it; DateParser reads it. */
    public String date;
    public String uri;
    public String description;
    /** Length in seconds; 0 when not known. */
    public int duration;
    public TrackType trackType;

    public AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
    }

    /** An item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isLocal() {
        return trackType == TrackType.LOCAL;
    }

    /** True for a track played over the network, a file or a live stream. */
    public boolean isRemote() {
        return trackType == TrackType.REMOTE || trackType == TrackType.LIVE_STREAM;
    }

    /** True when both are the same track: the same uri. */
    public boolean matches(AudioItem other) {
        // A null uri on this item never matches, not even another null uri.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean sameItems(AudioItem a, AudioItem b) {
        // Null-safe for a; b may be null as well.
        return a != null && a.matches(b);
    }

    private String[] texts() {
        // This index order is the format of both JSON and Parcel; trackType must not be null, as
        // name() is called on it.
        return new String[]{title, artist, album, date, uri, description, trackType.name()};
    }

    private static final String[] TEXT_KEYS = {"title", "artist", "album", "date", "uri", "description", "trackType"};

    private AudioItem(String[] texts, int duration) {
        // Indices as texts() writes them: 0 title, 5 description, 4 uri, 6 type; a null type text
        // makes valueOf throw.
        this(texts[0], texts[5], texts[4], TrackType.valueOf(texts[6]));
        artist = texts[1];
        album = texts[2];
        date = texts[3];
        this.duration = duration;
    }

    JSONObject toJson() throws JSONException {
        // putOpt skips null values, so absent fields are simply missing from the object.
        JSONObject json = new JSONObject().put("duration", duration);
        String[] texts = texts();
        for (int i = 0; i < texts.length; i++) {
            json.putOpt(TEXT_KEYS[i], texts[i]);
        }
        return json;
    }

    static AudioItem fromJson(JSONObject json) {
        String[] texts = new String[TEXT_KEYS.length];
        for (int i = 0; i < texts.length; i++) {
            // isNull is true both for a missing key and for JSON null, so both read back as null
            // rather than "".
            texts[i] = json.isNull(TEXT_KEYS[i]) ? null : json.optString(TEXT_KEYS[i]);
        }
        // optInt gives 0 when duration is missing, the value for a length not known.
        return new AudioItem(texts, json.optInt("duration"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Must match createFromParcel: the string array first, then the duration.
        out.writeStringArray(texts());
        out.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.createStringArray(), in.readInt());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
