package com.mivorio.dev391844.app598321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Each episode screen, opened on the second episode of a feed served on this machine after its
 * playlist manager holds the playlist: the details show, play starts AudioService on the episode,
 * download fetches it with the progress bar moving, delete removes it. A screen joins as one more
 * parameter: its class and its manager's playlist setter.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeScreenTest {
    private static final String P = "com.mivorio.dev391844.app598321.";
    private static final String EPISODE = LocalHttpServer.BASE + "/two.mp3";
    private static final String FEED = "<?xml version=\"1.0\"?><rss><channel><title>Show</title>"
            + "<item><title>One</title><description>First</description>"
            + "<enclosure url=\"" + LocalHttpServer.BASE + "/one.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><description>Second episode</description>"
            + "<pubDate>Mon, 02 Jan 2017 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"" + EPISODE + "\" type=\"audio/mpeg\"/></item></channel></rss>";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Podcast21649_Episode.class, (Consumer<Playlist>) Podcast21649_PlaylistManager::setCurrentPlaylist},
                {Podcast21650_Episode.class, (Consumer<Playlist>) Podcast21650_PlaylistManager::setCurrentPlaylist},
                {Podcast21651_Episode.class, (Consumer<Playlist>) Podcast21651_PlaylistManager::setCurrentPlaylist},
                {Podcast21652_Episode.class, (Consumer<Playlist>) Podcast21652_PlaylistManager::setSharedPlaylist},
                {Podcast21653_Episode.class, (Consumer<Playlist>) Podcast21653_PlaylistManager::setCurrentPlaylist},
                {Podcast21654_Episode.class, (Consumer<Playlist>) Podcast21654_PlaylistManager::setLoadedPlaylist},
                {Podcast27485_Episode.class, (Consumer<Playlist>) Podcast27485_PlaylistManager::setCurrentPlaylist},
        });
    }

    private final Class<? extends Activity> screen;
    private final Consumer<Playlist> setManagerPlaylist;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();

    public EpisodeScreenTest(Class<? extends Activity> screen, Consumer<Playlist> setManagerPlaylist) {
        this.screen = screen;
        this.setManagerPlaylist = setManagerPlaylist;
    }

    /** Creates the service the screen binds to, as the system would on its first bind. */
    private <T extends Service> T bindable(Class<T> cls, String startAction) {
        T service = Robolectric.buildService(cls).create().get();
        services.put(cls.getName(), service);
        Intent bind = new Intent(P + startAction, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, cls), service.onBind(bind));
        return service;
    }

    /** Runs the services the app has started (one instance per class), then the main looper. */
    private void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            pump();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsPlaysDownloadsAndDeletesAnEpisode() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), new ShadowMediaPlayer.MediaInfo(60000, 0));
        try (LocalHttpServer server = new LocalHttpServer().serve("/feed.xml", "application/rss+xml", FEED)
                .serve("/two.mp3", "audio/mpeg", new byte[64 << 10])) {
            setManagerPlaylist.accept(new Playlist.PlaylistBuilder("feed", "feed").addTracks(
                    new String[] {LocalHttpServer.BASE + "/feed.xml"}, new String[] {"Show"},
                    new String[] {""}, new String[] {"FEED"}).build());
            AudioService audio = bindable(AudioService.class, "audio.action.START");
            AudioCacheService cache = bindable(AudioCacheService.class, "AudioCache.action.START");
            Activity activity = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("TRACK_INDEX", 1))
                    .setup().get();
            pump();
            assertEquals("Two", text(activity, R.id.title_text));
            assertEquals("2 of 2", text(activity, R.id.track_text));
            assertEquals("Second episode", text(activity, R.id.description_text));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.date_text).getVisibility());

            activity.findViewById(R.id.play).performClick();
            pump();
            assertTrue(audio.isPlaying());
            assertEquals(EPISODE, audio.getCurrentItem().url);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(CacheItem.CacheState.PLAYING.getLabel(app), text(activity, R.id.status_text));

            // The progress bar is read after the screen has handled each PROGRESS broadcast.
            final ProgressBar bar = (ProgressBar) activity.findViewById(R.id.download_progress);
            final List<int[]> seen = new ArrayList<>();
            IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    seen.add(new int[] {bar.getProgress(), bar.getMax(), bar.getVisibility()});
                }
            }, filter);
            // The downloader reports progress every 500 ms of the clock, which stands still here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.download));
            await(() -> cache.isAvailable(EPISODE));
            pump();
            File file = new File(cache.getFilePath(EPISODE));
            assertEquals(64 << 10, file.length());
            int[] first = seen.get(0);
            int[] last = seen.get(seen.size() - 1);
            assertTrue(first[0] > 0 && first[0] < first[1] && first[2] == View.VISIBLE);
            assertTrue(last[0] == last[1] && bar.getVisibility() == View.GONE);
            assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(app), text(activity, R.id.status_text));

            activity.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
            await(() -> !cache.isAvailable(EPISODE));
            pump();
            assertFalse(file.exists());
            assertEquals(app.getString(R.string.status_deleted), text(activity, R.id.status_text));
        }
    }
}
