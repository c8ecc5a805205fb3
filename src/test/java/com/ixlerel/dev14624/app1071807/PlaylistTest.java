package com.ixlerel.dev14624.app1071807;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules the playlist managers and screens rest on: feed reading, the cursor, the parcel, feed dates. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String FEED = "<?xml version=\"1.0\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Test cast</title><link>http://localhost/cast</link><description>About it</description>"
            + "<itunes:author>Ann</itunes:author><image><url>http://localhost/cover.png</url><title>Cover</title></image>"
            + "<item><title>Notes only</title><description>No audio</description></item>"
            + "<item><title>Picture</title><enclosure url=\"http://localhost/p.jpg\" type=\"image/jpeg\"/></item>"
            + "<item><title>No url</title><enclosure type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode &amp; more</title><description><![CDATA[<p>Hi</p>]]></description>"
            + "<pubDate>Wed, 16 Dec 2020 08:00:00 GMT</pubDate><itunes:author>Bob</itunes:author>"
            + "<itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"http://localhost/e.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private static Playlist.PlaylistBuilder builder() {
        return new Playlist.PlaylistBuilder("id", "Folder/list");
    }

    @Test
    public void aFeedGivesItsEpisodesWithAudioAndTheListItsDetails() throws Exception {
        try (FeedServer host = new FeedServer()) {
            host.answer = path -> path.equals("/feed.xml") ? FEED : path.equals("/broken.xml") ? "<rss><channel><item></channel></rss>" : null;
            Playlist list = builder().addTracks(new String[]{"intro.wav", host.url("/feed.xml")},
                    new String[]{"Intro", "Feed"}, new String[]{"First", "Episodes"}, new String[]{"asset", "feed"})
                    .build();

            assertEquals(2, list.size());
            assertEquals("Intro", list.getItem(0).title);
            assertTrue(list.getItem(0).isAsset());
            AudioItem episode = list.getItem(1);
            assertEquals("Episode & more", episode.title);
            assertEquals("<p>Hi</p>", episode.description);
            assertEquals("Wed, 16 Dec 2020 08:00:00 GMT", episode.date);
            assertEquals("Bob", episode.artist);
            assertEquals(3723, episode.duration);
            assertEquals("http://localhost/e.mp3", episode.uri);
            assertTrue(episode.isRemote() && !episode.trackType.isLiveStream());
            assertEquals("Test cast", list.title);
            assertEquals("About it", list.description);
            assertEquals("http://localhost/cover.png", list.imageUrl);
            assertEquals("Ann", list.author);
            assertEquals("http://localhost/cast", list.link);

            assertNull(builder().addTracks(new String[]{host.url("/broken.xml")}, new String[]{""}, new String[]{""},
                    new String[]{"feed"}).build());
        }
    }

    private static Playlist threeTracks(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = builder();
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        return builder.addTracks(new String[]{"a", "b", "c"}, new String[3], new String[3],
                new String[]{"asset", "asset", "asset"}).build();
    }

    /** The indexes next() visits from no current track, until it stops or has made count moves. */
    private static List<Integer> nexts(Playlist list, int count) {
        List<Integer> visited = new ArrayList<>();
        while (visited.size() < count && list.next(Playlist.AdvanceReason.MANUAL)) {
            visited.add(list.getCurrentIndex());
        }
        return visited;
    }

    @Test
    public void theCursorStopsOrWrapsAtTheEndsAndShufflePlaysEachTrackOnce() {
        Playlist off = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertEquals(-1, off.getCurrentIndex());
        assertEquals(List.of(0, 1, 2), nexts(off, 5));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.previous());
        assertTrue(off.previous());
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        // a manual next moves on under either repeat mode (the end of a track keeps ONE_TRACK on it: AudioServiceTest)
        Playlist repeating = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(List.of(0, 1, 2, 0), nexts(repeating, 4));
        assertTrue(repeating.previous());
        assertEquals(2, repeating.getCurrentIndex());

        Playlist shuffled = threeTracks(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        List<Integer> order = nexts(shuffled, 5);
        assertEquals(3, order.size());
        assertTrue(order.containsAll(List.of(0, 1, 2)));
        assertTrue(shuffled.previous());
        assertEquals(order.get(1), (Integer) shuffled.getCurrentIndex());

        Playlist shuffledAll = threeTracks(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        order = nexts(shuffledAll, 4);
        assertEquals(order.get(0), order.get(3));
    }

    @Test
    public void anItemComesBackWholeFromAParcel() {
        AudioItem item = new AudioItem("Title", "Text", "http://localhost/e.mp3", AudioItem.TrackType.LIVE_STREAM);
        item.artist = "Artist";
        item.date = "2020";
        item.duration = 61;
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        assertTrue(copy.matches(item));
        assertEquals("Title", copy.title);
        assertEquals("Text", copy.description);
        assertEquals("Artist", copy.artist);
        assertNull(copy.album);
        assertEquals("2020", copy.date);
        assertEquals(61, copy.duration);
        assertTrue(copy.trackType.isLiveStream());
    }

    @Test
    public void feedDatesParseAndAnyOtherTextStillGivesADate() {
        assertEquals(1608105600000L, DateParser.parse("Wed, 16 Dec 2020 08:00:00 GMT").getTime());
        assertEquals(1608105600000L, DateParser.parse("Wed, 16 Dec 2020 09:00:00 +0100").getTime());
        assertEquals(1608105600000L, DateParser.parse("2020-12-16T08:00:00Z").getTime());
        assertEquals(1608105600000L, DateParser.parse("2020-12-16T10:00:00+02:00").getTime());
        assertNotNull(DateParser.parse("sometime"));
    }
}
