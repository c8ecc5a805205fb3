/*
 * A synchronized LRU map from URI to CacheItem. The access-ordered LinkedHashMap moves every read
 * and write to the end, so put() evicts from the front once the size passes the capacity. Setters
 * create a default entry for an unknown key through obtain(); getters never create one and fall
 * back to 0, NONE, false or "". File reads and writes work on copies taken by snapshot() under the
 * lock, so the disk work runs without it, and the status listener is called after the lock is
 * released.
 */
package com.ixlerel.dev14624.app1071807;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by URI, used from the main thread and the loader, saver and updater threads. It holds
 * at most its capacity of entries: adding one more drops the least recently used entry and deletes its downloaded
 * file, reporting the result to the DeleteCallback. Each change of an entry's state is reported to the
 * StatusListener. Saved to and loaded from an app-private file.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * With capacity 0 every put evicts the entry it has just added, so this map stays empty; it
     * has no delete callback.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final int capacity;
    /**
     * The true third argument orders iteration by access, least recently used first; even get()
     * reorders it, which is why plain reads are synchronized too.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** The entry's file is in the external files of the app, which need no Context from the callers. */
    public String getCacheDirectory() {
        // getExternalFilesDir gives null when shared storage is not available; the empty string
        // then stands in for the directory.
        File directory = AndromoApplication.getAppContext().getExternalFilesDir("audio");
        return directory != null ? directory.getAbsolutePath() : "";
    }

    /** A path in the cache directory for the URI's file; the URI's hash keeps two equal file names apart. */
    public String createTargetPath(String uri) {
        // A uri whose hashCode is 0x1f2e and whose guessed file name is ep.mp3 gives 1f2e_ep.mp3
        // inside the cache directory.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getCacheDirectory(), name).getPath();
    }

    public synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int progress) {
        // obtain may add an entry and so evict the least recently used one.
        obtain(key).progress = progress;
    }

    /**
     * Two separately locked calls: another thread can act between the progress and the state
     * change.
     */
    public void setProgressAndState(String key, int progress, CacheItem.State state) {
        setProgress(key, progress);
        setState(key, state);
    }

    public synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    public void setState(String key, CacheItem.State state) {
        StatusListener listener;
        // The listener is read under the lock but called after it is released, so it runs without
        // holding this map's lock.
        synchronized (this) {
            CacheItem item = obtain(key);
            // An unchanged state returns early, so listeners hear only real changes; the entry is
            // still created and marked as used.
            if (item.state == state) {
                return;
            }
            item.state = state;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.available;
    }

    public synchronized void setFlag(String key, boolean available) {
        obtain(key).available = available;
    }

    public synchronized String getLocalName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /** The file of the entry; a key that is no entry is taken as the name of a file in the cache directory. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        // Only the last segment of the name is kept: a name of "x/y.mp3" resolves to y.mp3 in the
        // cache directory. A null or empty name gives "".
        return name == null || name.isEmpty() ? "" : new File(getCacheDirectory(), new File(name).getName()).getPath();
    }

    public synchronized void setFilePath(String key, String path) {
        // Only the file name is kept; getFilePath rebuilds the full path from the cache directory
        // as it is then.
        obtain(key).fileName = new File(path).getName();
    }

    /** Takes in the other map's entries; where both hold a key, the other map's entry wins. */
    public void mergeFrom(AudioCacheMap other) {
        // The copy is taken under the other map's lock before this map's lock, so the two locks
        // are never held together.
        Map<String, CacheItem> taken = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : taken.entrySet()) {
                // Each put may evict, so merging more entries than the capacity keeps only the
                // last ones in the other map's order and deletes the files of the dropped entries.
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Replaces the entries by those of the file; a missing file throws FileNotFoundException. */
    public void loadFromFile(Context context, String filename, CancelToken token) throws IOException {
        Map<String, CacheItem> loaded = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // Record layout: an int count, then for each entry the key, the state name, the
            // available flag, the file name and the progress, matching saveToFile. A cancel stops
            // the reading early.
            for (int count = in.readInt(); count > 0 && !token.isCancelled(); count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown state name, which is
                // turned into an IOException below.
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.available = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                loaded.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not an audio cache file: " + filename, e);
        }
        // A cancelled load leaves the current entries untouched.
        if (!token.isCancelled()) {
            synchronized (this) {
                // clear() deletes no files; only eviction in put deletes a dropped entry's file.
                items.clear();
                for (Map.Entry<String, CacheItem> entry : loaded.entrySet()) {
                    // A file with more entries than the capacity loses its earliest ones here, and
                    // their files are deleted.
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Writes the entries to the file; a cancelled save leaves the file as it was. */
    public void saveToFile(Context context, String filename, CancelToken token) throws IOException {
        // The copies let the write run without the lock while other threads go on changing the
        // live entries.
        Map<String, CacheItem> saved = snapshot();
        File file = context.getFileStreamPath(filename);
        // Its own temporary file, as the saver and the updater may save the same file at once.
        File temporary = File.createTempFile(filename + "-", ".tmp", file.getParentFile());
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)))) {
                // The full count is written first; a cancel midway leaves a short temporary file,
                // which is deleted below rather than renamed.
                out.writeInt(saved.size());
                for (Map.Entry<String, CacheItem> entry : saved.entrySet()) {
                    if (token.isCancelled()) {
                        break;
                    }
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.state.name());
                    out.writeBoolean(item.available);
                    out.writeUTF(item.fileName);
                    out.writeInt(item.progress);
                }
            }
            // The rename is the only step that changes the target file, and it happens only after
            // an uncancelled, complete write.
            if (!token.isCancelled() && !temporary.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            // Left behind only by a cancel or a failure; after the rename it is gone already.
            temporary.delete();
        }
    }

    /**
     * Copies each item, so later changes to live entries do not reach the copy; iterating the
     * entries does not reorder them.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * The caller must hold the lock; every caller here is synchronized or inside a synchronized
     * block.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : put(key, new CacheItem());
    }

    /**
     * Evicts at most one entry, enough because a put grows the map by at most one. With capacity 2
     * holding A and B (A used least recently), putting C removes A and deletes A's file.
     */
    private CacheItem put(String key, CacheItem item) {
        items.put(key, item);
        if (items.size() > capacity) {
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            Map.Entry<String, CacheItem> dropped = eldest.next();
            eldest.remove();
            deleteFileOf(dropped.getKey(), dropped.getValue());
        }
        return item;
    }

    private void deleteFileOf(String key, CacheItem item) {
        if (item.available && !item.fileName.isEmpty()) {
            File file = new File(getCacheDirectory(), item.fileName);
            // A file that was already gone counts as deleted.
            boolean deleted = file.delete() || !file.exists();
            // Called while the caller still holds this map's lock.
            if (deleteCallback != null) {
                deleteCallback.onDeleteResult(key, file.getPath(), deleted);
            }
        }
    }
}
