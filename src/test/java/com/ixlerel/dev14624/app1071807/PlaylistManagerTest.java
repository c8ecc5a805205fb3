package com.ixlerel.dev14624.app1071807;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The three playlist managers, each started by intent: LOAD, EXPAND, SAVE and CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.ixlerel.dev14624.app1071807.PlaylistManager.extra.";
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Test cast</title>"
            + "<item><title>One</title><enclosure url=\"http://localhost:8765/one.wav\" type=\"audio/wav\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://localhost:8765/two.wav\" type=\"audio/wav\"/></item>"
            + "</channel></rss>";

    /** A manager: its service, its action prefix, its current list and the track arrays its screen gives it. */
    private static final class Manager {
        final Class<? extends Service> service;
        final String prefix;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        final int[] arrays;
        final String[] expandedUris;

        Manager(Class<? extends Service> service, String prefix, Consumer<Playlist> setCurrent,
                Supplier<Playlist> current, int[] arrays, String... expandedUris) {
            this.service = service;
            this.prefix = prefix;
            this.setCurrent = setCurrent;
            this.current = current;
            this.arrays = arrays;
            this.expandedUris = expandedUris;
        }
    }

    private static final Manager[] MANAGERS = {
            new Manager(Podcast_1608104154_b2647be859_PlaylistManager.class,
                    Podcast_1608104154_b2647be859_PlaylistManager.getPrefix(),
                    Podcast_1608104154_b2647be859_PlaylistManager::setCurrentPlaylist,
                    Podcast_1608104154_b2647be859_PlaylistManager::getCurrentPlaylist,
                    new int[]{R.array.Podcast_1608104154_b2647be859_track_files,
                            R.array.Podcast_1608104154_b2647be859_track_titles,
                            R.array.Podcast_1608104154_b2647be859_track_descriptions,
                            R.array.Podcast_1608104154_b2647be859_track_types},
                    "http://localhost:8765/one.wav", "http://localhost:8765/two.wav"),
            new Manager(Podcast_1608104154_fcb1f494d0_PlaylistManager.class,
                    Podcast_1608104154_fcb1f494d0_PlaylistManager.getActionPrefix(),
                    Podcast_1608104154_fcb1f494d0_PlaylistManager::setLoadedPlaylist,
                    Podcast_1608104154_fcb1f494d0_PlaylistManager::getLoadedPlaylist,
                    new int[]{R.array.Podcast_1608104154_fcb1f494d0_track_files,
                            R.array.Podcast_1608104154_fcb1f494d0_track_titles,
                            R.array.Podcast_1608104154_fcb1f494d0_track_descriptions,
                            R.array.Podcast_1608104154_fcb1f494d0_track_types},
                    "http://localhost:8765/one.wav", "http://localhost:8765/two.wav"),
            new Manager(Audioplayer_1608104154_6031455467_PlaylistManager.class,
                    Audioplayer_1608104154_6031455467_PlaylistManager.getPrefix(),
                    Audioplayer_1608104154_6031455467_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1608104154_6031455467_PlaylistManager::getCurrentPlaylist,
                    new int[]{R.array.Audioplayer_1608104154_6031455467_track_files,
                            R.array.Audioplayer_1608104154_6031455467_track_titles,
                            R.array.Audioplayer_1608104154_6031455467_track_descriptions,
                            R.array.Audioplayer_1608104154_6031455467_track_types},
                    "low-tone.wav", "high-tone.wav", "http://localhost:8765/audio/remote-tone.wav")};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> sent = Collections.synchronizedList(new ArrayList<>());
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    private FeedServer feedHost;

    @Before
    public void setUp() throws IOException {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Manager manager : MANAGERS) {
            for (String result : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(manager.prefix + "broadcast." + result);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The feeds' host (localhost:8765 in the track arrays) is the test's own server on a free port.
        feedHost = new FeedServer().hostAllUrls();
    }

    @After
    public void tearDown() {
        feedHost.close();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent intent(Manager manager, String action) {
        return new Intent(manager.prefix + "action." + action).setClass(app, manager.service);
    }

    private Intent load(Manager manager, String filename) {
        return intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(Manager manager, int[] arrays) {
        return intent(manager, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", arrays[1]).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]).putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Waits for the manager's worker to finish, and returns what the manager broadcast. */
    private Intent[] finish(ServiceController<? extends Service> controller) {
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent[] results = sent.toArray(new Intent[0]);
        sent.clear();
        return results;
    }

    private Intent[] run(Manager manager, Intent intent) {
        return finish(Robolectric.buildService(manager.service, intent).create().startCommand(0, 1));
    }

    private String status(Manager manager) {
        return app.getSharedPreferences(manager.prefix.substring(0, manager.prefix.length() - 1),
                Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private Playlist shell() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Podcast_1608104154_b2647be859/podcast_playlist_2";
        return builder.build();
    }

    private Playlist twoTracks() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list-id", "Folder/list");
        builder.title = "Saved list";
        return builder.addTracks(new String[]{"a.wav", "http://localhost:8765/b.wav"}, new String[]{"A", "B"},
                new String[]{"", ""}, new String[]{"asset", "remote"}).build();
    }

    private void assertBroadcast(Intent intent, Manager manager, String result, String extra, String value) {
        assertEquals(manager.prefix + "broadcast." + result, intent.getAction());
        assertEquals(value, intent.getStringExtra(EXTRA + extra));
    }

    @Test
    public void loadGivesAFreshFileToItsPlayerAndTellsStaleMissingAndBrokenOnesApart() throws Exception {
        Playlist saved = twoTracks();
        new Playlist.PlaylistLoader(saved).save(app, "fresh.json");
        JSONObject old = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath("fresh.json").toPath()),
                StandardCharsets.UTF_8));
        old.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Files.write(app.getFileStreamPath("stale.json").toPath(), old.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(app.getFileStreamPath("broken.json").toPath(), "{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        for (Manager manager : MANAGERS) {
            ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
            player.get().playlistId = saved.id;

            Intent[] results = run(manager, load(manager, "fresh.json"));
            assertEquals(1, results.length);
            assertBroadcast(results[0], manager, "PLAYLIST_LOADED", "PLAYLIST_ID", saved.id);
            assertEquals("fresh.json", results[0].getStringExtra(EXTRA + "FILENAME"));
            assertTrue(saved.isEqual(manager.current.get()));
            assertEquals("Saved list", manager.current.get().title);
            assertSame(manager.current.get(), player.get().playlist);
            assertEquals("FRESH", status(manager));
            player.destroy();

            assertBroadcast(run(manager, load(manager, "stale.json"))[0], manager, "PLAYLIST_NOT_LOADED", "STATUS",
                    "STALE");
            assertBroadcast(run(manager, load(manager, "missing.json"))[0], manager, "PLAYLIST_NOT_LOADED",
                    "STATUS", "NOT_FOUND");
            assertBroadcast(run(manager, load(manager, "broken.json"))[0], manager, "PLAYLIST_NOT_LOADED",
                    "STATUS", "ERROR_LOADING");
            assertEquals("ERROR_LOADING", status(manager));
        }
    }

    @Test
    public void expandTurnsTheFeedEntryIntoItsEpisodesAndSavesThem() {
        feedHost.answer = path -> path.endsWith("/feed.xml") ? FEED : null;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1_000, 0));
        for (Manager manager : MANAGERS) {
            Playlist shell = shell();
            manager.setCurrent.accept(shell);
            ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
            player.get().playlistId = shell.id;

            Intent[] results = run(manager, expand(manager, manager.arrays));
            assertEquals(2, results.length);
            assertBroadcast(results[0], manager, "PLAYLIST_EXPANDED", "PLAYLIST_ID", shell.id);
            assertBroadcast(results[1], manager, "PLAYLIST_SAVED", "FILENAME", "expanded.json");
            assertEquals("SAVED", status(manager));
            Playlist expanded = manager.current.get();
            assertTrue(expanded.sameSource(shell));
            assertEquals(shell.folder, expanded.folder);
            String[] uris = new String[expanded.size()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = expanded.getUri(i);
            }
            assertArrayEquals(manager.expandedUris, uris);
            assertSame(expanded, player.get().playlist); // the player waiting for the list takes the expansion
            player.destroy();

            run(manager, load(manager, "expanded.json"));
            assertTrue(expanded.isEqual(manager.current.get()));
        }
    }

    @Test
    public void expandOfAFeedThatCannotBeHadKeepsTheListAndReportsAnError() {
        for (Manager manager : MANAGERS) {
            Playlist shell = shell();
            manager.setCurrent.accept(shell);
            Intent[] results = run(manager, expand(manager, MANAGERS[0].arrays));
            assertEquals(1, results.length);
            assertBroadcast(results[0], manager, "ERROR", "STATUS", "ERROR_EXPANDING");
            assertEquals(shell.id, results[0].getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertSame(shell, manager.current.get());
            assertEquals("ERROR_EXPANDING", status(manager));
        }
    }

    @Test
    public void saveWritesTheCurrentListForTheNextLoad() {
        for (Manager manager : MANAGERS) {
            Playlist list = twoTracks();
            manager.setCurrent.accept(list);
            assertBroadcast(run(manager, intent(manager, "SAVE").putExtra(EXTRA + "FILENAME", "saved.json"))[0],
                    manager, "PLAYLIST_SAVED", "FILENAME", "saved.json");
            assertEquals("SAVED", status(manager));
            assertBroadcast(run(manager, intent(manager, "SAVE"))[0], manager, "ERROR", "STATUS", "ERROR_SAVING");

            manager.setCurrent.accept(null);
            assertBroadcast(run(manager, load(manager, "saved.json"))[0], manager, "PLAYLIST_LOADED", "FILENAME",
                    "saved.json");
            assertTrue(list.isEqual(manager.current.get()));
        }
    }

    @Test
    public void cancelStopsAnExpansionUnderWay() throws Exception {
        for (Manager manager : MANAGERS) {
            CountDownLatch requested = new CountDownLatch(1);
            CountDownLatch answered = new CountDownLatch(1);
            feedHost.answer = path -> {
                requested.countDown();
                try {
                    answered.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return FEED;
            };
            Playlist shell = shell();
            manager.setCurrent.accept(shell);
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(manager.service, expand(manager, MANAGERS[0].arrays)).create();
            controller.startCommand(0, 1);
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            controller.withIntent(intent(manager, "CANCEL")).startCommand(0, 2);
            answered.countDown();

            Intent[] results = finish(controller);
            assertEquals(1, results.length);
            assertBroadcast(results[0], manager, "ERROR", "STATUS", "CANCELLED_EXPANDING");
            assertSame(shell, manager.current.get());
            assertEquals("CANCELLED_EXPANDING", status(manager));
        }
    }
}
