/*
 * Drives the podcast screen through ScreenTestHost, whose feed server serves a two-episode feed.
 * Each test opens the screen by tapping the main screen's row and waits until both episode rows
 * are laid out. It then acts through a row's long-press menu, the toolbar options or the play
 * controls. Each step is followed by a host.runUntil poll, which runs the started AudioService and
 * AudioCacheService until they and the rows reach the expected state. tearDown must close the
 * host, so that the opened screens are destroyed and the feed server stops before the next test
 * builds its own.
 */
package com.ixlerel.dev14624.app1071807;

import static com.ixlerel.dev14624.app1071807.ScreenTestHost.contextMenu;
import static com.ixlerel.dev14624.app1071807.ScreenTestHost.options;
import static com.ixlerel.dev14624.app1071807.ScreenTestHost.row;
import static com.ixlerel.dev14624.app1071807.ScreenTestHost.rows;
import static com.ixlerel.dev14624.app1071807.ScreenTestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

/**
 * The podcast screen fcb1f494d0 as the main screen opens it and its episode screen, with the feed and its episodes
 * served by the test's own server and the app's services run as the system runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastTwoScreenTest {

    /**
     * The feed host given to ScreenTestHost: each episode's enclosure URL is this prefix plus its
     * file name, which is why the player's current URI is compared with HOST + "two.wav".
     */
    private static final String HOST = "http://localhost:8765/podcast-two/";

    private ScreenTestHost host;

    @Before
    public void setUp() throws Exception {
        // The constructor empties both cache maps and writes the feed's channel title, which the
        // action bar title assertion below expects to read back.
        host = new ScreenTestHost(Podcast_1608104154_fcb1f494d0.class, HOST, "Podcast Two");
    }

    @After
    public void tearDown() {
        // Destroys every opened screen before the next test, so no receiver of this one hears that
        // test's broadcasts.
        host.close();
    }

    private Podcast_1608104154_fcb1f494d0 openPodcast() {
        // Row index 1 is the main screen's second child; the host waits until the podcast screen
        // shows 2 rows, the feed's two episodes.
        return host.openFromMain(1, Podcast_1608104154_fcb1f494d0.class, 2);
    }

    @Test
    public void listsTheFeedsEpisodesAndARowsMenuDownloadsAndPlaysOne() {
        Podcast_1608104154_fcb1f494d0 screen = openPodcast();
        assertEquals("Podcast Two", screen.getSupportActionBar().getTitle());
        // Each entry is "title | status"; an empty status means the episode is neither downloaded
        // nor playing yet.
        assertEquals(Arrays.asList("Episode one | ", "Episode two | "), rows(screen));

        // Long-presses row 1 (Episode two), collects the menu's entries and then picks "Download
        // and play" from them.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"),
                contextMenu(row(screen, 1), "Download and play"));
        AudioService player = host.service(AudioService.class);
        // runUntil keeps running the started services and the main looper, so the download
        // finishes and playback starts before this returns.
        host.runUntil(player::isPlaying);
        assertEquals(HOST + "two.wav", player.getCurrentItem().uri);
        assertTrue(host.service(AudioCacheService.class).isCachedFile(HOST + "two.wav"));
        assertTrue(player.isLocalPlayback()); // the downloaded file, not the stream
        // The row's status follows the player, so it switches to Playing without any further tap.
        assertEquals("Episode two | Playing", rows(screen).get(1));
    }

    @Test
    public void theControlsAndARowsMenuPlayTheListWhileRefreshBringsTheFeedsNewEpisode() {
        Podcast_1608104154_fcb1f494d0 screen = openPodcast();
        AudioService player = host.service(AudioService.class);
        // Play starts the list at its first track; Next then moves to index 1, which is Episode
        // two, the row whose menu is opened below.
        screen.findViewById(R.id.play).performClick();
        host.runUntil(player::isPlaying);
        screen.findViewById(R.id.next).performClick();
        host.runUntil(() -> player.isPlaying() && player.trackIndex == 1);
        // Lets one second of main-thread time pass before the long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // while it streams, no Stream nor Download and play
        assertEquals(Arrays.asList("Download", "Pause", "Stop", "Rewind", "Share"),
                contextMenu(row(screen, 1), "Pause"));
        // Choosing Pause in the menu acts on the player, so the test waits for it to report
        // paused.
        host.runUntil(player::isPaused);
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick(); // one track, then all tracks
        // Two taps on the repeat indicator step from no repeat to one track and then to all
        // tracks.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);

        // Changes only what the feed server answers; the screen sees the third episode after the
        // refresh below fetches the feed again.
        host.addEpisode("Episode three", "three.wav");
        assertTrue(options(screen).performIdentifierAction(R.id.refresh, 0));
        // While the refresh runs, the refresh item carries an action view; it is removed when the
        // refresh ends.
        assertTrue(options(screen).findItem(R.id.refresh).getActionView() != null);
        // Waits both for the third row and for the action view to clear, so the assertions run
        // after the refresh has fully finished.
        host.runUntil(() -> rows(screen).size() == 3 && options(screen).findItem(R.id.refresh).getActionView() == null);
        assertEquals("Episode three | ", rows(screen).get(2));
        // The refreshed feed grows the player's playlist to 3 items, yet the current item stays
        // Episode two.
        assertEquals(3, player.getPlaylist().size());
        assertEquals(HOST + "two.wav", player.getCurrentItem().uri);
    }

    @Test
    public void aRowOpensItsEpisodeWhichDownloadsAndPlaysIt() {
        // Taps row 1 and waits until the episode screen's toolbar menu is inflated.
        Podcast_1608104154_fcb1f494d0_Episode screen = host.openEpisode(openPodcast(), 1,
                Podcast_1608104154_fcb1f494d0_Episode.class);
        View view = screen.getWindow().getDecorView();
        Menu options = options(screen);
        assertEquals("Episode two", text(view, R.id.title_text));
        // Track 1 of the two-item list is shown one-based, as "2 of 2".
        assertEquals("2 of 2", text(view, R.id.track_text));

        // Before a download the menu offers Download and hides Delete; after the download the two
        // swap, as the last assertions check.
        assertTrue(options.findItem(R.id.download).isVisible());
        assertFalse(options.findItem(R.id.delete).isVisible());
        assertTrue(options.performIdentifierAction(R.id.download, 0));
        // The status text reaches Downloaded only after the cache service has fetched the file
        // from the feed server.
        host.runUntil(() -> "Downloaded".equals(text(view, R.id.status_text)));
        AudioService player = host.service(AudioService.class);
        screen.findViewById(R.id.play).performClick();
        host.runUntil(() -> player.isPlaying() && "Playing".equals(text(view, R.id.status_text)));
        // Play on this screen starts the episode it shows, so the player's index matches the
        // tapped row.
        assertEquals(1, player.trackIndex);
        assertTrue(player.isLocalPlayback()); // the downloaded file, not the stream
        screen.findViewById(R.id.pause).performClick();
        host.runUntil(() -> "Paused".equals(text(view, R.id.status_text)));
        // A second Play after Pause resumes playback, and the status returns to Playing.
        screen.findViewById(R.id.play).performClick();
        host.runUntil(() -> player.isPlaying() && "Playing".equals(text(view, R.id.status_text)));
        screen.onPrepareOptionsMenu(options); // as before the menu shows
        assertFalse(options.findItem(R.id.download).isVisible());
        assertTrue(options.findItem(R.id.delete).isVisible());
    }
}
