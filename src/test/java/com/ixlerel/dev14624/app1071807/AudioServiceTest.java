/*
 * Drives AudioService the way the app does, by handing intents to onStartCommand, while
 * Robolectric's MediaPlayer plays three localhost track URIs that each last 5000 ms. Every local
 * broadcast the service sends is recorded, and the tests check state, track and position against
 * those broadcasts and against the service's own fields. setUp registers the recorder and binds a
 * real AudioCacheService instance, so the service's binding to its cache reaches it. It then gives
 * the service the playlist and player type. Posted work and playback time only advance when the
 * main looper is idled, so every command is followed by idle(0).
 */
package com.ixlerel.dev14624.app1071807;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player, started by intent as the screens and the ad helper start it, over Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the actions, extras and broadcasts built here; it must match the names the
     * service uses or nothing is delivered or found.
     */
    private static final String PFX = "com.ixlerel.dev14624.app1071807.";
    /**
     * Track length in milliseconds given to every shadow MediaInfo, so idle(LENGTH) plays a track
     * to its end.
     */
    private static final int LENGTH = 5000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in arrival order, which last() relies on to return the newest match.
     */
    private final List<Intent> received = new ArrayList<>();
    private AudioCacheService cache;
    private AudioService service;
    private Playlist playlist;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR", "PAUSED"}) {
            filter.addAction(PFX + "broadcast." + name);
        }
        // An intent filter rejects any intent carrying a category it lacks, so broadcasts sent
        // with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The cache is created first and its binder is registered for the AudioCacheService
        // component, so the player's bind returns this instance.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Podcast_1608104154_b2647be859/test";
        // Three remote tracks titled One, Two and Three; the third array is left as nulls.
        playlist = builder.addTracks(new String[]{uri(0), uri(1), uri(2)}, new String[]{"One", "Two", "Three"},
                new String[3], new String[]{"remote", "remote", "remote"}).build();
        for (int i = 0; i < 3; i++) {
            // 5000 ms of length and no preparation delay for each URI, so a prepare completes on
            // the next idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(i)), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        service = Robolectric.buildService(AudioService.class, new Intent(PFX + "audio.action.START")).create().get();
        idle(0);
        // as a screen does on binding
        service.setPlaylist(playlist);
        // Player type 2 is what send() passes as PLAYER_TYPE and what assertPlaying expects back
        // on STATE_CHANGED.
        service.playerType = 2;
        service.setPlaylistActive(true);
    }

    @After
    public void tearDown() {
        // The local broadcast manager outlives the test: its receivers go with it.
        service.onDestroy();
        cache.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private static String uri(int index) {
        return "http://localhost:8765/track" + index + ".mp3";
    }

    /**
     * idleFor moves the main looper's clock forward and runs what falls due, so idle(2000) plays
     * two seconds of the track.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Every command uses flags 0 and start id 1; commands that take no track pass -1 as the index.
     */
    private void send(String action, int trackIndex) {
        service.onStartCommand(new Intent(PFX + "audio.action." + action, null, app, AudioService.class)
                .putExtra(PFX + "extra.TRACK_INDEX", trackIndex).putExtra(PFX + "extra.PLAYER_TYPE", 2), 0, 1);
        idle(0);
    }

    /**
     * Returns the newest recorded broadcast of the action, or null if there is none, which the
     * PAUSE_IF_PLAYING test asserts.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(PFX + "broadcast." + broadcast)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * The state must agree in the service, the playlist and the last STATE_CHANGED broadcast; the
     * test fails with an exception if no such broadcast was recorded.
     */
    private void assertPlaying(AudioService.State state, int trackIndex) {
        assertEquals(state, service.getPlayerState());
        assertEquals(state, playlist.state);
        assertEquals(trackIndex, service.trackIndex);
        Intent changed = last("STATE_CHANGED");
        assertEquals(state.name(), changed.getStringExtra(PFX + "extra.STATE"));
        assertEquals(2, changed.getIntExtra(PFX + "extra.PLAYER_TYPE", 0));
        assertEquals(uri(trackIndex), ((AudioItem) changed.getParcelableExtra(PFX + "extra.CURRENT_ITEM")).uri);
    }

    @Test
    public void playPauseNextPreviousAndStopDriveThePlayerAndItsBroadcastsAndTheCachedPosition() {
        send("PLAY", 1);
        assertPlaying(AudioService.State.Playing, 1);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(PFX + "extra.TRACK_INDEX", -1));
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        idle(2000);
        assertEquals(uri(1), last("POSITION_CHANGED").getStringExtra(PFX + "extra.FILE"));
        assertEquals(2000, last("POSITION_CHANGED").getIntExtra(PFX + "extra.SEEK_POSITION", 0));
        send("PAUSE", -1);
        assertPlaying(AudioService.State.Paused, 1);
        assertEquals(2000, cache.getItemProgress(uri(1)));
        send("PLAY", 1);
        assertPlaying(AudioService.State.Playing, 1);
        assertEquals(2000, service.getCurrentPosition());

        send("NEXT", -1);
        assertPlaying(AudioService.State.Playing, 2);
        send("PREVIOUS", -1);
        send("PREVIOUS", -1);
        assertPlaying(AudioService.State.Playing, 0);
        send("STOP", -1);
        assertPlaying(AudioService.State.Stopped, 0);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void theEndOfTheLastTrackStopsRepeatsItOrGoesBackToTheFirstByTheRepeatMode() {
        // Expected track index after the last track ends, indexed by ordinal, so it follows
        // RepeatMode's declaration order.
        int[] after = {2, 2, 0};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            send("PLAY", 2);
            idle(LENGTH);
            assertPlaying(mode == Playlist.RepeatMode.OFF ? AudioService.State.Stopped : AudioService.State.Playing,
                    after[mode.ordinal()]);
            // Finishing a track resets its cached progress to 0 in every mode.
            assertEquals(0, cache.getItemProgress(uri(2)));
            // STOP between modes, so each PLAY starts from a stopped player.
            send("STOP", -1);
        }
    }

    @Test
    public void pauseIfPlayingAnnouncesThePausedItemAndPlayIfPausedResumesOnlyThatItem() {
        // With nothing playing, no PAUSED broadcast is sent.
        send("PAUSE_IF_PLAYING", -1);
        assertNull(last("PAUSED"));
        send("PLAY", 0);
        send("PAUSE_IF_PLAYING", -1);
        assertPlaying(AudioService.State.Paused, 0);
        AudioItem paused = last("PAUSED").getParcelableExtra(PFX + "extra.AUDIO_ITEM");
        assertEquals(uri(0), paused.uri);

        // PLAY_IF_PAUSED for another item must leave the player paused; only the item named in the
        // PAUSED broadcast resumes it.
        for (AudioItem item : new AudioItem[]{playlist.getItem(1), paused}) {
            service.onStartCommand(new Intent(PFX + "audio.action.PLAY_IF_PAUSED", null, app, AudioService.class)
                    .putExtra(PFX + "extra.AUDIO_ITEM", item), 0, 1);
            idle(0);
            assertEquals(item == paused, service.isPlaying());
        }
    }

    @Test
    public void aPlayForAListTheServiceHasLostHasItsManagerReloadItAndThenPlaysTheTrack() throws IOException {
        // The playlist goes to a file the manager can reload, and the service forgets it, so PLAY
        // must go through the load intent.
        new Playlist.PlaylistLoader(playlist).save(app, "lost.json");
        service.setPlaylist(null);
        shadowOf(app).clearStartedServices(); // the player's binding of the cache
        Intent reload = Podcast_1608104154_b2647be859_PlaylistManager.buildLoadIntent(app, "lost.json");
        service.onStartCommand(new Intent(PFX + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PFX + "extra.TRACK_INDEX", 2).putExtra(PFX + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(PFX + "extra.TITLE", "Test cast")
                .putExtra(PFX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, reload, 0)), 0, 1);
        // Until the list is back, the now-playing text comes from the TITLE extra.
        assertEquals("Test cast", service.getNowPlayingText());

        // Sending the PendingIntent starts the manager's load intent, which is the first service
        // started after the clear.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(reload.getAction(), load.getAction());
        // The manager's intent is handled on this thread, and the idle lets what it posts reach
        // the player before the checks.
        Robolectric.buildService(Podcast_1608104154_b2647be859_PlaylistManager.class, load).create().get()
                .onHandleIntent(load);
        idle(0);
        assertTrue(service.getPlaylist().isEqual(playlist));
        assertTrue(service.isPlaying());
        assertEquals(2, service.trackIndex);
    }

    @Test
    public void aSourceThatCannotBeOpenedStopsThePlayerWithAnError() {
        // Opening track 1 throws, so PLAY must end Stopped on that track, with an error built from
        // the track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri(1)), new IOException("Connection refused"));
        send("PLAY", 1);
        assertPlaying(AudioService.State.Stopped, 1);
        assertEquals("Unable to play Two", last("ERROR").getStringExtra(PFX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileInTheCache() throws IOException {
        // Maps track 1's URI to a flagged file in the cache directory. Streaming the URI is made
        // to throw, so the track reaching Playing shows the file was used.
        AudioCacheMap downloads = new AudioCacheMap();
        File file = new File(downloads.getCacheDirectory(), "track1.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        downloads.setFilePath(uri(1), file.getPath());
        downloads.setFlag(uri(1), true);
        // Registers the map under a name and points the bound cache at it.
        AudioCacheService.putCacheMap("downloads.dat", downloads);
        cache.switchCurrentFile("downloads.dat");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri(1)), new IOException("not to be streamed"));

        send("PLAY", 1);
        assertPlaying(AudioService.State.Playing, 1);
        assertTrue(service.isLocalPlayback());
        assertFalse(service.isStreaming());
    }
}
