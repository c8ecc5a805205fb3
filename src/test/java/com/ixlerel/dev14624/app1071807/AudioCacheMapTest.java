/*
 * These tests exercise AudioCacheMap on its own: eviction past capacity, merging, state-change
 * reports, and cancelled saves and loads. Entries are keyed by URI strings, and reports collects
 * what the listener lambdas receive.
 */
package com.ixlerel.dev14624.app1071807;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> reports = new ArrayList<>();

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedEntryGoesWithItsFile() throws IOException {
        // The map has a capacity of 2. Its listener is told the key, the file path and a boolean
        // result whenever an entry is dropped.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> reports.add(key + " " + path + " " + result));
        // getFilePath of a bare name gives the path the map would use for it. Its folder is
        // created because it may not exist yet.
        File file = new File(map.getFilePath("a.mp3"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFilePath("http://host/a.mp3", file.getPath());
        map.setFlag("http://host/a.mp3", true);
        map.setState("http://host/b.mp3", CacheItem.State.QUEUED);
        // The third key puts the map past capacity. Entry a, the least recently used, is dropped,
        // its file is deleted, and one report is made ending in true.
        map.setState("http://host/c.mp3", CacheItem.State.QUEUED);

        assertFalse(map.contains("http://host/a.mp3"));
        assertFalse(file.exists());
        assertEquals(List.of("http://host/a.mp3 " + file.getPath() + " true"), reports);

        // Reading b's state counts as a use, so adding d drops c instead. Entry c had no file and
        // gives no report.
        map.getState("http://host/b.mp3");
        map.setState("http://host/d.mp3", CacheItem.State.QUEUED);
        assertTrue(map.contains("http://host/b.mp3"));
        assertFalse(map.contains("http://host/c.mp3"));
        assertEquals(1, reports.size());
    }

    @Test
    public void mergeTakesInTheOtherMapsEntriesWhichWinOnASharedKey() {
        AudioCacheMap map = new AudioCacheMap();
        map.setProgressAndState("shared", 5000, CacheItem.State.PAUSED);
        map.setState("own", CacheItem.State.STOPPED);
        AudioCacheMap other = new AudioCacheMap();
        other.setState("shared", CacheItem.State.DOWNLOADED);
        other.setFlag("shared", true);
        other.setState("theirs", CacheItem.State.QUEUED);

        // The other map's entry replaces the whole shared entry, so its progress of 5000 becomes
        // 0. Keys that exist in only one of the maps are kept.
        map.mergeFrom(other);
        // Changing other afterwards leaves map's merged entry as it was.
        other.setState("shared", CacheItem.State.ERROR);

        assertEquals(CacheItem.State.DOWNLOADED, map.getState("shared"));
        assertTrue(map.isCached("shared"));
        assertEquals(0, map.getProgress("shared"));
        assertEquals(CacheItem.State.STOPPED, map.getState("own"));
        assertEquals(CacheItem.State.QUEUED, map.getState("theirs"));
    }

    @Test
    public void eachChangeOfStateIsReportedOnce() {
        AudioCacheMap map = new AudioCacheMap();
        map.statusListener = (key, state) -> reports.add(key + " " + state);

        // The repeated QUEUED, the flag and the progress change do not change the state, so only
        // QUEUED and PLAYING are reported.
        map.setState("uri", CacheItem.State.QUEUED);
        map.setState("uri", CacheItem.State.QUEUED);
        map.setFlag("uri", true);
        map.setProgress("uri", 1000);
        map.setProgressAndState("uri", 2000, CacheItem.State.PLAYING);

        assertEquals(List.of("uri QUEUED", "uri PLAYING"), reports);
    }

    @Test
    public void aCancelledSaveOrLoadLeavesFileAndMapAsTheyWere() throws IOException {
        AudioCacheMap saved = new AudioCacheMap();
        saved.setProgressAndState("uri", 3000, CacheItem.State.PAUSED);
        saved.saveToFile(context, "cache.dat", new DefaultCancelToken());
        AudioCacheMap changed = new AudioCacheMap();
        changed.setState("uri", CacheItem.State.ERROR);
        CancelToken cancelled = new DefaultCancelToken();
        cancelled.cancel();
        // Neither the cancelled save nor the cancelled load does anything: changed keeps ERROR,
        // and the file keeps the PAUSED entry written first.
        changed.saveToFile(context, "cache.dat", cancelled);
        changed.loadFromFile(context, "cache.dat", cancelled);
        assertEquals(CacheItem.State.ERROR, changed.getState("uri"));

        AudioCacheMap loaded = new AudioCacheMap();
        // A load with a live token reads back both the state and the progress.
        loaded.loadFromFile(context, "cache.dat", new DefaultCancelToken());
        assertEquals(CacheItem.State.PAUSED, loaded.getState("uri"));
        assertEquals(3000, loaded.getProgress("uri"));
        try {
            loaded.loadFromFile(context, "missing.dat", new DefaultCancelToken());
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
            // the loader reports FILE_NOT_FOUND
        }
    }
}
