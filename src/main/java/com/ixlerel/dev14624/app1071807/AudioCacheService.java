/*
 * Runs as an Android service that keeps an audio cache map, keyed by source URI, for one named
 * cache file at a time. It drives helper services through intents: FileDownloader fetches files,
 * AudioCacheSaver and AudioCacheLoader write and read a map under a filename, and
 * AudioCacheUpdater handles a finished download tagged with another file's name. Results come back
 * as local broadcasts to four inner receivers registered in onCreate. These receivers update item
 * state, the pending-download set and a foreground counter, then re-announce the events under this
 * service's own AudioCache actions. Maps live in a static registry keyed by filename, and
 * savingFilename and loadingFilename block a repeat save or load of a file until its result
 * arrives.
 */
package com.ixlerel.dev14624.app1071807;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
	/**
	 * Stamped from the wall clock by statusCallback and after a load or merge. It is compared with
	 * lastSaveTime only by a strict greater-than, so a change stamped in the same millisecond as a
	 * save counts as saved.
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver reports SAVED for the name held in savingFilename.
	 */
	private long lastSaveTime;
	/**
	 * Empty until switchCache sets it. While it is empty, saveIfChanged does nothing, because
	 * startSaver rejects an empty name.
	 */
	private String currentFilename = "";
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private StatusListener statusListener;
	/**
	 * Holds the name of a save in progress. startSaver refuses another save of the same name until
	 * the saver receiver resets this to empty on SAVED, CANCELLED or ERROR.
	 */
	private String savingFilename;
	/**
	 * Holds the name of a load in progress. It is cleared on LOADED for the current file, on
	 * CANCELLED, on FILE_NOT_FOUND or on ERROR, but only when the broadcast's filename matches it.
	 */
	private String loadingFilename;
	/**
	 * When this is non-empty at the end of a save, the saver receiver starts a load of this file
	 * and then empties it.
	 */
	private String pendingFilename = "";
	/**
	 * Created lazily by putCacheMap. Because it is static, registered maps outlive any single
	 * service instance, and startSaver hands maps to the saver through it.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Holds URIs whose download was started here or reported as DOWNLOADING. It is null when
	 * empty, and isPending treats null as "not pending".
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised once per started download and lowered once per finished, cancelled or failed
	 * download. The foreground notification is dropped only when it reaches zero.
	 */
	private int foregroundCount; // counts start/stop-foreground commands

	/**
	 * Installed on every map this service adopts. A successful delete is rebroadcast as DELETED,
	 * and a failed one as ERROR with the path in the message.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleteResult(String key, String path, boolean result) {
			if (result) {
				notifyDeleted(key, path);
			} else {
				notifyErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Built when the instance is constructed, before onCreate. Its status listener is attached
	 * only in onCreate, which also replaces the map if it is null or the shared EMPTY_CACHE.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

	/**
	 * Each state change stamps lastChangeTime, so the next saveIfChanged writes the map. It then
	 * broadcasts STATUS_CHANGE with the key and the enum name, and forwards the change to
	 * statusListener when one is set.
	 */
	private StatusListener statusCallback = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.State state) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(AUDIO_CACHE_STATUS_BROADCAST_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILE, key);
			intent.putExtra(EXTRA_STATUS, state.name());
			localBroadcastManager.sendBroadcast(intent);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, state);
			}
		}
	};

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Keeps the text after the last '/' or, only when there is no '/', after the last backslash.
	 * For example, "/a/b/c.mp3" gives "c.mp3", "C:\x\y.mp3" gives "y.mp3", and "a/b\c" gives
	 * "b\c". A path with no separator comes back unchanged, and null gives an empty string.
	 */
	private static String fileNameOf(String path) {
		if (path == null) return "";
		final char unixSeparator = '/';
		final char windowsSeparator = '\\';
		int index = path.lastIndexOf(unixSeparator);
		if (index < 0) {
			index = path.lastIndexOf(windowsSeparator);
		}
		if (index >= 0) {
			path = path.substring(index + 1);
		}
		return path;
	}

	@Override
	public final int getItemProgress(String key) {
		// -1 is returned when no cache is attached, which is the case after onDestroy sets cache
		// to null.
		int progress = -1;
		if (cache != null) {
			progress = cache.getProgress(key);
		}
		return progress;
	}

	public final void setItemProgress(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	public final void setItemProgressAndState(String key, int progress, CacheItem.State state) {
		if (cache != null) {
			cache.setProgressAndState(key, progress, state);
		}
	}

	public final void setItemState(String key, CacheItem.State state) {
		if (cache != null) {
			cache.setState(key, state);
		}
	}

	@Override
	public final CacheItem.State getItemState(String key) {
		CacheItem.State state = CacheItem.State.NONE;
		if (cache != null) {
			state = cache.getState(key);
		}
		return state;
	}

	public final void setItemFlag(String key, boolean flag) {
		if (cache != null) {
			cache.setFlag(key, flag);
		}
	}

	/**
	 * Never overwrites an existing file and passes no autoplay PendingIntent.
	 */
	public final boolean downloadFile(String uri, boolean autoplay) {
		return startDownload(uri, false, autoplay, null);
	}

	/**
	 * Returns true if the URI is already pending, already cached with its file on disk, or newly
	 * queued. Returns false for a null or empty URI, a detached cache, or no network. The caller
	 * learns the outcome of the download itself only through the later broadcasts.
	 */
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// This check runs before the null check; isPending returns false for a null URI, so a null
		// still reaches the next line.
		if (isPending(uri)) return true;
		if (cache == null || uri == null || uri.length() <= 0) return false;
		// A cache entry whose file has vanished from disk falls through and is downloaded again.
		if (!overwrite && cache.isCached(uri)) {
			final String toPath = cache.getFilePath(uri);
			final File toFile = new File(toPath);
			if (toFile.exists()) {
				cache.setState(uri, CacheItem.State.READY);
				notifyAlreadyInCache(uri, toPath);
				return true;
			}
		}
		// Only when NetworkChecker reports a connection is the item queued. Otherwise nothing
		// changes and false is returned.
		if (NetworkChecker.isConnected()) {
			cache.setState(uri, CacheItem.State.QUEUED);
			final File audioDirectory = new File(cache.getCacheDirectory());
			// The directory must exist before the downloader writes into it; the mkdirs result is
			// ignored because an existing directory also returns false.
			audioDirectory.mkdirs();
			final String toPath = cache.createTargetPath(uri);
			cache.setFilePath(uri, toPath);
			Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, uri);
			intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
			intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
			intent.putExtra(EXTRA_AUTOPLAY, autoplay);
			// The current filename is sent with the request so that FileDownloaderReceiver can
			// tell whether the result belongs to the current map or to another one.
			intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
			intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
			if (autoplayIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
			intent.putExtra(EXTRA_OVERWRITE, false);
			ArrayList<String> unacceptable = new ArrayList<>();
			unacceptable.add("text/html");
			intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
			// Only a started download raises foregroundCount: its end lowers it again.
			startForegroundNotification(getNotificationBuilder().setContentText("").build());
			// addPending runs after the service is started, so a repeat call for the same URI
			// returns early at the isPending check.
			startService(intent);
			addPending(uri);
			return true;
		}
		return false;
	}

	/**
	 * Every call reposts the same notification id, so concurrent downloads share one ongoing
	 * notification while the counter tracks how many are open.
	 */
	private void startForegroundNotification(Notification notification) {
		++foregroundCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Clamping at zero keeps extra end events from pushing the count negative. For example, with
	 * two downloads started the count is 2. The first end leaves 1 and the service stays in the
	 * foreground. The second end reaches 0, which saves the map if it changed and removes the
	 * notification.
	 */
	private void decrementForeground() {
		--foregroundCount;
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Only a QUEUED or DOWNLOADING item is cancelled. The state change and the foreground release
	 * happen later, when FileDownloader broadcasts CANCELLED.
	 */
	public final void cancelDownload(String uri) {
		if (cache == null || uri == null || uri.length() <= 0) return;
		final CacheItem.State state = cache.getState(uri);
		if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
			Intent intent = new Intent(ACTION_CANCEL, null,
					getApplicationContext(), FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, uri);
			intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
			intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
			startService(intent);
		}
	}

	/**
	 * Requires a network connection and a cached entry. It returns true whenever both hold, even
	 * if the path is empty or the delete later fails, because the real outcome arrives
	 * asynchronously as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteFile(final String uri) {
		if (cache == null || uri == null || uri.length() <= 0) return false;
		if (!NetworkChecker.isConnected()) {
			return false;
		}
		if (!cache.isCached(uri)) {
			return false;
		}
		final String path = cache.getFilePath(uri);
		if (path != null && path.length() > 0) {
			final File file = new File(path);
			if (file.exists()) {
				// On success the entry's flag is cleared and its state reset to READY before
				// DELETED is broadcast, so listeners see the updated item.
				new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
					@Override
					public void onResult(boolean success) {
						if (success) {
							cache.setFlag(uri, false);
							cache.setState(uri, CacheItem.State.READY);
							notifyDeleted(uri, path);
						} else {
							notifyErrorFor(uri, getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
			} else {
				// When the file is already gone, the entry is reset quietly, with no broadcast.
				cache.setFlag(uri, false);
				cache.setState(uri, CacheItem.State.READY);
			}
		}
		return true;
	}

	public final CacheItem getCacheItem(String key) {
		// CacheItem.empty() is returned only when no cache is attached. Otherwise the map's own
		// result for the key is returned, whatever it is.
		CacheItem emptyItem = CacheItem.empty();
		if (cache != null) {
			return cache.getItem(key);
		}
		return emptyItem;
	}

	public final boolean isInCache(String key) {
		boolean cached = false;
		if (cache != null) {
			cached = cache.contains(key);
		}
		return cached;
	}

	public final boolean isCachedFile(String key) {
		boolean cached = false;
		if (cache != null) {
			cached = cache.isCached(key);
		}
		return cached;
	}

	public final String getFilePath(String key) {
		String path = "";
		if (cache != null) {
			path = cache.getFilePath(key);
		}
		return path;
	}

	public final String getLocalName(String key) {
		String name = "";
		if (cache != null) {
			name = cache.getLocalName(key);
		}
		return name;
	}

	public final String getCacheDirectory() {
		String path = "";
		if (cache != null) {
			path = cache.getCacheDirectory();
		}
		return path;
	}

	/**
	 * Saves unconditionally under the given name; startSaver still skips an empty name or a save
	 * already running for it.
	 */
	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * With a live instance, the request becomes saveIfChanged. Otherwise startService delivers
	 * SAVE_CACHE to a running instance or creates one. No filename is sent, so onStartCommand
	 * falls back to that instance's currentFilename.
	 */
	static void requestSave(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveIfChanged();
		} else {
			Intent intent = new Intent(AUDIO_CACHE_ACTION_SAVE_CACHE, null,
					context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
			context.startService(intent);
		}
	}

	private void saveIfChanged() {
		if (hasChangesSinceSave()) {
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * The map is registered under the filename before the saver starts, and only the filename
	 * travels in the intent. savingFilename is set before the start so that an immediate second
	 * call is refused.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, cacheMap);
			saverIntent.putExtra(EXTRA_FILENAME, filename);
			savingFilename = filename;
			// startForegroundService lets the saver be started while the app is in the background
			// on Android O and later.
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * A repeat request for a file already loading is dropped. Starting the load also clears
	 * pendingFilename when it names the same file, so the saver receiver will not start it a
	 * second time.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra(EXTRA_FILENAME, filename);
			loadingFilename = filename;
			startService(loaderIntent);
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	/**
	 * With no registered map, an empty map is installed and registered, and a load is started.
	 * When the loader reports LOADED for the current file, this method runs again and finds the
	 * registered map. If merge is set, the previous map's items are merged into it.
	 */
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap newCache = getCacheMap(filename);
		if (newCache == null) {
			// The empty map becomes current at once, so items set before LOADED arrives are held
			// in it. The merge on the second pass then carries them into the loaded map.
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			cache.statusListener = statusCallback;
			putCacheMap(filename, cache);
			startLoader(filename);
		} else {
			// Reattaching both callbacks makes a map taken from the registry report status and
			// delete results through this service, whoever registered it.
			newCache.deleteCallback = deleteCallback;
			newCache.statusListener = statusCallback;
			// Merging only into a different object avoids merging a map into itself when the
			// registered map is the one already current.
			if (merge && cache != null && newCache != cache) {
				newCache.mergeFrom(cache);
			}
			cache = newCache;
		}
		currentFilename = filename;
	}

	/**
	 * An empty name is ignored, and the same name is a no-op. From a non-empty current name, the
	 * current map is registered and saved, then replaced without a merge. From an empty current
	 * name, the switch merges, so items gathered before any file was chosen carry into the new
	 * map. With no cache attached, it switches without a merge. A null name throws
	 * NullPointerException.
	 */
	public final void switchCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename != null && currentFilename.length() > 0) {
					putCacheMap(currentFilename, cache);
					saveCache(currentFilename);
				} else {
					switchCache(filename, true);
					return;
				}
			}
			switchCache(filename, false);
		}
	}

	/**
	 * Empty or null keys are ignored, and a null map removes the key. For example,
	 * putCacheMap("a", null) unregisters "a".
	 */
	public static void putCacheMap(String key, AudioCacheMap cacheMap) {
		if (key != null && key.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cacheMap == null) {
					cacheMaps.remove(key);
				} else {
					cacheMaps.put(key, cacheMap);
				}
			}
		}
	}

	/**
	 * Returns null for an empty key, an unknown key, or before any map was registered.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		AudioCacheMap audioCacheMap = null;
		if (key != null && key.length() > 0) {
			if (cacheMaps != null) {
				audioCacheMap = cacheMaps.get(key);
			}
		}
		return audioCacheMap;
	}

	/**
	 * Stores "notfound_" plus the filename as true. markedNotFound reads it back, so requestMerge
	 * will not ask for this file again. apply writes the preference asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(AUDIO_CACHE_PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean(AUDIO_CACHE_MAP_NOT_FOUND_PREFIX + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Succeeds only for a non-empty name other than the current one that has a registered map. The
	 * current items are merged into that foreign map, which then becomes the current cache and is
	 * registered under currentFilename. Its file is deleted, and its name is marked not found and
	 * dropped from the registry. Returns true on that path; otherwise false, with nothing changed.
	 */
	private boolean mergeAndDelete(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
			// first merge to current
			AudioCacheMap foreignMap = getCacheMap(filename);
			if (foreignMap != null) {
				if (foreignMap != null) {
					foreignMap.deleteCallback = deleteCallback;
					foreignMap.statusListener = statusCallback;
					if (foreignMap != cache && cache != null) {
						foreignMap.mergeFrom(cache);
					}
					cache = foreignMap;
					putCacheMap(currentFilename, cache);
				}
				// then delete
				final File foreignFile = getFileStreamPath(filename);
				final String foreignFilePath = foreignFile.getAbsolutePath();
				if (foreignFile.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
						@Override
						public void onResult(boolean result) {
							// result is not important here
						}
					}).execute(foreignFilePath);
				}
				// make sure we will not re-merge next time
				markNotFound(AudioCacheService.this, filename);
				// and discard foreign cache map
				if (filename != null && filename.length() > 0 && cacheMaps != null) {
					cacheMaps.remove(filename);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Skips files marked not found and the current file. Unlike startLoader, this path is not
	 * guarded by loadingFilename. The loader's reply carries the merge flag and is handled by
	 * AudioCacheLoaderReceiver. A null name throws NullPointerException.
	 */
	public final void requestMerge(String filename) {
		if (filename.length() > 0 && !markedNotFound(filename) && !filename.equals(currentFilename)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra(EXTRA_FILENAME, filename);
			loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
			startService(loaderIntent);
		}
	}

	/**
	 * Actions accepted by onStartCommand. START and SET_ITEM are accepted there but do nothing.
	 */
	public static final String AUDIO_CACHE_ACTION_START = "com.ixlerel.dev14624.app1071807.AudioCache.action.START";
	public static final String AUDIO_CACHE_ACTION_SAVE_CACHE = "com.ixlerel.dev14624.app1071807.AudioCache.action.SAVE_CACHE";
	public static final String AUDIO_CACHE_ACTION_LOAD_CACHE = "com.ixlerel.dev14624.app1071807.AudioCache.action.LOAD_CACHE";
	public static final String AUDIO_CACHE_ACTION_SET_ITEM = "com.ixlerel.dev14624.app1071807.AudioCache.action.SET_ITEM";
	public static final String AUDIO_CACHE_ACTION_DELETE = "com.ixlerel.dev14624.app1071807.AudioCache.action.DELETE";
	public static final String AUDIO_CACHE_ACTION_DOWNLOAD = "com.ixlerel.dev14624.app1071807.AudioCache.action.DOWNLOAD";

	/**
	 * Actions this service sends to its clients through LocalBroadcastManager.
	 */
	public static final String BROADCAST_PREFIX = "com.ixlerel.dev14624.app1071807.AudioCache.";
	public static final String AUDIO_CACHE_BROADCAST_PREFIX = BROADCAST_PREFIX + "broadcast.";
	public static final String AUDIO_CACHE_BROADCAST_DOWNLOADING = AUDIO_CACHE_BROADCAST_PREFIX + "DOWNLOADING";
	public static final String AUDIO_CACHE_BROADCAST_DOWNLOADED = AUDIO_CACHE_BROADCAST_PREFIX + "DOWNLOADED";
	public static final String AUDIO_CACHE_BROADCAST_DELETED = AUDIO_CACHE_BROADCAST_PREFIX + "DELETED";
	public static final String AUDIO_CACHE_BROADCAST_SAVED = AUDIO_CACHE_BROADCAST_PREFIX + "SAVED";
	public static final String AUDIO_CACHE_BROADCAST_LOADED = AUDIO_CACHE_BROADCAST_PREFIX + "LOADED";
	public static final String AUDIO_CACHE_BROADCAST_ALREADY_IN_CACHE = AUDIO_CACHE_BROADCAST_PREFIX + "ALREADY_IN_CACHE";
	public static final String AUDIO_CACHE_BROADCAST_ERROR = AUDIO_CACHE_BROADCAST_PREFIX + "ERROR";
	public static final String AUDIO_CACHE_BROADCAST_CANCELLED = AUDIO_CACHE_BROADCAST_PREFIX + "CANCELLED";
	public static final String AUDIO_CACHE_BROADCAST_CHANGE = AUDIO_CACHE_BROADCAST_PREFIX + "STATUS_CHANGE";
	private static final String AUDIO_CACHE_MAP_NOT_FOUND_PREFIX = "notfound_";
	public static final String EXTRA_PREFIX = "com.ixlerel.dev14624.app1071807.extra.";
	public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
	public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
	public static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_ONLY_IF_CHANGED = EXTRA_PREFIX + "ONLY_IF_CHANGED";
	public static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
	public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MERGE_AND_DELETE = EXTRA_PREFIX + "MERGE_AND_DELETE";
	private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
	/**
	 * The same string as AUDIO_CACHE_BROADCAST_CHANGE, under a second name.
	 */
	public static final String AUDIO_CACHE_STATUS_BROADCAST_CHANGE = AUDIO_CACHE_BROADCAST_CHANGE;

	/**
	 * Extras and the action used only in the exchange with AudioCacheUpdater.
	 */
	private static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
	private static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
	private static final String AUDIO_CACHE_UPDATER_ACTION_SET_DOWNLOADED = "com.ixlerel.dev14624.app1071807.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
	private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
	/**
	 * Actions received from the helper services. Each prefix group is registered with one inner
	 * receiver in onCreate.
	 */
	private static final String FILE_DOWNLOADER_BROADCAST_PREFIX = "com.ixlerel.dev14624.app1071807.FileDownloader.broadcast.";
	public static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADING = FILE_DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADING";
	public static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADED = FILE_DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADED";
	public static final String FILE_DOWNLOADER_BROADCAST_ERROR = FILE_DOWNLOADER_BROADCAST_PREFIX + "ERROR";
	public static final String FILE_DOWNLOADER_BROADCAST_PROGRESS = FILE_DOWNLOADER_BROADCAST_PREFIX + "PROGRESS";
	public static final String FILE_DOWNLOADER_BROADCAST_CANCELLED = FILE_DOWNLOADER_BROADCAST_PREFIX + "CANCELLED";
	private static final String AUDIO_CACHE_SAVER_BROADCAST_PREFIX = "com.ixlerel.dev14624.app1071807.AudioCacheSaver.broadcast.";
	public static final String AUDIO_CACHE_SAVER_BROADCAST_SAVED = AUDIO_CACHE_SAVER_BROADCAST_PREFIX + "SAVED";
	public static final String AUDIO_CACHE_SAVER_BROADCAST_CANCELLED = AUDIO_CACHE_SAVER_BROADCAST_PREFIX + "CANCELLED";
	public static final String AUDIO_CACHE_SAVER_BROADCAST_ERROR = AUDIO_CACHE_SAVER_BROADCAST_PREFIX + "ERROR";
	private static final String AUDIO_CACHE_LOADER_BROADCAST_PREFIX = "com.ixlerel.dev14624.app1071807.AudioCacheLoader.broadcast.";
	public static final String AUDIO_CACHE_LOADER_BROADCAST_LOADED = AUDIO_CACHE_LOADER_BROADCAST_PREFIX + "LOADED";
	public static final String AUDIO_CACHE_LOADER_BROADCAST_ERROR = AUDIO_CACHE_LOADER_BROADCAST_PREFIX + "ERROR";
	public static final String AUDIO_CACHE_LOADER_BROADCAST_CANCELLED = AUDIO_CACHE_LOADER_BROADCAST_PREFIX + "CANCELLED";
	public static final String AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND = AUDIO_CACHE_LOADER_BROADCAST_PREFIX + "FILE_NOT_FOUND";
	/**
	 * Sent to FileDownloader by cancelDownload.
	 */
	public static final String ACTION_CANCEL = "com.ixlerel.dev14624.app1071807.FileDownloader.action.CANCEL";

	private static final String AUDIO_CACHE_UPDATER_BROADCAST_PREFIX = "com.ixlerel.dev14624.app1071807.AudioCacheUpdater.broadcast.";
	public static final String AUDIO_CACHE_UPDATER_BROADCAST_SAVED = AUDIO_CACHE_UPDATER_BROADCAST_PREFIX + "SAVED";
	public static final String AUDIO_CACHE_UPDATER_BROADCAST_ERROR = AUDIO_CACHE_UPDATER_BROADCAST_PREFIX + "ERROR";
	public static final String AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED = AUDIO_CACHE_UPDATER_BROADCAST_PREFIX + "CANCELLED";

	private static final String SHARED_PREFERENCES_NAME = "AudioCacheService";
	public static final String AUDIO_CACHE_PREFERENCES_NAME = SHARED_PREFERENCES_NAME;

	/**
	 * Used both for the channel created on Android O and later and for the notification builder.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	/**
	 * Returns false for a null or empty name without reading preferences.
	 */
	private boolean markedNotFound(String filename) {
		boolean notFound = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = getSharedPreferences(AUDIO_CACHE_PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean(AUDIO_CACHE_MAP_NOT_FOUND_PREFIX + filename, false);
			}
		}
		return notFound;
	}

	/**
	 * A null set, meaning nothing pending, and a null URI both give false.
	 */
	final boolean isPending(String uri) {
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	private void addPending(String uri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);
	}

	/**
	 * The set is dropped when it becomes empty and is recreated by the next addPending.
	 */
	private void removePending(String uri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(uri);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Each branch acts only when the broadcast's cache filename matches the current one or the URI
	 * is already in the current map; other broadcasts change nothing here. DOWNLOADED is the
	 * exception, because a download for another file is also passed to startUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// A missing filename extra counts as not current.
			boolean current = filename != null && filename.equals(currentFilename);
			if (FILE_DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (current || cache.contains(uri)) {
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setState(uri, CacheItem.State.DOWNLOADING);
						// The URI is marked pending even if another request started the download,
						// so a repeat startDownload for it returns early.
						addPending(uri);
						Intent statusIntent = new Intent();
						statusIntent.setAction(AUDIO_CACHE_BROADCAST_DOWNLOADING);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						statusIntent.putExtra(EXTRA_FROM_URI, uri);
						statusIntent.putExtra(EXTRA_TO_PATH, path);
						localBroadcastManager.sendBroadcast(statusIntent);
					}
				}
			}
			if (FILE_DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (current || cache.contains(uri)) {
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setFlag(uri, true);
						cache.setState(uri, CacheItem.State.DOWNLOADED);
						// Autoplay fires after the item is flagged and marked DOWNLOADED. A
						// PendingIntent that was cancelled is skipped silently.
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay) {
							final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// This must be computed before removePending, which would make isPending
						// false.
						boolean ourNotification = current || isPending(uri);
						removePending(uri);
						notifyDownloaded(uri, path);
						if (ourNotification) {
							decrementForeground();
						}
					}
					// This runs after the branch above, not instead of it. A download tagged with
					// another cache file is handed to startUpdater even when its URI was also in
					// the current map.
					if (!current) {
						// a download for another cache file is recorded through the updater
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						startUpdater(filename, uri, path, intent);
					}
				}
				return;
			}
			if (FILE_DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (current || cache.contains(uri)) {
						// Both counts default to 0 when the extras are absent. They are cast to
						// int for setProgress.
						long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						String name = path != null ? fileNameOf(path) : "";
						// Only the notification is updated; the item's stored progress and the
						// foreground count are not touched.
						Notification downloadingNotification = getNotificationBuilder()
								.setContentText(name)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, downloadingNotification);
					}
				}
				return;
			}
			if (FILE_DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (current || cache.contains(uri)) {
						cache.setState(uri, CacheItem.State.CANCELLED);
						notifyDownloadCancelled(uri);
						// The foreground count drops only for downloads counted here, that is,
						// those for the current file or still marked pending.
						if (current || isPending(uri)) {
							removePending(uri);
							decrementForeground();
						}
					}
				}
				return;
			}
			if (FILE_DOWNLOADER_BROADCAST_ERROR.equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (current || cache.contains(uri)) {
						cache.setState(uri, CacheItem.State.ERROR);
						// A missing message extra is broadcast as a null message.
						notifyErrorFor(uri, intent.getStringExtra(EXTRA_ERROR_MESSAGE));
						if (current || isPending(uri)) {
							removePending(uri);
							decrementForeground();
						}
					}
				}
			}
		}
	}

	/**
	 * A single lazily built builder is reused, so text and progress set for one build carry into
	 * the next until overwritten. startDownload resets the text to empty.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Broadcast when startDownload finds a cached entry whose file still exists, in place of a new
	 * download.
	 */
	private void notifyAlreadyInCache(final String uri, String path) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void notifyDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void notifyDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles results of startUpdater. The key and path come from EXTRA_KEY and EXTRA_PATH.
	 * Autoplay extras are present because startUpdater copies every extra of the original
	 * DOWNLOADED broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AUDIO_CACHE_UPDATER_BROADCAST_SAVED.equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_KEY);
				if (uri != null && uri.length() > 0) {
					String path = intent.getStringExtra(EXTRA_PATH);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// DOWNLOADED is broadcast either way; only a pending URI also leaves the
					// pending set and lowers the foreground count.
					boolean ourNotification = isPending(uri);
					if (ourNotification) {
						removePending(uri);
						notifyDownloaded(uri, path);
						decrementForeground();
					} else {
						notifyDownloaded(uri, path);
					}
				}
				return;
			}
			// Cancelled and failed updates release the foreground count for a pending URI but send
			// nothing to clients.
			if (AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED.equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_KEY);
				if (uri != null && uri.length() > 0) {
					boolean ourNotification = isPending(uri);
					if (ourNotification) {
						removePending(uri);
						decrementForeground();
					}
				}
				return;
			}
			if (AUDIO_CACHE_UPDATER_BROADCAST_ERROR.equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_KEY);
				if (uri != null && uri.length() > 0) {
					boolean ourNotification = isPending(uri);
					if (ourNotification) {
						removePending(uri);
						decrementForeground();
					}
				}
			}
		}
	}

	/**
	 * The key is put under both EXTRA_FILE and EXTRA_FROM_URI, so listeners that read either extra
	 * get it.
	 */
	final void notifyErrorFor(String file, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, file);
		intent.putExtra(EXTRA_FROM_URI, file);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void notifyDownloadCancelled(String uri) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for save and load failures, which have no item key, so EXTRA_FILE is empty.
	 */
	final void notifyError() {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void notifyLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void notifyCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Both stamps start at 0, so this is false until a change happens. For example, a change at
	 * 1000 with no save gives true, and a SAVED arriving at 1500 makes it false again.
	 */
	private boolean hasChangesSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * All three strings must be non-empty, or nothing starts. The source extras are copied first
	 * so that the explicit filename, key and path put afterwards take precedence.
	 */
	void startUpdater(String filename, String uri, String path, Intent source) {
		if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
			Intent updaterIntent = new Intent(AUDIO_CACHE_UPDATER_ACTION_SET_DOWNLOADED, null,
					getApplicationContext(), AudioCacheUpdater.class);
			if (source != null) {
				updaterIntent.putExtras(source.getExtras());
			}
			updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
			updaterIntent.putExtra(EXTRA_KEY, uri);
			updaterIntent.putExtra(EXTRA_PATH, path);
			ContextCompat.startForegroundService(this, updaterIntent);
		}
	}

	/**
	 * Results for any name other than savingFilename are ignored. Each of SAVED, CANCELLED and
	 * ERROR clears savingFilename and starts a load of pendingFilename if one is set; only SAVED
	 * updates lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AUDIO_CACHE_SAVER_BROADCAST_SAVED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();
					notifySaved(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
			if (AUDIO_CACHE_SAVER_BROADCAST_CANCELLED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					notifyCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
			if (AUDIO_CACHE_SAVER_BROADCAST_ERROR.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					notifyError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
		}
	}

	void notifySaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * LOADED carrying the merge flag goes to mergeAndDelete. Without the flag, LOADED is acted on
	 * only for the current file, and a LOADED for any other file leaves loadingFilename as it was.
	 * Errors and cancellations are matched against loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AUDIO_CACHE_LOADER_BROADCAST_LOADED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					if (mergeAndDelete) {
						if (mergeAndDelete(filename)) {
							// The merged map is stamped as changed, so the next saveIfChanged
							// writes it under the current name.
							lastChangeTime = System.currentTimeMillis();
							notifyLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						// Second pass of switchCache, now finding the loaded map in the registry
						// and merging the interim items into it.
						switchCache(filename, true);
						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						notifyLoaded(filename);
						loadingFilename = "";
					}
				}
				return;
			}
			if (AUDIO_CACHE_LOADER_BROADCAST_CANCELLED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename)) {
					notifyCancelled(filename);
					loadingFilename = "";
				}
				return;
			}
			if (AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (mergeAndDelete) {
					// A missing file for a merge request is remembered, so requestMerge will skip
					// it from now on; markNotFound ignores a null or empty name.
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					notifyError();
					loadingFilename = "";
				}
				return;
			}
			if (AUDIO_CACHE_LOADER_BROADCAST_ERROR.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors on merge requests are dropped, leaving the file unmarked so that a later
				// requestMerge can try again.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFilename)) {
						notifyError();
						loadingFilename = "";
					}
				}
				return;
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
		// EMPTY_CACHE is replaced as well as null, so the service always starts with a fresh map
		// of its own.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		}
		cache.statusListener = statusCallback;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(FILE_DOWNLOADER_BROADCAST_DOWNLOADED);
			filter.addAction(FILE_DOWNLOADER_BROADCAST_DOWNLOADING);
			filter.addAction(FILE_DOWNLOADER_BROADCAST_PROGRESS);
			filter.addAction(FILE_DOWNLOADER_BROADCAST_CANCELLED);
			filter.addAction(FILE_DOWNLOADER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(AUDIO_CACHE_SAVER_BROADCAST_SAVED);
			filter.addAction(AUDIO_CACHE_SAVER_BROADCAST_CANCELLED);
			filter.addAction(AUDIO_CACHE_SAVER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// A save or load name left over from an earlier instance would otherwise block a
				// new request for the same file.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(AUDIO_CACHE_LOADER_BROADCAST_LOADED);
			filter.addAction(AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND);
			filter.addAction(AUDIO_CACHE_LOADER_BROADCAST_CANCELLED);
			filter.addAction(AUDIO_CACHE_LOADER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(AUDIO_CACHE_UPDATER_BROADCAST_SAVED);
			filter.addAction(AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED);
			filter.addAction(AUDIO_CACHE_UPDATER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(AUDIO_CACHE_ACTION_START)) {
		} else if (action.equals(AUDIO_CACHE_ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no filename extra, the current file is used. If both are empty, saveCache
			// receives an empty name and startSaver skips it.
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || hasChangesSinceSave()) {
				saveCache(filename);
			}
		} else if (action.equals(AUDIO_CACHE_ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0)
				&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// startLoader drops an empty name and a name already loading.
			startLoader(filename);
		} else if (action.equals(AUDIO_CACHE_ACTION_SET_ITEM)) {
		} else if (action.equals(AUDIO_CACHE_ACTION_DOWNLOAD)) {
			final String uri = intent.getStringExtra(EXTRA_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			startDownload(uri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(AUDIO_CACHE_ACTION_DELETE)) {
			final String uri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteFile(uri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder built around this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no broadcast reaches a service that is being torn
		// down.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The save runs while cache is still attached; startSaver registers the map, so the saver
		// can still reach it after this instance drops its reference.
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		// After this, the accessors return their defaults and startDownload, cancelDownload and
		// deleteFile do nothing.
		cache = null;
		super.onDestroy();
	}
}
