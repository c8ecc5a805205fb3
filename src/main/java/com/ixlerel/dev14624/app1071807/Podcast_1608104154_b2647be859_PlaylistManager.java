/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a playlist file, keeps it only if it
 * is young enough, and stores it in the static currentPlaylist. An expand rebuilds that stored
 * playlist with tracks from four string-array resources and can then save it; a save writes the
 * stored playlist to a file. Each status change goes both to a field and to private shared
 * preferences, so other components can poll progress through the static helpers without binding.
 * Cancel intents skip the queue in onStartCommand and reach the running loader or builder through
 * shared volatile fields.
 */
package com.ixlerel.dev14624.app1071807;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev14624.app1071807.Playlist.PlaylistBuilder;
import com.ixlerel.dev14624.app1071807.Playlist.PlaylistLoader;
import com.ixlerel.dev14624.app1071807.Playlist.PlaylistLoader.PlaylistSaveState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1608104154_b2647be859_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.ixlerel.dev14624.app1071807.Podcast_1608104154_b2647be859.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev14624.app1071807.PlaylistManager.extra.";

    /**
     * All action and broadcast names are built on this prefix, so callers can use it to build or
     * match them.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
     * with these action strings get them.
     */
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Preferences file name is the prefix without its trailing dot
    private static final String PLAYLIST_PREF = PREFIX.substring(0,
            PREFIX.lastIndexOf("."));
    private static final String STATUS_PREF = "STATUS";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Volatile because onHandleIntent writes these on the worker thread, while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder builder;
    /**
     * Once set by a cancel intent it is never cleared for the life of this service instance, so
     * each later LOAD in the same instance is reported as cancelled and each later EXPAND stops
     * before building.
     */
    private volatile boolean cancelRequested;

    /**
     * Static, so the playlist outlives this service instance and an EXPAND or SAVE can use what an
     * earlier LOAD or EXPAND stored.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the loaded playlist only when the loader neither failed nor was cancelled and the
     * file is young enough; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        // Stored in the field rather than a local so onStartCommand and onDestroy can mark this
        // load as cancelled while it runs.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time the load takes never counts toward
                // the file's age.
                final long currentTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = currentTimestamp - loader.timestamp;
                    // A maxAge of zero or less accepts any age. With the default 86,400,000 ms, a
                    // file stamped 90,000,000 ms ago gives age 90,000,000, which is too old, so
                    // status becomes STALE and null is returned; a timestamp in the future gives a
                    // negative age and is also STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * A null or empty name, or no playlist, ends with ERROR_SAVING and an error broadcast before
     * anything is written.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null
                || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the loader field means onDestroy sees the saver; onDestroy leaves it alone
        // while status is SAVING.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Reads the persisted status, so any context can query it without binding to the service.
     * Returns UNKNOWN if nothing was ever written. The stored string must be a
     * PlaylistStatus name, because valueOf accepts only those.
     */
    static PlaylistStatus readStatus(
            ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PLAYLIST_PREF, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF)) {
                result = PlaylistStatus.valueOf(prefs.getString(
                        STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;

    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status instead of the field, so they work from any context,
     * even when no service instance exists.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        final PlaylistStatus status = readStatus(contextWrapper);

        if (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;

        final PlaylistStatus status = readStatus(contextWrapper);

        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        final PlaylistStatus status = readStatus(contextWrapper);

        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    public Podcast_1608104154_b2647be859_PlaylistManager() {
        super("Podcast_1608104154_b2647be859_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because every broadcast helper below uses it, and onHandleIntent only runs
        // after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is marked cancelled when the service is destroyed, but a save in
        // progress, while status is still SAVING, is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = PlaylistSaveState.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before validation so isLoadingOrExpanding reports true as soon as the
                // request is taken off the queue.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // An intent without this extra uses one day in milliseconds; buildLoadIntent
                // always sends 0, which turns the age check off.
                long maxAgeMillisecs = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist result = loadPlaylist(filename, maxAgeMillisecs);

                // Any of the three cancel signals wins over a loaded result, so a playlist loaded
                // during a cancel is neither stored nor announced.
                if (cancelRequested || loader != null && loader.isCancelled()
                        || builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (result != null) {
                    if (result != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent
                                .setAction(Podcast_1608104154_b2647be859_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current one before the broadcast
                        // goes out, so receivers that start an EXPAND or SAVE find it.
                        currentPlaylist = result;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                result.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }

                    return;
                }

                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent
                        .setAction(Podcast_1608104154_b2647be859_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING when the loader reported a failure without
                // throwing.
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistNotLoadedIntent);

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist result = null;

                // Expansion works only on a playlist an earlier LOAD or EXPAND stored; with none,
                // it ends at once with ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;

                // All four resource ids must be supplied, because a missing extra yields 0 and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent
                        .getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test, so with the save flag set, savePlaylist then
                // rejects it and reports ERROR_SAVING after the expand succeeded.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so a cancel intent arriving during addTracks or
                        // build can reach it through builder.cancel().
                        builder = new PlaylistBuilder(playlist.id,
                                playlist.name);

                        if (builder != null) {
                            String[] files = resources
                                    .getStringArray(filesResId);
                            String[] titles = resources
                                    .getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);
                            // The new playlist copies the original's descriptive fields, so only
                            // its track list differs.
                            builder.title = playlist.title;
                            builder.description = playlist.description;
                            builder.imageUrl = playlist.imageUrl;
                            builder.author = playlist.author;
                            builder.link = playlist.link;
                            result = builder.addTracks(files,
                                    titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // A second cancel check after building catches a cancel that arrived while the
                // tracks were being added.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent
                                .setAction(Podcast_1608104154_b2647be859_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared current one, so a later SAVE
                        // writes the expanded version.
                        currentPlaylist = result;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                result.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so status moves on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; if none has been loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent
                        .getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus first for receivers to
     * see the right reason; filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Podcast_1608104154_b2647be859_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(Podcast_1608104154_b2647be859_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    // Cancel requests are handled here at once instead of waiting in the work queue
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.state = PlaylistSaveState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field serves this instance, while the preference copy lets the static helpers see the
     * status from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(STATUS_PREF, status);
    }

    private void putStatusPref(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREF,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is on disk before the worker
                // moves to the next step or sends its broadcast.
                editor.commit();
            }
        }
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Podcast_1608104154_b2647be859_PlaylistManager.class);
        result.putExtra(
                Podcast_1608104154_b2647be859_PlaylistManager.EXTRA_FILENAME,
                filename);
        // A max age of 0 makes loadPlaylist accept a stored file of any age.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

}
