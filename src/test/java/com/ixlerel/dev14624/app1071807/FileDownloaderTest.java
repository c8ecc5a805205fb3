package com.ixlerel.dev14624.app1071807;

import static com.ixlerel.dev14624.app1071807.CacheTestHost.AUDIO_SIZE;
import static com.ixlerel.dev14624.app1071807.CacheTestHost.PFX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private CacheTestHost host;

    @Before
    public void setUp() throws Exception {
        host = new CacheTestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private File target(String name) {
        return new File(host.app.getFilesDir(), name);
    }

    private void download(String path, File to) {
        Intent intent = new Intent(host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, host.url(path))
                .putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putExtra(PFX + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat")
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                        new ArrayList<>(Arrays.asList("text/html")));
        host.app.startService(intent);
        host.runStartedServices();
    }

    @Test
    public void downloadsToTheFileReportingProgressThenDownloaded() throws Exception {
        File to = target("episode.mp3");
        download("/episode.mp3", to);
        host.awaitReceived("FileDownloader.broadcast.DOWNLOADED", host.url("/episode.mp3"));

        assertArrayEquals(CacheTestHost.audio(AUDIO_SIZE), Files.readAllBytes(to.toPath()));
        assertEquals("audio/*", host.acceptHeaders.get(0));
        Intent downloading = host.received("FileDownloader.broadcast.DOWNLOADING", null).get(0);
        assertEquals(to.getAbsolutePath(), downloading.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        List<Intent> progress = host.received("FileDownloader.broadcast.PROGRESS", null);
        Intent last = progress.get(progress.size() - 1);
        assertEquals(AUDIO_SIZE, last.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(AUDIO_SIZE, last.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        Intent downloaded = host.received("FileDownloader.broadcast.DOWNLOADED", null).get(0);
        assertEquals(to.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals("audio_cache.dat", downloaded.getStringExtra(PFX + "extra.AUDIO_CACHE_FILENAME"));
    }

    @Test
    public void anUnacceptableContentTypeAndAnHttpErrorAreErrorsThatSayWhy() {
        File page = target("page.mp3");
        File missing = target("missing.mp3");
        download("/page.mp3", page);
        download("/missing.mp3", missing);
        host.awaitReceived("FileDownloader.broadcast.ERROR", host.url("/missing.mp3"));

        String pageError = host.received("FileDownloader.broadcast.ERROR", host.url("/page.mp3")).get(0)
                .getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
        assertTrue(pageError, pageError.contains("text/html"));
        String missingError = host.received("FileDownloader.broadcast.ERROR", host.url("/missing.mp3")).get(0)
                .getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
        assertTrue(missingError, missingError.contains("404"));
        assertFalse(page.exists());
        assertFalse(missing.exists());
        assertTrue(host.received("FileDownloader.broadcast.DOWNLOADED", null).isEmpty());
    }
}
