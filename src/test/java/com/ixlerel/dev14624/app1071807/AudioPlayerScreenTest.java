/*
 * The tests open the audio player screen from the main screen through ScreenTestHost and check its
 * list, playback, modes and track-info dialog against AudioService. Bundled tracks are named by
 * their offset in the package through the DataSource transform, so tests prime media and tags
 * under the same names that assetSource builds. Playback and tag reading come from Robolectric's
 * media shadows, primed per test with durations, errors or tags.
 */
package com.ixlerel.dev14624.app1071807;

import static com.ixlerel.dev14624.app1071807.ScreenTestHost.row;
import static com.ixlerel.dev14624.app1071807.ScreenTestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The audio player screen, opened from the main screen, with its playlist manager and the player it binds. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerScreenTest {

    private static final String FOLDER = "Audioplayer_1608104154_6031455467";

    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenTestHost host;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        host = new ScreenTestHost() {
            /** The playlist manager does its work at once, so that a list it shows is saved by then. */
            @Override
            void start(Intent intent) {
                if (intent.getComponent().getClassName().equals(
                        Audioplayer_1608104154_6031455467_PlaylistManager.class.getName())) {
                    // The manager's onHandleIntent runs on this thread rather than as a started
                    // service, so its work is done when start returns.
                    service(Audioplayer_1608104154_6031455467_PlaylistManager.class).onHandleIntent(intent);
                } else {
                    super.start(intent);
                }
            }
        };
        // This is the AudioService the host provides, so the tests can read playback state
        // directly.
        player = host.service(AudioService.class);
        // The bundled tracks are told apart by where they start in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Audioplayer_1608104154_6031455467 openPlayer(int rowCount) {
        return host.openFromMain(2, Audioplayer_1608104154_6031455467.class, rowCount);
    }

    private static String assetSource(String file) throws Exception {
        try (AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/" + file)) {
            // It gives the same text the DataSource transform gives, so media info and tags added
            // under it match the track the screen plays.
            return "asset at " + asset.getStartOffset();
        }
    }

    /** Chooses Track info in the row's context menu; the track-info dialog comes after the progress dialog. */
    private View trackInfo(Audioplayer_1608104154_6031455467 screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, row).createContextMenu(menu);
        assertTrue(screen.onContextItemSelected(menu.getItem(0)));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // (Robolectric's removeDialog forgets the dialog without closing it.)
        host.await(() -> ShadowDialog.getLatestDialog() != progress);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    @Test
    public void listsTheBundledTracksExpandedFromItsArraysAndLoadsTheSavedListNextTime() {
        Audioplayer_1608104154_6031455467 screen = openPlayer(3);
        assertEquals("Audio Player", screen.getSupportActionBar().getTitle());
        assertEquals("Low tone", text(row(screen, 0), R.id.title_text));
        assertEquals("High tone", text(row(screen, 1), R.id.title_text));
        assertEquals("Remote tone", text(row(screen, 2), R.id.title_text));
        // The first open builds the list from the resource arrays and saves it, leaving the status
        // SAVED.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1608104154_6031455467_PlaylistManager.loadStatus(app));

        openPlayer(3);
        // The second open finds the saved list, and the status becomes FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1608104154_6031455467_PlaylistManager.loadStatus(app));
    }

    private static String nowPlaying(Audioplayer_1608104154_6031455467 screen) {
        return text(screen.getWindow().getDecorView(), R.id.track_title);
    }

    @Test
    public void aTapPlaysTheTrackShowingItsTimeAndItsNotificationBringsBackThisScreen() throws Exception {
        // MediaInfo(5000, 0) gives the high tone a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(assetSource("high-tone.wav")),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        Audioplayer_1608104154_6031455467 screen = openPlayer(3);
        row(screen, 1).performClick();
        host.runUntil(player::isPlaying);
        assertEquals("High tone", player.getNowPlayingText());
        assertEquals("High tone", nowPlaying(screen));
        assertTrue(row(screen, 1).isSelected());
        // Advancing the clock 2500 ms moves playback to 2500 ms, which formatPosition cuts to 2 s,
        // hence "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));

        Notification notification = shadowOf(player).getLastForegroundNotification();
        assertEquals("Audio Player", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audioplayer_1608104154_6031455467.class.getName(), intent.getComponent().getClassName());
        int bringBack = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Both flags are needed so that tapping the notification returns to the existing screen on
        // top rather than stacking a new one.
        assertEquals(bringBack, intent.getFlags() & bringBack);
        // The intent must resolve, which requires the screen to be declared in the manifest.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        // opened again while its track plays, the screen shows it
        Audioplayer_1608104154_6031455467 again = host.open(Audioplayer_1608104154_6031455467.class, intent);
        host.runUntil(() -> "High tone".equals(nowPlaying(again)));

        screen.findViewById(R.id.pause).performClick();
        // The pause takes effect only once the host runs the started services.
        host.runStartedServices();
        assertTrue(player.isPaused());
    }

    @Test
    public void aTrackThatCantPlayShowsWhyAndTheRepeatAndShuffleButtonsSetThePlayersModes() {
        String remote = app.getResources().getStringArray(R.array.Audioplayer_1608104154_6031455467_track_files)[2];
        // The remote track's source, the third entry of the track_files array, fails to open with
        // an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote), new IOException("its host is gone"));
        Audioplayer_1608104154_6031455467 screen = openPlayer(3);
        row(screen, 2).performClick();
        host.runUntil(() -> "Unable to play Remote tone".equals(nowPlaying(screen)));
        // The failure leaves the player stopped, with the reason shown in the now-playing text.
        assertTrue(player.isStopped());

        // Each tap on the repeat button moves to the next mode, starting from off: one track, all
        // tracks, then off again, each with its own toast.
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        for (int i = 0; i < modes.length; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(modes[i], player.getPlaylist().repeatMode);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // One tap turns shuffle on.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        String source = assetSource("low-tone.wav");
        // Only artist and genre are set, so the missing album and year hide their headings.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Test signal");
        View info = trackInfo(openPlayer(3), 0);
        assertEquals("Low tone", text(info, R.id.title_text));
        assertEquals("Tone maker", text(info, R.id.artist_text));
        assertEquals("Test signal", text(info, R.id.genre_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
        // The description comes from the track's resources, not from its tags.
        assertEquals("A bundled tone of 220 Hz", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsWhatItsStationReports() throws Exception {
        try (FeedServer station = new FeedServer()) {
            // Every path except /7.html gets null. The page's fields come out as 12 listeners, a
            // peak of 40, a maximum of 100, 9 unique and 128 kbit/s, with the song title last.
            station.answer = path -> path.equals("/7.html")
                    ? "<html><body>12,1,40,100,9,128,Song of the hour</body></html>" : null;
            Playlist.PlaylistBuilder saved = new Playlist.PlaylistBuilder(app);
            saved.name = FOLDER + "/audio_playlist";
            // This is a saved one-track playlist with a live_stream entry on the station's
            // /stream, written where the screen loads its list, so the screen opens with this
            // track alone.
            new Playlist.PlaylistLoader(saved.addTracks(new String[] {station.url("/stream")},
                    new String[] {"Test radio"}, new String[] {"A station"}, new String[] {"live_stream"}).build())
                    .save(app, FOLDER + "_playlist.json");

            Audioplayer_1608104154_6031455467 screen = openPlayer(1);
            View info = trackInfo(screen, 0);
            // The song the station reports follows the track title after a blank line, and a
            // stream has no artist tags.
            assertEquals("Test radio\n\nSong of the hour", text(info, R.id.title_text));
            assertEquals("The station is on the air\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                    + "Maximum listeners: 100\nBitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());

            // A link with no station there shows the track's own info, and is not asked again.
            AtomicInteger asked = new AtomicInteger();
            // From here on, every request is counted and gets null, so the station gives no info.
            station.answer = path -> {
                asked.incrementAndGet();
                return null;
            };
            for (int time = 1; time <= 2; time++) {
                info = trackInfo(screen, 0);
                assertEquals("Test radio", text(info, R.id.title_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
                assertEquals("A station", text(info, R.id.description_text));
                // The count stays 1 on the second try because StationInfoCallback kept the link in
                // lastBadLink after the first failure, so the station is not asked again.
                assertEquals(1, asked.get());
            }
        }
    }
}
