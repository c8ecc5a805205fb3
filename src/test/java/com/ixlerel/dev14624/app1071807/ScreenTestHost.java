/*
 * Extends CacheTestHost with the screens' side of a test. One constructor only binds the services.
 * The other, for a podcast screen, also empties the cache files, builds a two-episode RSS feed,
 * starts a FeedServer and gives the player a fixed media length. Every screen opened through open
 * is recorded, so close can pause, stop and destroy them before the superclass closes and the feed
 * server stops. runUntil is the loop all waits go through: each poll runs the started services and
 * advances the main looper by 10 ms, then tests the condition. Static helpers read a screen's
 * RecyclerView rows, their texts, the toolbar menu and a long-press dialog.
 */
package com.ixlerel.dev14624.app1071807;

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

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the screen tests run on: the services of CacheTestHost, with the cache and the player bindable, the screens
 * opened (closed by close(), so that their receivers hear no later test) and, for a podcast screen, its feed.
 */
class ScreenTestHost extends CacheTestHost {

    /** For a podcast screen, the host of its feed, its episodes' files and every other URL; else null. */
    final FeedServer feeds;
    /**
     * Volatile so that the feed server's answer, if it runs on another thread, reads the feed as
     * addEpisode last replaced it.
     */
    private volatile String feed;
    /**
     * Prefix of every enclosure URL that episode builds; null when no feed is served.
     */
    private final String feedHost;
    /**
     * Every controller built by open, kept so close can take each screen through pause, stop and
     * destroy in the order opened.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /**
     * Without a podcast screen there is no feed server, so the services are only made bindable.
     */
    ScreenTestHost() throws IOException {
        feeds = null;
        feedHost = null;
        bindServices();
    }

    /**
     * For the podcast screen: its feed, of two episodes at feedHost, with their files and their media for the
     * player; the screen's cache starts empty.
     */
    ScreenTestHost(Class<? extends Activity> podcast, String feedHost, String title) throws IOException {
        // Puts a null map for the shared cache file and for the screen's own, for example
        // "Podcast_1608104154_fcb1f494d0_cache.dat", so no download is remembered from an earlier
        // test.
        for (String cacheFile : new String[] {"audio_cache.dat", podcast.getSimpleName() + "_cache.dat"}) {
            AudioCacheService.putCacheMap(cacheFile, null);
        }
        this.feedHost = feedHost;
        // The channel title is what the podcast screen shows as its title; the two items give it
        // its two rows.
        feed = "<rss version=\"2.0\"><channel><title>" + title + "</title>" + episode("Episode one", "one.wav")
                + episode("Episode two", "two.wav") + "</channel></rss>";
        feeds = new FeedServer().hostAllUrls();
        // A path ending in /feed.xml gets the current feed text; a path ending in .wav gets "RIFF"
        // followed by that path, so each episode's file has its own content.
        feeds.answer = path -> path.endsWith("/feed.xml") ? feed : path.endsWith(".wav") ? "RIFF" + path : null;
        // Bound only after the feed server is up.
        bindServices();
        // the player's media: the feed's episodes, streamed or as the files the cache downloads
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    /**
     * Both services must be bindable, because the player binds the cache service as well as being
     * bound by the screens.
     */
    private void bindServices() {
        bindable(AudioCacheService.class, AudioCacheService.AUDIO_CACHE_ACTION_START);
        bindable(AudioService.class, PFX + "audio.action.START"); // the player binds the cache
    }

    private String episode(String title, String file) {
        // One item: title, a description built from the title, a publication date, a one-minute
        // duration and an enclosure at feedHost plus the file name.
        return "<item><title>" + title + "</title><description>About " + title + "</description>"
                + "<pubDate>Mon, 07 Dec 2026 10:00:00 +0000</pubDate><duration>1:00</duration>"
                + "<enclosure url=\"" + feedHost + file + "\" type=\"audio/wav\"/></item>";
    }

    /** Adds an episode at the end of the feed. */
    void addEpisode(String title, String file) {
        // The feed holds a single "</channel>", so the new item is inserted once, after every
        // existing item.
        feed = feed.replace("</channel>", episode(title, file) + "</channel>");
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the screen to resumed and visible; recording the controller lets close end
        // it later.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Opens the screen that the screen from has started last. */
    <T extends Activity> T openStarted(Activity from, Class<T> type) {
        // Pops the next intent that the screen started and opens that intent's screen.
        return open(type, shadowOf(from).getNextStartedActivity());
    }

    /** Opens the main screen, taps its row, and opens the screen that starts, once it lists rowCount rows. */
    <T extends Activity> T openFromMain(int row, Class<T> type, int rowCount) {
        MainActivity main = open(MainActivity.class, null);
        // The row is a RecyclerView child, so only rows already laid out can be tapped.
        row(main, row).performClick();
        T screen = openStarted(main, type);
        // Returns only once the recycler holds exactly rowCount children, so callers can index
        // rows at once.
        runUntil(() -> recycler(screen).getChildCount() == rowCount);
        return screen;
    }

    /** Taps the podcast screen's row, and opens the episode screen that starts, once its options are there. */
    <T extends Activity> T openEpisode(Activity podcast, int row, Class<T> type) {
        row(podcast, row).performClick();
        T screen = openStarted(podcast, type);
        // The options are inflated after setup, so waiting for a non-empty menu lets callers find
        // items by id.
        runUntil(() -> options(screen).size() > 0);
        return screen;
    }

    /** Runs the services the screens start, and lets time pass on the main thread, until the condition holds. */
    void runUntil(BooleanSupplier condition) {
        // Each poll first lets the started services do their work, then lets the main thread
        // handle what they posted, and only then checks the condition.
        await(() -> {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return condition.getAsBoolean();
        });
    }

    @Override
    void close() {
        for (ActivityController<? extends Activity> screen : screens) {
            // Taking screens down before the services close unregisters their receivers, so a
            // later test's broadcasts reach none of them.
            screen.pause().stop().destroy();
        }
        super.close();
        if (feeds != null) {
            feeds.close();
        }
    }

    static RecyclerView recycler(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    static View row(Activity screen, int index) {
        // getChildAt counts attached children, so the index is among the laid-out rows, not an
        // adapter position.
        return recycler(screen).getChildAt(index);
    }

    /** Each row's title and status. */
    static List<String> rows(Activity screen) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler(screen).getChildCount(); i++) {
            // For example "Episode two | Playing": both ids must exist in every row, or
            // findViewById returns null.
            rows.add(text(row(screen, i), R.id.title_text) + " | " + text(row(screen, i), R.id.status_text));
        }
        return rows;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static Menu options(Activity screen) {
        // The options live on the screen's Toolbar, so its menu is read rather than the activity's
        // options menu.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** The entries of the context menu of a long-pressed view; the entry of the choice is chosen. */
    static List<String> contextMenu(View view, String choice) {
        // The long press must be handled, or the test fails here before any dialog is read.
        assertTrue(view.performLongClick());
        // The context menu is read as the most recently shown AlertDialog, so the long press must
        // have just opened one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            entries.add(list.getAdapter().getItem(i).toString());
        }
        // The entries are collected before the click, so the returned list is the menu as it was
        // shown.
        shadowOf(dialog).clickOnItem(entries.indexOf(choice));
        return entries;
    }
}
