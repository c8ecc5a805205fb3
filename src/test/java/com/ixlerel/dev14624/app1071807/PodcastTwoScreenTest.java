package com.ixlerel.dev14624.app1071807;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The podcast screen fcb1f494d0 as the main screen opens it and its episode screen, with the feed and its episodes
 * served by the test's own server and the app's services run as the system runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastTwoScreenTest {

    private static final String PFX = "com.ixlerel.dev14624.app1071807.";
    private static final String HOST = "http://localhost:8765/podcast-two/";

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private CacheTestHost host;
    private FeedServer feeds;
    private String feed;

    private static String episode(String title, String file) {
        return "<item><title>" + title + "</title><description>About " + title + "</description>"
                + "<pubDate>Mon, 07 Dec 2026 10:00:00 +0000</pubDate><duration>1:00</duration>"
                + "<enclosure url=\"" + HOST + file + "\" type=\"audio/wav\"/></item>";
    }

    @Before
    public void setUp() throws Exception {
        for (String cacheFile : new String[] {"audio_cache.dat", "Podcast_1608104154_fcb1f494d0_cache.dat"}) {
            AudioCacheService.putCacheMap(cacheFile, null);
        }
        feed = "<rss version=\"2.0\"><channel><title>Podcast Two</title>" + episode("Episode one", "one.wav")
                + episode("Episode two", "two.wav") + "</channel></rss>";
        feeds = new FeedServer().hostAllUrls();
        feeds.answer = path -> path.endsWith("/feed.xml") ? feed : path.endsWith(".wav") ? "RIFF" + path : null;
        host = new CacheTestHost();
        host.bindable(AudioCacheService.class, AudioCacheService.AUDIO_CACHE_ACTION_START);
        host.bindable(AudioService.class, PFX + "audio.action.START"); // the player binds the cache
        for (String file : new String[] {"one.wav", "two.wav"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + file),
                    new ShadowMediaPlayer.MediaInfo(60_000, 0));
        }
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        host.close();
        feeds.close();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private Podcast_1608104154_fcb1f494d0 openPodcast() {
        MainActivity main = open(MainActivity.class, null);
        ((RecyclerView) main.findViewById(R.id.recycler)).getChildAt(1).performClick();
        Podcast_1608104154_fcb1f494d0 screen = open(Podcast_1608104154_fcb1f494d0.class,
                shadowOf(main).getNextStartedActivity());
        runUntil(() -> rows(screen).size() == 2);
        return screen;
    }

    /** Runs the services the screens start, and lets time pass on the main thread, until the condition holds. */
    private void runUntil(BooleanSupplier condition) {
        host.await(() -> {
            host.runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return condition.getAsBoolean();
        });
    }

    private static RecyclerView recycler(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    /** Each row's title and status. */
    private static List<String> rows(Activity screen) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler(screen).getChildCount(); i++) {
            rows.add(text(recycler(screen).getChildAt(i), R.id.title_text) + " | "
                    + text(recycler(screen).getChildAt(i), R.id.status_text));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Menu options(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** The entries of the context menu of a long-pressed view; the entry of the choice is chosen. */
    private static List<String> contextMenu(View view, String choice) {
        assertTrue(view.performLongClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            entries.add(list.getAdapter().getItem(i).toString());
        }
        shadowOf(dialog).clickOnItem(entries.indexOf(choice));
        return entries;
    }

    @Test
    public void listsTheFeedsEpisodesAndARowsMenuDownloadsAndPlaysOne() {
        Podcast_1608104154_fcb1f494d0 screen = openPodcast();
        assertEquals("Podcast Two", screen.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Episode one | ", "Episode two | "), rows(screen));

        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"),
                contextMenu(recycler(screen).getChildAt(1), "Download and play"));
        AudioService player = host.service(AudioService.class);
        runUntil(player::isPlaying);
        assertEquals(HOST + "two.wav", player.getCurrentItem().uri);
        assertTrue(host.service(AudioCacheService.class).isCachedFile(HOST + "two.wav"));
        assertEquals("Episode two | Playing", rows(screen).get(1));
    }

    @Test
    public void theControlsPlayTheListWhileRefreshBringsTheFeedsNewEpisode() {
        Podcast_1608104154_fcb1f494d0 screen = openPodcast();
        AudioService player = host.service(AudioService.class);
        screen.findViewById(R.id.play).performClick();
        runUntil(player::isPlaying);
        screen.findViewById(R.id.next).performClick();
        runUntil(() -> player.isPlaying() && player.trackIndex == 1);

        feed = feed.replace("</channel>", episode("Episode three", "three.wav") + "</channel>");
        assertTrue(options(screen).performIdentifierAction(R.id.refresh, 0));
        assertTrue(options(screen).findItem(R.id.refresh).getActionView() != null);
        runUntil(() -> rows(screen).size() == 3 && options(screen).findItem(R.id.refresh).getActionView() == null);
        assertEquals("Episode three | ", rows(screen).get(2));
        assertEquals(3, player.getPlaylist().size());
        assertEquals(HOST + "two.wav", player.getCurrentItem().uri);
    }

    @Test
    public void aRowOpensItsEpisodeWhichPlaysAndDownloadsIt() {
        Podcast_1608104154_fcb1f494d0 podcast = openPodcast();
        recycler(podcast).getChildAt(1).performClick();
        Podcast_1608104154_fcb1f494d0_Episode screen = open(Podcast_1608104154_fcb1f494d0_Episode.class,
                shadowOf(podcast).getNextStartedActivity());
        View view = screen.getWindow().getDecorView();
        Menu options = options(screen);
        runUntil(() -> options.size() > 0);
        assertEquals("Episode two", text(view, R.id.title_text));
        assertEquals("2 of 2", text(view, R.id.track_text));

        AudioService player = host.service(AudioService.class);
        screen.findViewById(R.id.play).performClick();
        runUntil(() -> player.isPlaying() && "Playing".equals(text(view, R.id.status_text)));
        assertEquals(1, player.trackIndex);

        assertTrue(options.findItem(R.id.download).isVisible());
        assertFalse(options.findItem(R.id.delete).isVisible());
        assertTrue(options.performIdentifierAction(R.id.download, 0));
        runUntil(() -> "Downloaded".equals(text(view, R.id.status_text)));
        screen.onPrepareOptionsMenu(options); // as before the menu shows
        assertFalse(options.findItem(R.id.download).isVisible());
        assertTrue(options.findItem(R.id.delete).isVisible());
    }
}
