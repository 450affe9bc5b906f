/*
 * Covers two background lookups. The stream metadata task fetches a status page from a local
 * server and parses its comma-separated body. The local tag task reads artist, album and year
 * through the media metadata retriever. Each task is run, waited on, and then the main looper is
 * idled so its callbacks have run before the collected results are checked.
 */
package com.mivorio.dev391844.app598321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * The stream URL has a path, yet the status page is served at /7.html, so the task must
     * request it from the server root.
     */
    private static final String STREAM = LocalHttpServer.BASE + "/stream";

    /**
     * One list gathers both callback kinds: parsed metadata objects, and "url code" strings for
     * errors.
     */
    private final List<Object> results = new ArrayList<>();
    private final MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
        @Override
        public void onMetadata(StreamMetadata metadata) {
            results.add(metadata);
        }

        @Override
        public void onError(String url, int code) {
            results.add(url + " " + code);
        }
    };

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // The timeout keeps a stalled network task from hanging the test; idling afterwards
        // delivers the post-execute callbacks.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Object> fetch() throws Exception {
        // Cleared on every fetch, so index 0 is this run's first callback.
        results.clear();
        MetadataFetchTask task = new MetadataFetchTask(listener);
        task.execute(STREAM);
        finish(task);
        return results;
    }

    @Test
    public void streamStatusPageIsReadFromTheServerRoot() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The body holds six numbers and then the title. The title keeps its own comma and has
            // its entity decoded, so &amp; becomes &.
            server.serve("/7.html", "text/html",
                    "<html><body>12,1,40,500,33,128,Band &amp; Co - Song, Part 2</body></html>");
            StreamMetadata m = (StreamMetadata) fetch().get(0);
            assertEquals(1, results.size());
            assertEquals(12, m.currentListeners);
            assertEquals(1, m.streamStatus);
            assertEquals(40, m.peakListeners);
            assertEquals(500, m.maxListeners);
            assertEquals(33, m.uniqueListeners);
            assertEquals(128, m.bitrate);
            assertEquals("Band & Co - Song, Part 2", m.getSongTitle());
        }
    }

    @Test
    public void unreadableOrMissingPagesReportMinusThreeOrMinusOneThenNull() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.serve("/7.html", "text/html", "<html><body>Not a status page</body></html>");
            assertEquals(STREAM + " -3", fetch().get(0));
            // After an error the listener also gets null metadata, so results holds two entries.
            assertNull(results.get(1));
        }
        // No server answers now.
        assertEquals(STREAM + " -1", fetch().get(0));
        assertNull(results.get(1));
    }

    @Test
    public void tagsAreReadFromAFileOrNullWhenItCannotBeRead() throws Exception {
        String path = "/sdcard/Music/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // The retriever is set to throw for this path, so the task meets a file it cannot read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/bad.mp3"),
                new IllegalArgumentException());
        final List<Metadata> tags = new ArrayList<>();
        TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(Metadata metadata) {
                tags.add(metadata);
            }
        };
        LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
        task.execute(path);
        finish(task);
        task = new LocalTrackInfoTask(callback);
        task.execute("/bad.mp3");
        finish(task);
        assertEquals("Artist", tags.get(0).artist);
        assertEquals("Album", tags.get(0).album);
        assertEquals("2001", tags.get(0).year);
        // A failed read reports null rather than an empty Metadata object.
        assertNull(tags.get(1));
    }
}
