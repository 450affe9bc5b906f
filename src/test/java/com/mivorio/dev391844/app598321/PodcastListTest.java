/*
 * For each podcast screen, setUp serves its feed and a 4000-byte second episode from the local
 * server and runs AsyncTasks inline. It also gives every media source a 60-second length, binds
 * the audio and cache services, launches the screen and calls runStarted. Each test then acts
 * through row clicks and context menus, calling runStarted after every menu action. await polls
 * until the cache state catches up. The first episode is served only in the second test, where it
 * trickles in slowly.
 */
package com.mivorio.dev391844.app598321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The podcast list screens, each opened with its feed (http://127.0.0.1:8765/<screen>/feed.xml)
 * served here: the feed's episodes are listed, a tap opens the screen's episode screen, the context
 * menu's Stream plays an episode in AudioService and its Download puts one into the cache; while a
 * download runs the menu offers to cancel it, and after Delete it offers Download again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastListTest {
    private static final String P = "com.mivorio.dev391844.app598321.";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Podcast21650", Podcast21650.class},
                {"Podcast21651", Podcast21651.class},
                {"Podcast21652", Podcast21652.class},
                {"Podcast21653", Podcast21653.class},
                {"Podcast21654", Podcast21654.class},
                {"Podcast27485", Podcast27485.class}});
    }

    private final String name;
    private final Class<? extends Activity> screen;
    private final String base;
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestServices services = new TestServices();
    private LocalHttpServer server;
    private Activity activity;
    private AudioService player;
    private AudioCacheService cache;

    public PodcastListTest(String name, Class<? extends Activity> screen) {
        this.name = name;
        this.screen = screen;
        // For Podcast21650 this is BASE plus /podcast21650. setUp serves under the same
        // lower-cased path, and the feed's episode URLs are built from it.
        this.base = LocalHttpServer.BASE + "/" + name.toLowerCase();
    }

    @Before
    public void setUp() throws Exception {
        String path = "/" + name.toLowerCase();
        server = new LocalHttpServer()
                .serve(path + "/feed.xml", "application/rss+xml", LocalHttpServer.feed(base + "/e1.mp3", base + "/e2.mp3"))
                .serve(path + "/e2.mp3", "audio/mpeg", new byte[4000]);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks then run on the calling thread as soon as they are executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // MediaInfo(60000, 0) gives every source a 60 000 ms duration and no preparation delay, so
        // playback needs no real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        player = services.bind(AudioService.class, "audio.action.START");
        cache = services.bind(AudioCacheService.class, "AudioCache.action.START");
        activity = Robolectric.buildActivity(screen).setup().get();
        services.runStarted();
    }

    @After
    public void tearDown() {
        // Closing frees the fixed port, which the next run's constructor would otherwise wait for.
        server.close();
    }

    @Test
    public void listsOpensPlaysAndDownloadsTheFeedsEpisodes() throws Exception {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Second episode", rowText(1, R.id.row_title));

        recycler.getChildAt(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(P + name + "_Episode", opened.getComponent().getClassName());
        // The clicked row's position travels as TRACK_INDEX.
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));

        selectContextItem(0, R.string.audio_context_menu_stream);
        // Streaming e1.mp3 works without it being served, because the media player shadow answers
        // for every source.
        assertEquals(base + "/e1.mp3", player.getCurrentItem().url);
        assertTrue(player.isPlaying());

        selectContextItem(1, R.string.audio_context_menu_download);
        await(() -> cache.isAvailable(base + "/e2.mp3"));
        // After the download, the row's status shows the DOWNLOADED label.
        assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(app), rowText(1, R.id.row_status));
    }

    @Test
    public void rowMenuCancelsARunningDownloadAndOffersDownloadAgainAfterDelete() throws Exception {
        // 1 << 20 bytes at 1 KiB per 20 ms take about 20 s, longer than await's limit of about 5
        // s, so the download is still running when it is cancelled.
        server.serveSlowly("/" + name.toLowerCase() + "/e1.mp3", "audio/mpeg", 1 << 20);
        selectContextItem(0, R.string.audio_context_menu_download);
        await(() -> cache.getItemState(base + "/e1.mp3") == CacheItem.CacheState.DOWNLOADING);
        selectContextItem(0, R.string.audio_context_menu_cancel_download);
        await(() -> cache.getItemState(base + "/e1.mp3") == CacheItem.CacheState.CANCELLED);
        // After cancelling, the menu offers Download again.
        assertNotNull(contextItem(0, R.string.audio_context_menu_download));

        selectContextItem(1, R.string.audio_context_menu_download);
        await(() -> cache.isAvailable(base + "/e2.mp3"));
        // Once the episode is cached, Download is gone from the menu.
        assertNull(contextItem(1, R.string.audio_context_menu_download));
        selectContextItem(1, R.string.audio_context_menu_delete);
        await(() -> !cache.isAvailable(base + "/e2.mp3"));
        assertNull(contextItem(1, R.string.audio_context_menu_delete));
        assertNotNull(contextItem(1, R.string.audio_context_menu_download));
    }

    /** Selects the item with that title in the row's context menu. */
    private void selectContextItem(int row, int title) throws Exception {
        MenuItem item = contextItem(row, title);
        assertNotNull("no context menu item " + app.getString(title), item);
        activity.onContextItemSelected(item);
        services.runStarted();
    }

    /** Builds the row's context menu as a long press would; answers its item with that title, or null. */
    private MenuItem contextItem(int row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Titles are compared as text, so the first item with a matching title is returned.
            if (app.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void await(BooleanSupplier done) throws Exception {
        // Polls up to 500 times at 10 ms, about 5 s plus service work, calling runStarted between
        // checks. The assert then fails if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            services.runStarted();
        }
        assertTrue(done.getAsBoolean());
        TestServices.idle();
    }

    private String rowText(int row, int id) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        return ((TextView) recycler.getChildAt(row).findViewById(id)).getText().toString();
    }
}
