/*
 * Keeps the tracks in an ArrayList copied from the builder, plus a cursor index. move() walks a
 * play order that is either the plain index order or one shuffled order, which is kept while the
 * track count stays the same. PlaylistBuilder gathers the details and tracks, expanding feed
 * entries by fetching and parsing RSS on the calling thread, and build() freezes them into a
 * Playlist unless the expansion failed or was cancelled. toJson and fromJson pass every field
 * through the builder, and PlaylistLoader wraps that JSON with a save time in a private file.
 */
package com.ixlerel.dev14624.app1071807;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of audio tracks with a cursor (the current track) that moves under the list's repeat and shuffle
 * modes. A screen builds it from its four track arrays (PlaylistBuilder); its playlist manager expands a feed
 * entry of those arrays into the feed's episodes and keeps the list in a JSON file (PlaylistLoader).
 */
public class Playlist {

    /**
     * MANUAL is the only source; its name is written to the JSON and read back with valueOf, so
     * renaming it makes saved files unreadable.
     */
    public enum PlaylistSource {
        MANUAL
    }

    public enum ShuffleMode {
        /**
         * SHUFFLE plays one random permutation of the indexes, fixed once made, since the item
         * count never changes after construction; SEQUENTIAL plays them in index order.
         */
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        /**
         * OFF stops at either end of the order; ONE_TRACK holds the cursor on an automatic advance
         * but moves like ALL_TRACKS on a skip, wrapping round the ends.
         */
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** Why the cursor moves on: a skip, or the end of the current track. */
    public enum AdvanceReason {
        MANUAL, AUTOMATIC
    }

    /** Same for every list built from the same name: the screens and the service match lists by it. */
    public final String id;
    /** "folder/list": the folder holds the list's asset tracks and names its owning screens. */
    public final String name;
    /**
     * Copied from the builder; for a list with a feed, the expansion may overwrite title,
     * description, imageUrl, author and link with the channel's values.
     */
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String artist;
    public String year;
    public String album;
    public String genre;
    public final String folder;
    /** The class of the screen that shows one track of the list, and a part of its name. */
    public final String ownerClassName;
    /**
     * Always equal to folder, as the constructor copies it.
     */
    public final String ownerNamePart;
    public final PlaylistSource source;
    /**
     * Public and mutable: a change takes effect on the next call to next() or previous().
     */
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** The player's state while the audio service plays the list. */
    public AudioService.State state = AudioService.State.Stopped;

    /**
     * A private copy of the builder's list; its order is the index order that the cursor, indexOf
     * and the JSON all use.
     */
    private final List<AudioItem> items;
    /**
     * setCurrentIndex stores any value; getCurrentItem then returns null for an index outside the
     * list.
     */
    private int currentIndex = -1;
    /** The order of play under SHUFFLE, made on first use. */
    private List<Integer> shuffled;

    private Playlist(PlaylistBuilder builder) {
        // A screen's builder has no id, so the id becomes the package name, a slash and the list
        // name, for example the package followed by "/music/list1" for a list named "music/list1";
        // a manager's builder passes the stored id through as it is.
        id = builder.id != null ? builder.id : builder.idPrefix + builder.name;
        name = builder.name;
        title = builder.title;
        description = builder.description;
        imageUrl = builder.imageUrl;
        author = builder.author;
        link = builder.link;
        artist = builder.artist;
        year = builder.year;
        album = builder.album;
        genre = builder.genre;
        // Everything before the first slash of the name, so "music/list1" gives "music"; a null
        // name or one without a slash gives an empty folder.
        folder = name == null || name.indexOf('/') < 0 ? "" : name.substring(0, name.indexOf('/'));
        ownerClassName = builder.ownerClassName;
        ownerNamePart = folder;
        source = builder.source;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        // Copied, so tracks added to the builder later do not change a list already built.
        items = new ArrayList<>(builder.items);
    }

    /** True when the arrays hold an entry that the playlist manager must expand (a podcast feed). */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        // Reads the types and files arrays in step, so types must be at least as long as files;
        // the first FEED entry returns true.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArrayId);
        String[] files = resources.getStringArray(trackFilesArrayId);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i], files[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Called before the screens compare lists; the comparisons need no preparation. */
    public static void beginCompare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** The current index, or -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        // Uses AudioItem's equals, while indexOf(String) compares only the URIs.
        return items.indexOf(item);
    }

    /**
     * Returns the first index with that URI, so a URI listed twice is always found at its earlier
     * place; -1 when it is absent.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in the order of play; returns false at the end of a list that does not repeat. At
     * the end of a track repeated by ONE_TRACK, the cursor stays.
     */
    public boolean next(AdvanceReason reason) {
        // ONE_TRACK holds only on an automatic advance with a valid current track; with no current
        // track this falls through to move(1), which starts at the first entry of the order.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return move(1);
    }

    /** Moves to the track before in the order of play; returns false at the start of a list that does not repeat. */
    public boolean previous() {
        return move(-1);
    }

    /**
     * Finds the cursor's place in the play order and steps from there; a cursor that is not in the
     * order, such as -1, goes to the first entry whatever the step, so previous() with no current
     * track also starts at the first.
     */
    private boolean move(int step) {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position < 0) {
            position = 0;
        } else if (position + step < 0 || position + step >= order.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = step > 0 ? 0 : order.size() - 1;
        } else {
            position += step;
        }
        // Maps the order position back to a list index: under SHUFFLE with the order [2, 0, 1],
        // position 1 is index 0.
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Builds the plain index order on each call; under SHUFFLE it returns the cached permutation
     * while its size matches the item count, so the shuffled order stays the same from move to
     * move.
     */
    private List<Integer> playOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return order;
        }
        // Only a size mismatch reshuffles, so switching SHUFFLE off and back on brings back the
        // same order, since nothing clears shuffled.
        if (shuffled == null || shuffled.size() != order.size()) {
            Collections.shuffle(order);
            shuffled = order;
        }
        return shuffled;
    }

    /** A bundled track's asset path: relative to the list's folder, or as it is when there is none. */
    public static String assetPath(String folder, AudioItem item) {
        // Folder "music" with uri "intro.mp3" gives "music/intro.mp3".
        return folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
    }

    /** True when both lists come from the same source (the same id), whatever their tracks. */
    public boolean sameSource(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** True for a list from the same source with the same tracks in the same order. */
    public boolean isEqual(Object other) {
        // The cheap checks come first: a different id or length returns false before any item is
        // compared, and the items are then paired by index through AudioItem.matches.
        if (!(other instanceof Playlist) || !sameSource((Playlist) other) || size() != ((Playlist) other).size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        // putOpt skips null values, so absent text fields are left out and text() reads them back
        // as null; id, source, both modes and tracks are always written with put.
        return new JSONObject().put("id", id).putOpt("name", name).putOpt("title", title)
                .putOpt("description", description).putOpt("imageUrl", imageUrl).putOpt("author", author)
                .putOpt("link", link).putOpt("artist", artist).putOpt("year", year).putOpt("album", album)
                .putOpt("genre", genre).putOpt("ownerClassName", ownerClassName).put("source", source.name())
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name()).put("tracks", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        // The stored id goes into the builder, so the id survives the round trip instead of being
        // rebuilt from the package and the name.
        PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), text(json, "name"));
        builder.title = text(json, "title");
        builder.description = text(json, "description");
        builder.imageUrl = text(json, "imageUrl");
        builder.author = text(json, "author");
        builder.link = text(json, "link");
        builder.artist = text(json, "artist");
        builder.year = text(json, "year");
        builder.album = text(json, "album");
        builder.genre = text(json, "genre");
        builder.ownerClassName = text(json, "ownerClassName");
        // valueOf throws on an unknown name, which PlaylistLoader.load reports as an unreadable
        // file.
        builder.source = PlaylistSource.valueOf(json.getString("source"));
        builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            builder.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        // This builder ran no expansion and is still PENDING, so build() returns a list here, not
        // null.
        return builder.build();
    }

    private static String text(JSONObject json, String key) {
        // A missing key and a JSON null both give null, where optString alone would turn a JSON
        // null into the text "null".
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Builds a list: a screen gives it a name (the id comes from it) and its track arrays; a playlist manager
     * gives it the id and name of the list it expands, and its tracks, fetching each feed entry's episodes.
     * The expansion runs on a worker thread and stops when cancel() is called from another.
     */
    public static class PlaylistBuilder {

        /**
         * PENDING until the first addTracks and RUNNING while tracks are added; FAILED or
         * CANCELLED end the expansion, and DONE marks a list that has been built.
         */
        private enum State {
            PENDING, RUNNING, CANCELLED, FAILED, DONE
        }

        /**
         * The tags whose text readFeed takes with nextText; "url" counts only inside a channel's
         * image, pubDate and duration only inside an item, and link only outside items.
         */
        private static final List<String> TEXT_TAGS =
                Arrays.asList("title", "description", "author", "pubDate", "duration", "link", "url");

        /**
         * id decides the id when given; otherwise the constructor of Playlist joins idPrefix and
         * the name at build time.
         */
        private final String id;
        private final String idPrefix;
        public String name;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String artist;
        public String year;
        public String album;
        public String genre;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so the expansion loop sees a cancel() made on another thread; the changes that
         * must not overwrite one another are made under the builder's lock.
         */
        private volatile State state = State.PENDING;

        /** A new list of the app; set its name before build(). */
        public PlaylistBuilder(Context context) {
            id = null;
            idPrefix = context.getPackageName() + "/";
            name = "";
        }

        /** A list with the id and name of an existing one. */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.idPrefix = "";
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesArrayId, int titlesArrayId,
                                         int descriptionsArrayId, int trackTypesArrayId) {
            Resources resources = context.getResources();
            // The four arrays must be index-aligned, as the other overload reads titles,
            // descriptions and types at each index of files.
            return addTracks(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(trackTypesArrayId));
        }

        /**
         * Adds a track for each index of the arrays; a feed entry adds the feed's episodes, fetched over HTTP,
         * and gives the list the feed's title, description, image, author and link. A feed that cannot be had
         * makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            synchronized (this) {
                // Only PENDING moves to RUNNING; from CANCELLED, FAILED or DONE the loop below
                // adds nothing, while a second call on a RUNNING builder adds more tracks.
                if (state == State.PENDING) {
                    state = State.RUNNING;
                }
            }
            try {
                // The state is checked before each entry, so a cancel or failure stops before the
                // next track; a cancel made during a feed fetch is seen by readFeed between parser
                // events.
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(trackTypes[i], files[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                synchronized (this) {
                    // Under the lock, so a failure does not replace a cancel() that came first,
                    // and the builder stays CANCELLED.
                    if (state == State.RUNNING) {
                        state = State.FAILED;
                    }
                }
            }
            return this;
        }

        private void addFeed(String url) throws IOException, XmlPullParserException {
            // Fetches the feed on the calling thread with connect and read timeouts of 15 seconds;
            // try-with-resources closes the stream before the finally disconnects.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(in, null);
                readFeed(parser);
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Reads an RSS feed (the parser names tags without their namespace prefix): the channel's details, and
         * each item with an audio enclosure as an episode.
         */
        void readFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            // episode is non-null only between an item's start and end tags, which readText uses
            // to tell item fields from channel fields.
            AudioItem episode = null;
            boolean inImage = false;
            // isCancelled is checked on each event, so cancel() stops the parse at the next event
            // without an exception, and build() then returns null for the CANCELLED state.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                 event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    // An item without an audio enclosure has no uri and is dropped.
                    if (episode.uri != null) {
                        items.add(episode);
                    }
                    episode = null;
                } else if (event == XmlPullParser.END_TAG && "image".equals(tag)) {
                    inImage = false;
                } else if (event != XmlPullParser.START_TAG) {
                    // Past this point only start tags are handled; text and other events are
                    // passed over.
                    continue;
                } else if ("item".equals(tag)) {
                    episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                } else if ("image".equals(tag)) {
                    // RSS's <image><url>, or iTunes's <itunes:image href>
                    inImage = true;
                    // href is taken only outside items and only while no image is known, while a
                    // later url inside the image element replaces it.
                    if (episode == null && imageUrl == null) {
                        imageUrl = parser.getAttributeValue(null, "href");
                    }
                } else if ("enclosure".equals(tag) && episode != null) {
                    String type = parser.getAttributeValue(null, "type");
                    // Only an audio MIME type gives the episode its uri; a later audio enclosure
                    // in the same item replaces an earlier one.
                    if (type != null && type.startsWith("audio/")) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    }
                } else if (TEXT_TAGS.contains(tag)) {
                    // nextText leaves the parser on the tag's end tag, so the next step of the
                    // loop reads the event after it.
                    readText(tag, parser.nextText().trim(), episode, inImage);
                }
            }
        }

        /**
         * Routes by place: inside an item the text fills the episode, with the author as its
         * artist and link ignored; inside a channel image only url counts; otherwise the text
         * fills the list's own details.
         */
        private void readText(String tag, String text, AudioItem episode, boolean inImage) {
            if (episode != null) {
                switch (tag) {
                    case "title":
                        episode.title = text;
                        break;
                    case "description":
                        episode.description = text;
                        break;
                    case "author":
                        episode.artist = text;
                        break;
                    case "pubDate":
                        episode.date = text;
                        break;
                    case "duration":
                        episode.duration = seconds(text);
                        break;
                    default:
                        break;
                }
            } else if (inImage) {
                if ("url".equals(tag)) {
                    imageUrl = text;
                }
            } else {
                switch (tag) {
                    case "title":
                        title = text;
                        break;
                    case "description":
                        description = text;
                        break;
                    case "author":
                        author = text;
                        break;
                    case "link":
                        link = text;
                        break;
                    default:
                        break;
                }
            }
        }

        /** "1:02:03", "2:03" or "123" as seconds; 0 when unreadable. */
        private static int seconds(String duration) {
            // Each part shifts the total by 60: "1:02:03" gives (1 × 60 + 2) × 60 + 3 = 3723, and
            // any part that is not all digits, as in "1:2a", gives 0.
            int result = 0;
            for (String part : duration.split(":")) {
                if (!part.matches("\\d+")) {
                    return 0;
                }
                result = result * 60 + Integer.parseInt(part);
            }
            return result;
        }

        /** The list, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // Under the lock, so a cancel() cannot fall between the check and DONE; a cancel()
            // after this still sets CANCELLED but leaves the returned list as it is.
            synchronized (this) {
                if (state == State.CANCELLED || state == State.FAILED) {
                    return null;
                }
                state = State.DONE;
            }
            return new Playlist(this);
        }

        public synchronized void cancel() {
            // Sets CANCELLED from any state, DONE and FAILED included.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads and writes a list as JSON in a file of the app's private storage, with the time it was saved.
     * cancel (state = CANCELLED) may come from another thread while it works.
     */
    public static class PlaylistLoader {

        public enum PlaylistSaveState {
            /**
             * load moves IDLE through LOADING to LOADED, and save through SAVING to SAVED; FAILED
             * or CANCELLED may replace either.
             */
            IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        public volatile PlaylistSaveState state = PlaylistSaveState.IDLE;
        /** When the loaded list was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * Given to the constructor for saving or set by load; save needs it non-null.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException, and an unreadable one IOException. */
        public void load(Context context, String filename) throws IOException {
            // Overwrites any earlier state, CANCELLED included, so a cancel takes effect only once
            // load has started.
            state = PlaylistSaveState.LOADING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Stops at the end of the stream; the cancel check comes after each read, before
                // the chunk is kept.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    if (isCancelled()) {
                        // A cancel returns without an exception, with the state CANCELLED and the
                        // playlist and timestamp as they were.
                        return;
                    }
                    text.write(buffer, 0, count);
                }
                // Decoded as UTF-8 to match save; the file holds one object with the timestamp and
                // the playlist object.
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (FileNotFoundException e) {
                state = PlaylistSaveState.FAILED;
                throw e;
            } catch (IOException | JSONException | RuntimeException e) {
                state = PlaylistSaveState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            // Only a load still LOADING becomes LOADED, so a cancel made while parsing is kept.
            if (state == PlaylistSaveState.LOADING) {
                state = PlaylistSaveState.LOADED;
            }
        }

        /** The list that load() read. */
        public Playlist getPlaylist(Context context) {
            // Null before a completed load unless the list was given to the constructor; a
            // cancelled or failed load leaves it unchanged.
            return playlist;
        }

        /** Writes the list with the current time. */
        public void save(Context context, String filename) throws IOException {
            // Like load, this overwrites a CANCELLED state set before the call.
            state = PlaylistSaveState.SAVING;
            byte[] text;
            try {
                // The whole file is built in memory first, so nothing is written when the
                // serialization fails.
                text = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("playlist", playlist.toJson()).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = PlaylistSaveState.FAILED;
                throw new IOException("Playlist not written", e);
            }
            // A cancel seen here throws before the file is opened, so the old file is left as it
            // was; a cancel after this point no longer stops the write.
            if (isCancelled()) {
                throw new InterruptedIOException("Saving cancelled");
            }
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text);
            }
            // Set after the stream has closed; it also replaces a CANCELLED state set during the
            // write.
            state = PlaylistSaveState.SAVED;
        }

        public boolean isLoading() {
            return state == PlaylistSaveState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistSaveState.SAVING;
        }

        public boolean isCancelled() {
            return state == PlaylistSaveState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistSaveState.FAILED;
        }
    }
}
