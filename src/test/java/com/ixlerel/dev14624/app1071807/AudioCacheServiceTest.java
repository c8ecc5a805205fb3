/*
 * The tests run AudioCacheService under Robolectric against CacheTestHost, which serves the test
 * URLs and keeps the broadcasts sent. Commands go straight to onStartCommand. Work handed to other
 * services runs only on host.runStartedServices, and each step waits on the broadcast that ends
 * it. Cache maps held by AudioCacheService outlive a service instance, so setUp clears every name
 * the tests use.
 */
package com.ixlerel.dev14624.app1071807;

import static com.ixlerel.dev14624.app1071807.AudioCacheService.EXTRA_FILENAME;
import static com.ixlerel.dev14624.app1071807.AudioCacheService.EXTRA_FROM_URI;
import static com.ixlerel.dev14624.app1071807.CacheTestHost.AUDIO_SIZE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String SHARED_FILE = "audio_cache.dat";

    private CacheTestHost host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        host = new CacheTestHost();
        for (String name : new String[] {SHARED_FILE, "a.dat", "b.dat", "Podcast_old_cache.dat"}) {
            // Holding null under a name drops any map kept from an earlier test, so the next
            // switch to that name reads the file.
            AudioCacheService.putCacheMap(name, null);
        }
        service = startService();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        host.close();
    }

    private AudioCacheService startService() {
        Intent start = new Intent(AudioCacheService.AUDIO_CACHE_ACTION_START, null, host.app, AudioCacheService.class);
        // The service is created, then started once with the START intent and startId 1. Later
        // commands use startId 2.
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        return controller.get();
    }

    private void command(String action, String uri) {
        // This calls onStartCommand directly rather than through a started service, then runs
        // whatever that command started.
        service.onStartCommand(new Intent(action).putExtra(EXTRA_FROM_URI, uri), 0, 2);
        host.runStartedServices();
    }

    private String download(String path) {
        String uri = host.url(path);
        command(AudioCacheService.AUDIO_CACHE_ACTION_DOWNLOAD, uri);
        // It returns only after the service reports the download, so callers find the file in
        // place.
        host.awaitReceived("AudioCache.broadcast.DOWNLOADED", uri);
        return uri;
    }

    @Test
    public void downloadGivesTheItemsStateAndFileAndStartsTheAutoplay() throws Exception {
        String uri = host.url("/episode.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), 0);
        service.onStartCommand(new Intent(AudioCacheService.AUDIO_CACHE_ACTION_DOWNLOAD)
                .putExtra(EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay), 0, 2);
        // The state turns QUEUED and the foreground notification appears inside onStartCommand,
        // before any download work runs.
        assertEquals(CacheItem.State.QUEUED, service.getItemState(uri));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        host.runStartedServices();
        host.awaitReceived("AudioCache.broadcast.DOWNLOADED", uri);

        assertEquals(CacheItem.State.DOWNLOADED, service.getItemState(uri));
        assertTrue(service.isCachedFile(uri));
        // The saved file holds exactly the bytes the host served.
        assertArrayEquals(CacheTestHost.audio(AUDIO_SIZE), Files.readAllBytes(Paths.get(service.getFilePath(uri))));
        List<String> states = new ArrayList<>();
        for (Intent change : host.received("AudioCache.broadcast.STATUS_CHANGE", null)) {
            assertEquals(uri, change.getStringExtra(AudioCacheService.EXTRA_FILE));
            states.add(change.getStringExtra(AudioCacheService.EXTRA_STATUS));
        }
        // Each state change is broadcast once for this URI, in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        // The download asks the server for audio only.
        assertEquals("audio/*", host.acceptHeaders.get(0));
        List<Intent> progress = host.received("FileDownloader.broadcast.PROGRESS", uri);
        Intent last = progress.get(progress.size() - 1);
        // The last progress broadcast counts every byte and carries the same total.
        assertEquals(AUDIO_SIZE, last.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(AUDIO_SIZE, last.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        String path = new File(service.getFilePath(uri)).getAbsolutePath();
        for (String sent : new String[] {"DOWNLOADING", "DOWNLOADED"}) {
            // FileDownloader names the absolute target path both when the download starts and when
            // it ends.
            assertEquals(path, host.received("FileDownloader.broadcast." + sent, uri).get(0)
                    .getStringExtra(FileDownloader.EXTRA_TO_PATH));
        }
        // The autoplay PendingIntent fires once the download ends. Its broadcast is the first one
        // sent through the app context.
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // With no download left, the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadIsReportedWithItsMessageAndUri() {
        String page = host.url("/page.mp3");
        String missing = host.url("/missing.mp3");
        command(AudioCacheService.AUDIO_CACHE_ACTION_DOWNLOAD, page);
        command(AudioCacheService.AUDIO_CACHE_ACTION_DOWNLOAD, missing);
        // Downloads run one after another, so once the second has failed, the first has too.
        host.awaitReceived("AudioCache.broadcast.ERROR", missing);

        for (String[] uriAndWhy : new String[][] {{page, "text/html"}, {missing, "404"}}) {
            String message = host.received("AudioCache.broadcast.ERROR", uriAndWhy[0]).get(0)
                    .getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
            // Each message names its cause: the text/html type for page.mp3 and the 404 status for
            // missing.mp3.
            assertTrue(message, message.contains(uriAndWhy[1]));
            assertEquals(CacheItem.State.ERROR, service.getItemState(uriAndWhy[0]));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadThatCannotStartLeavesNoDownloadNotification() {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, downloadFile refuses at once.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertFalse(service.downloadFile(host.url("/episode.mp3"), false));
        assertNull(shadowOf(service).getLastForegroundNotification());
        // Nothing is started and no notification is shown, so none is left behind.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndSkipsAQueuedOne() {
        String cancelled = host.url("/slow.mp3");
        service.downloadFile(cancelled, false);
        host.runStartedServices();
        // Waiting for progress makes sure the cancel hits a download that is already running.
        host.awaitReceived("FileDownloader.broadcast.PROGRESS", cancelled);
        service.cancelDownload(cancelled);
        host.runStartedServices();
        host.awaitReceived("AudioCache.broadcast.CANCELLED", cancelled);
        assertEquals(CacheItem.State.CANCELLED, service.getItemState(cancelled));

        // The query string makes a different URI, so this download is not the cancelled one.
        String slow = host.url("/slow.mp3?again");
        String queued = host.url("/episode.mp3");
        service.downloadFile(slow, false);
        service.downloadFile(queued, false);
        host.runStartedServices();
        host.awaitReceived("FileDownloader.broadcast.PROGRESS", slow);
        // episode.mp3 is still waiting behind the slow download when it is cancelled.
        service.cancelDownload(queued);
        host.runStartedServices();
        // host.slowRest is counted down here to let the slow download finish, which the test then
        // finds DOWNLOADED.
        host.slowRest.countDown();
        host.awaitReceived("AudioCache.broadcast.CANCELLED", queued);

        assertEquals(CacheItem.State.DOWNLOADED, service.getItemState(slow));
        assertEquals(CacheItem.State.CANCELLED, service.getItemState(queued));
        // The skipped download never wrote a file.
        assertFalse(new File(service.getFilePath(queued)).exists());
        // The running download's partial file goes away later, so the test waits for that rather
        // than asserting at once.
        host.await(() -> !new File(service.getFilePath(cancelled)).exists());
        // Neither cancel is reported as an error.
        assertTrue(host.received("AudioCache.broadcast.ERROR", null).isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        String uri = download("/episode.mp3");
        File file = new File(service.getFilePath(uri));

        command(AudioCacheService.AUDIO_CACHE_ACTION_DELETE, uri);
        host.awaitReceived("AudioCache.broadcast.DELETED", uri);

        assertFalse(file.exists());
        assertFalse(service.isCachedFile(uri));
        // The entry is kept and set back to READY rather than removed.
        assertEquals(CacheItem.State.READY, service.getItemState(uri));
    }

    @Test
    public void aSavedCacheLoadsIntoTheNextService() {
        String uri = host.url("/episode.mp3");
        service.switchCurrentFile(SHARED_FILE);
        host.runStartedServices();
        // No shared file exists yet, so this first switch reports an error loading it.
        host.awaitReceived("AudioCache.broadcast.ERROR", null);
        service.setItemProgressAndState(uri, 42_000, CacheItem.State.PAUSED);
        service.onStartCommand(new Intent(AudioCacheService.AUDIO_CACHE_ACTION_SAVE_CACHE), 0, 2);
        host.runStartedServices();
        host.awaitReceived("AudioCache.broadcast.SAVED", null);
        // The SAVED broadcast names the file that was written.
        assertEquals(SHARED_FILE, host.received("AudioCache.broadcast.SAVED", null).get(0).getStringExtra(EXTRA_FILENAME));

        controller.destroy();
        host.received.clear();
        // Dropping the held map makes the new service read the file from disk instead of from
        // memory.
        AudioCacheService.putCacheMap(SHARED_FILE, null);
        service = startService();
        service.switchCurrentFile(SHARED_FILE);
        host.runStartedServices();
        host.awaitReceived("AudioCache.broadcast.LOADED", null);

        assertEquals(CacheItem.State.PAUSED, service.getItemState(uri));
        // Both the state and the progress of 42000 ms survive the round trip.
        assertEquals(42_000, service.getItemProgress(uri));
    }

    @Test
    public void aScreensOldCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        String downloaded = host.url("/old.mp3");
        String paused = host.url("/new.mp3");
        AudioCacheMap old = new AudioCacheMap();
        old.setFilePath(downloaded, "old.mp3");
        old.setFlag(downloaded, true);
        old.setState(downloaded, CacheItem.State.DOWNLOADED);
        // This is an old per-screen cache file with one downloaded entry.
        old.saveToFile(host.app, "Podcast_old_cache.dat", new DefaultCancelToken());

        service.switchCurrentFile(SHARED_FILE);
        service.requestMerge("Podcast_old_cache.dat");
        // This is set while the merge is still waiting to run, and the merge must not overwrite
        // it.
        service.setItemState(paused, CacheItem.State.PAUSED);
        host.runStartedServices();
        // The merge ends by deleting the old file, so the file's absence marks its end.
        host.await(() -> !host.app.getFileStreamPath("Podcast_old_cache.dat").exists());

        assertTrue(service.isCachedFile(downloaded));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItemState(downloaded));
        assertEquals(CacheItem.State.PAUSED, service.getItemState(paused));
        service.requestMerge("Podcast_old_cache.dat");
        // With the old file gone, a second request starts no work.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDownloadForACacheFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        String uri = host.url("/slow.mp3");
        service.switchCurrentFile("a.dat");
        // The download is queued while a.dat is current. Switching to b.dat then saves a.dat,
        // which the test awaits as SAVED.
        service.downloadFile(uri, false);
        service.switchCurrentFile("b.dat");
        host.runStartedServices();
        host.awaitReceived("AudioCache.broadcast.SAVED", null);
        host.slowRest.countDown();
        host.awaitReceived("FileDownloader.broadcast.DOWNLOADED", uri);
        host.runStartedServices();
        // The finished download goes through AudioCacheUpdater, whose work the host runs, before
        // the service reports it.
        host.awaitReceived("AudioCache.broadcast.DOWNLOADED", uri);

        AudioCacheMap saved = new AudioCacheMap();
        saved.loadFromFile(host.app, "a.dat", new DefaultCancelToken());
        // Reading a.dat itself shows the download was recorded there, even though b.dat was
        // current when it ended.
        assertEquals(CacheItem.State.DOWNLOADED, saved.getState(uri));
        assertTrue(saved.isCached(uri));
        assertTrue(new File(saved.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // a request without its extras is refused with an error
        host.start(new Intent(CacheTestHost.PFX + "AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app,
                AudioCacheUpdater.class));
        host.awaitReceived("AudioCacheUpdater.broadcast.ERROR", null);
    }
}
