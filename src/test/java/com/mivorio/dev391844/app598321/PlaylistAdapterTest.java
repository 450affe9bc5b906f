/*
 * Binds small playlists of remote items to two row layouts and inspects the rows. The audio rows
 * go through ItemListener, and the podcast rows go through PlaylistAdapter, which gets a cache
 * controller later in the test. The test instance serves as both listener interfaces and records
 * clicked positions in clicks. show lays each list out by hand at a fixed size, so the rows exist
 * before they are read.
 */
package com.mivorio.dev391844.app598321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * JUnit makes a new instance for each test, so this list starts empty in each one.
     */
    private final List<Integer> clicks = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Override
    public void onEpisodeClick(int position) {
        clicks.add(position);
    }

    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
    }

    private static AudioItem item(String url, String title, String date, int duration) {
        AudioItem item = new AudioItem(url, title, null, AudioItem.TrackType.REMOTE);
        item.date = date;
        item.duration = duration;
        return item;
    }

    private RecyclerView show(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // RecyclerView creates its rows only during layout, so this explicit measure and layout
        // pass is what binds them; 800 px of height holds every row used here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void audioRowsShowTitlesMarkTheCurrentTrackAndRouteClicks() {
        Playlist playlist = new Playlist("p", null, Arrays.asList(
                item("a.mp3", "First", null, 0), item("b.mp3", "Second", null, 0)));
        // Index 1 is current, so the second row is expected to mark its icon activated and the
        // first row not.
        playlist.setCurrentIndex(1);
        RecyclerView list = show(new ItemListener(activity, this, this, playlist, R.layout.audio_list_row_audio138939));
        assertEquals(2, list.getChildCount());
        assertEquals("Second", text(list.getChildAt(1), R.id.row_title));
        assertFalse(list.getChildAt(0).isActivated());
        assertTrue(list.getChildAt(1).findViewById(R.id.row_icon).isActivated());
        list.getChildAt(1).performClick();
        // Clicking the second row should report position 1, exactly once.
        assertEquals(Arrays.asList(1), clicks);
    }

    @Test
    public void podcastRowsShowDateAndCacheStateOrDuration() {
        Playlist playlist = new Playlist("p", null, Arrays.asList(
                item("http://127.0.0.1:8765/e1.mp3", "Episode", "Tue, 02 Jan 2024 10:00:00 GMT", 95)));
        PlaylistAdapter adapter = new PlaylistAdapter(activity, this, this, playlist, null,
                R.layout.podcast_list_row_podcast21654);
        RecyclerView list = show(adapter);
        View row = list.getChildAt(0);
        assertEquals("Episode", text(row, R.id.row_title));
        assertTrue(text(row, R.id.row_date), text(row, R.id.row_date).contains("2024"));
        assertEquals("1:35", text(row, R.id.row_status));
        adapter.setCacheController(new CacheController() {
            @Override
            public CacheItem.CacheState getItemState(String fromUri) {
                // Only this episode's URL reports DOWNLOADING, and every URI gets a progress of
                // -1.
                return fromUri.endsWith("e1.mp3") ? CacheItem.CacheState.DOWNLOADING : CacheItem.CacheState.NONE;
            }

            @Override
            public int getProgress(String fromUri) {
                return -1;
            }
        });
        // A fresh measure and layout lets the list rebind before the status is read again.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(activity.getString(R.string.status_downloading), text(list.getChildAt(0), R.id.row_status));
    }
}
