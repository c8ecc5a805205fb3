/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. Callers build
 * intents from the ACTION_* strings and EXTRA_* keys, and onHandleIntent dispatches on the action.
 * The current playlist lives in the static loadedPlaylist, so an expand or save acts on whatever
 * the last load or expand left there. Each step writes a PlaylistStatus both to a volatile field
 * and to private SharedPreferences, so the static status checks can read progress without a
 * reference to the service. A cancel intent takes effect in onStartCommand, ahead of the queue, by
 * flagging the shared loader and expander.
 */
package com.ixlerel.dev14624.app1071807;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1608104154_fcb1f494d0_PlaylistManager extends IntentService {

    /**
     * Returns the same string as ACTION_PREFIX, so outside code can build or match this service's
     * action names.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev14624.app1071807." + "Podcast_1608104154_fcb1f494d0" + ".PlaylistManager.";
    }

	private static final String ACTION_PREFIX = "com.ixlerel.dev14624.app1071807." + "Podcast_1608104154_fcb1f494d0" + ".PlaylistManager.";

	/**
	 * Extras use a shorter prefix than actions, so senders and receivers must use these constants
	 * rather than rebuild the strings.
	 */
	private static final String EXTRA_PREFIX = "com.ixlerel.dev14624.app1071807.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Name of the private SharedPreferences file that holds the persisted status under the STATUS
	 * key.
	 */
	private static final String PLAYLIST_LOCATION = "com.ixlerel.dev14624.app1071807." + "Podcast_1608104154_fcb1f494d0" + ".PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Latest status of this instance; broadcasts attach its name, and setStatus keeps the
	 * preference copy in step with it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Read by onStartCommand and onDestroy while onHandleIntent works on the worker thread, hence
	 * volatile; each load and each save replaces loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives one service instance and stays reachable through
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	public Podcast_1608104154_fcb1f494d0_PlaylistManager() {
		super("Podcast_1608104154_fcb1f494d0_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast_1608104154_fcb1f494d0_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

    @SuppressWarnings("WeakerAccess")
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_LOCATION, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_STATUS))
			result = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

    @Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast method depends on broadcastManager, which is set only here; the
		// framework calls onCreate before it hands over any intent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    @Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent == null) return;

		String action = workIntent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is 86,400,000 ms, one day; intents from createLoadIntent
			// carry 0, which means no limit.
			long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAge);

				// A result is published only if no cancel arrived during the load; otherwise the
				// status becomes CANCELLED_LOADING even when a playlist was read.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					if (playlist != null) {
						loadedPlaylist = playlist;
						broadcastPlaylistLoaded(filename, loadedPlaylist);
					}
					else
						broadcastPlaylistNotLoaded(filename);
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else {
				// A null or empty filename skips loading entirely.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// With no playlist from an earlier load or expansion, the outer else reports
			// ERROR_EXPANDING with no playlist id.
			Playlist original = loadedPlaylist;
			Playlist expansion = null;

			String originalPlaylistID = "";

			if (original != null) {
				originalPlaylistID = original.id;

				int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this test, because "".equals(null) is false:
				// filename null with the flag set gives save true, and savePlaylist then reports
				// ERROR_SAVING after the expansion has been published.
				boolean save = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				}
				else if (original != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder is stored in expander before its tracks are added, so a
						// cancel intent or onDestroy can cancel it while it runs.
						expander = new Playlist.PlaylistBuilder(original.id, original.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder builder = expander;
							builder.title = original.title;
							builder.author = original.author;
							builder.description = original.description;
							builder.imageUrl = original.imageUrl;
							expansion = builder.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// The expander's cancelled state is checked before the expansion is used, so a
				// cancelled expander yields CANCELLED_EXPANDING even when build returned a
				// playlist.
				if (expander == null || !expander.isCancelled()) {
					if (expansion != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the expansion before loadedPlaylist is replaced by
						// it.
						AudioService.onPlaylistExpanded(expansion);
						if (expansion != null) {
							loadedPlaylist = expansion;

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so receivers hear of the
						// expansion before the save result.
						if (save) savePlaylist(expansion, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistID);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistID);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// SAVING is set here and again inside savePlaylist; a null loadedPlaylist or a missing
			// filename ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			String filename = workIntent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(loadedPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs as each intent arrives, while onHandleIntent takes queued
			// intents one at a time, so a cancel handled here reaches a load or expansion that is
			// already running instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.PlaylistSaveState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// super still queues the cancel intent, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the stored copy
	 * is fresh enough; every other path returns null with a status recording why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before load, so age counts from the start of the call.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of 0 or less accepts any age; otherwise age must lie between 0 and
					// maxAge inclusive. With maxAge 86,400,000 and a timestamp 1,000 ms before
					// now, age is 1,000 and the result is FRESH; a timestamp after now gives a
					// negative age and STALE.
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent decides whether to
						// publish, so it hears of the playlist even if a cancel then turns the
						// outcome into CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(result);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, separate from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Any path that misses the successful return, including a null playlist or a null or empty
	 * filename, ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the shared loader lets a cancel intent and onDestroy reach the save in
			// progress.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the preference file together; commit writes before returning, so
	 * readStatus sees the new value afterwards.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFERENCE_STATUS, status);
	}

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
	}

    private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Filename and playlist id are each optional, but the status name is always attached and tells
	 * which stage failed.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_LOCATION, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * These checks read the persisted status rather than the field, so any ContextWrapper can ask
	 * without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper activity) {
		return readStatus(activity) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// On shutdown a loader that is loading or saving is cancelled, unless the status is
		// SAVING; a running or pending expansion is cancelled as well.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.PlaylistSaveState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

}
