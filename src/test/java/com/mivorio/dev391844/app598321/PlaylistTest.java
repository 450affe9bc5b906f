/*
 * Exercises Playlist, its builder and its file store directly. The tests cover moving through
 * tracks under each repeat mode and under shuffle, and writing and re-reading a playlist file.
 * They also expand FEED tracks into the episodes of a feed fetched from the local server, cancel
 * an expansion blocked on a socket that never answers, and pass an AudioItem through a Parcel.
 * threeTracks supplies three ASSET tracks from which the first next lands on index 0.
 */
package com.mivorio.dev391844.app598321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The feed has three items. The middle one has no enclosure and is expected to be left out,
     * and the durations use both hours:minutes:seconds and bare seconds. The image also has a
     * title, yet the album must come from the channel's title.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>The Show</title><image><title>logo</title></image>"
            + "<item><title>First</title><description>One</description><pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate>"
            + "<itunes:author>Ann</itunes:author><itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"http://127.0.0.1:8765/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Second</title><itunes:duration>95</itunes:duration>"
            + "<enclosure url=\"http://127.0.0.1:8765/2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist threeTracks() {
        // The four arrays are parallel (files, titles, descriptions and types), with entry i of
        // each describing track i.
        return new Playlist.PlaylistBuilder("id", "folder").addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"ASSET", "ASSET", "ASSET"}).build();
    }

    @Test
    public void onlyAScreenWithAFeedIsExpandable() {
        assertTrue(Playlist.isExpandable(context, R.array.Podcast21650_track_types, R.array.Podcast21650_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio138939_track_types, R.array.Audio138939_track_files));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = threeTracks();
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // With the default repeat mode, next at the last track fails and leaves the index at 2.
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEachTrackOnceFromTheCurrentOne() {
        Playlist p = threeTracks();
        p.playOrder = Playlist.PlayOrder.SHUFFLE;
        // The current index is set before shuffle, so the shuffled order is expected to start at
        // track 1.
        p.setCurrentIndex(1);
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(p.getCurrentIndex());
        // Each next must land on an unseen track, until next returns false after all three have
        // been visited.
        while (p.next(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(seen.add(p.getCurrentIndex()));
        }
        assertEquals(3, seen.size());
        int last = p.getCurrentIndex();
        // previous then next must return to the same track, so the shuffled order holds in both
        // directions.
        p.previous();
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        // Wrapping restarts the shuffled order at its first track, the one that was current when
        // shuffled.
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void savedPlaylistOpensAndReadsBack() throws Exception {
        Playlist p = threeTracks();
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        // The saved timestamp must fall between this moment and the check after open.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStore(p).save(context, "test_playlist.json");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.open(context, "test_playlist.json");
        assertFalse(store.isFailed());
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
        Playlist read = store.readPlaylist(context);
        assertTrue(read.isSamePlaylist(p));
        assertEquals("folder", read.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(3, read.size());
        assertTrue(read.getCurrentItem().isSameItem(p.getItem(1)));
        assertTrue(read.getItem(2).isAsset());

        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes());
        }
        Playlist.PlaylistStore bad = new Playlist.PlaylistStore();
        // A file that is not JSON opens without throwing but reports isFailed, while a missing
        // file throws FileNotFoundException.
        bad.open(context, "bad.json");
        assertTrue(bad.isFailed());
        try {
            new Playlist.PlaylistStore().open(context, "missing.json");
            throw new AssertionError("a missing file must not open");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void feedExpandsIntoItsEpisodesInOrder() throws Exception {
        // try-with-resources frees the fixed port even when an assertion fails.
        try (LocalHttpServer server = new LocalHttpServer().serve("/feed.xml", "application/rss+xml", FEED)) {
            Playlist p = new Playlist.PlaylistBuilder("id", "folder").addTracks(
                    new String[] {"http://127.0.0.1:8765/live", LocalHttpServer.BASE + "/feed.xml"},
                    new String[] {"Live", "Feed"}, new String[] {"", ""}, new String[] {"STREAM", "FEED"}).build();
            assertEquals(3, p.size());
            assertTrue(p.getItem(0).isLiveStream());
            AudioItem first = p.getItem(1);
            assertEquals("http://127.0.0.1:8765/1.mp3", first.url);
            assertEquals("First", first.title);
            assertEquals("One", first.description);
            assertEquals("Ann", first.artist);
            assertEquals("The Show", first.album);
            assertEquals("Tue, 10 Jun 2003 04:00:00 GMT", first.date);
            // 1:02:03 is 1 × 3600 + 2 × 60 + 3 = 3723 seconds, while the bare 95 stays 95.
            assertEquals(3723, first.duration);
            assertTrue(first.isRemote() && !first.isLiveStream());
            assertEquals("Second", p.getItem(2).title);
            assertEquals(95, p.getItem(2).duration);

            // No context serves none.xml, so the server answers 404 and the builder is expected to
            // build null.
            assertNull(new Playlist.PlaylistBuilder("id", "folder").addTracks(new String[] {LocalHttpServer.BASE + "/none.xml"},
                    new String[] {""}, new String[] {""}, new String[] {"FEED"}).build());
        }
    }

    @Test(timeout = 20000)
    public void cancelStopsAnExpansionWaitingForItsFeed() throws Exception {
        // Port 0 picks a free port, and the socket never accepts. A connection can still be queued
        // in its backlog of 1, but no response ever comes, so the fetch waits.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "folder");
            // The helper waits until the builder reports running, then 300 ms more so the fetch is
            // blocked, before cancelling. The 20 s timeout fails the test if cancel never frees
            // addTracks.
            new Thread(() -> {
                while (!builder.isRunning()) {
                    Thread.yield();
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                builder.cancel();
            }).start();
            // Runs on the test thread and returns only after cancel.
            builder.addTracks(new String[] {"http://127.0.0.1:" + silent.getLocalPort() + "/feed.xml"},
                    new String[] {""}, new String[] {""}, new String[] {"FEED"});
            assertTrue(builder.isCancelled());
            assertNull(builder.build());
        }
    }

    @Test
    public void itemSurvivesAParcel() {
        AudioItem item = threeTracks().getItem(0);
        item.artist = "Ann";
        item.duration = 61;
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The position must be rewound to 0 before reading back what was written; the class loader
        // lets readParcelable find the item's CREATOR.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("Ann", copy.artist);
        assertEquals(61, copy.duration);
        assertTrue(copy.isAsset());
        assertFalse(AudioItem.areSame(AudioItem.empty(), copy));
    }
}
