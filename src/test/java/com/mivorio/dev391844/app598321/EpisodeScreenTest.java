/*
 * Runs each listed episode screen against a feed and an episode served on this machine, with
 * AudioCacheService and AudioService bound through TestServices. Work that lands in started
 * services is pushed along with services.runStarted. That happens once after an action, or
 * repeatedly inside await while downloads run on other threads. setUp gives each run a new server,
 * a cleared cache map and a new manager playlist, and the server is closed after every test.
 */
package com.mivorio.dev391844.app598321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Each episode screen, opened on the second episode of a feed served on this machine after its
 * playlist manager holds the playlist: the details show, play starts AudioService on the episode,
 * download fetches it with the progress bar moving, delete removes it; in "Download and play" mode
 * play downloads it and then plays it from the cache; another playlist playing in AudioService
 * neither moves the screen nor gives the downloaded episode its position. A screen joins as one more
 * parameter: its class and its manager's playlist setter.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeScreenTest {
    private static final String P = "com.mivorio.dev391844.app598321.";
    private static final String EPISODE = LocalHttpServer.BASE + "/two.mp3";

    /**
     * Each row pairs a screen class with the method that puts a playlist into its manager; the
     * class is the run's display name.
     */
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
    private final TestServices services = new TestServices();
    private LocalHttpServer server;
    private AudioService audio;
    private AudioCacheService cache;

    public EpisodeScreenTest(Class<? extends Activity> screen, Consumer<Playlist> setManagerPlaylist) {
        this.screen = screen;
        this.setManagerPlaylist = setManagerPlaylist;
    }

    private void await(BooleanSupplier done) throws Exception {
        // Up to 3000 rounds of 10 ms, about 30 seconds, running started services each round; the
        // final assertion fails the test on timeout.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            services.runStarted();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears the static cache map for the cache file, so no download state carries over from
        // an earlier run.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Every source gets a 60000 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The feed lists one.mp3 and two.mp3, but only two.mp3 is served, as 64 KiB of zero bytes.
        server = new LocalHttpServer().serve("/feed.xml", "application/rss+xml",
                LocalHttpServer.feed(LocalHttpServer.BASE + "/one.mp3", EPISODE))
                .serve("/two.mp3", "audio/mpeg", new byte[64 << 10]);
        // The manager's playlist is a single FEED track pointing at the served feed; the episodes
        // the screen shows come from it.
        setManagerPlaylist.accept(new Playlist.PlaylistBuilder("feed", "feed").addTracks(
                new String[] {LocalHttpServer.BASE + "/feed.xml"}, new String[] {"Show"},
                new String[] {""}, new String[] {"FEED"}).build());
        // The cache first, so that AudioService's own bind finds it.
        cache = services.bind(AudioCacheService.class, "AudioCache.action.START");
        audio = services.bind(AudioService.class, "audio.action.START");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Activity openSecondEpisode() throws Exception {
        // Track index 1 selects the feed's second episode, the one at /two.mp3.
        Activity activity = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("TRACK_INDEX", 1))
                .setup().get();
        // Runs the services the screen started while it was being set up.
        services.runStarted();
        return activity;
    }

    @Test
    public void showsPlaysDownloadsAndDeletesAnEpisode() throws Exception {
        Activity activity = openSecondEpisode();
        assertEquals("Second episode", text(activity, R.id.title_text));
        // Position text counts from 1, so index 1 of two episodes reads "2 of 2".
        assertEquals("2 of 2", text(activity, R.id.track_text));
        assertEquals("The second episode", text(activity, R.id.description_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.date_text).getVisibility());

        activity.findViewById(R.id.play).performClick();
        services.runStarted();
        assertTrue(audio.isPlaying());
        // With no play-mode preference set, play streams the episode.
        assertTrue(audio.isStreaming());
        assertEquals(EPISODE, audio.getCurrentItem().url);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(CacheItem.CacheState.PLAYING.getLabel(app), text(activity, R.id.status_text));

        // The progress bar is read after the screen has handled each PROGRESS broadcast.
        final ProgressBar bar = (ProgressBar) activity.findViewById(R.id.download_progress);
        // Each entry holds the bar's progress, max and visibility at one PROGRESS broadcast.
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
        // The download starts from the options-menu handler, called directly.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        // The screen shows the outcome once it has handled the cache's broadcasts.
        String downloaded = CacheItem.CacheState.DOWNLOADED.getLabel(app);
        await(() -> downloaded.equals(text(activity, R.id.status_text)) && bar.getVisibility() == View.GONE);
        assertTrue(cache.isAvailable(EPISODE));
        File file = new File(cache.getFilePath(EPISODE));
        // 64 << 10 is 65536 bytes, the size served for the episode.
        assertEquals(64 << 10, file.length());
        int[] first = seen.get(0);
        int[] last = seen.get(seen.size() - 1);
        // The first report must be part-way and shown, and the last must be full, with the bar
        // hidden once the download is done.
        assertTrue(first[0] > 0 && first[0] < first[1] && first[2] == View.VISIBLE);
        assertTrue(last[0] == last[1] && bar.getVisibility() == View.GONE);

        // Delete also runs through the options handler, and the status then shows the deleted
        // string.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        await(() -> app.getString(R.string.status_deleted).equals(text(activity, R.id.status_text)));
        assertFalse(cache.isAvailable(EPISODE));
        assertFalse(file.exists());
    }

    @Test
    public void anotherPlaylistsTrackNeitherMovesTheScreenNorSetsTheDownloadsResumePoint() throws Exception {
        Activity activity = openSecondEpisode();
        // A one-track playlist with a different id replaces the one the screen shows, playing
        // one.mp3 from 5000 ms.
        audio.setPlaylist(new Playlist.PlaylistBuilder("other", "other").addTracks(
                new String[] {LocalHttpServer.BASE + "/one.mp3"}, new String[] {"Other"},
                new String[] {""}, new String[] {"REMOTE"}).build());
        audio.play(new Intent().putExtra(P + "extra.TRACK_INDEX", 0).putExtra(P + "extra.SEEK_TO", 5000));
        services.runStarted();
        assertTrue(audio.isPlaying());
        // The screen keeps its episode even though AudioService now plays another playlist.
        assertEquals("Second episode", text(activity, R.id.title_text));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        await(() -> cache.isAvailable(EPISODE));
        // Runs the remaining main-looper work, so any late position update would have reached the
        // cache before the check.
        TestServices.idle();
        // -1 shows no resume point was stored; the other track's 5000 ms position must not be
        // given to this episode.
        assertEquals(-1, cache.getProgress(EPISODE));
    }

    @Test
    public void downloadAndPlayModeDownloadsTheEpisodeThenPlaysItFromTheCache() throws Exception {
        // commit writes synchronously, so the screen reads DOWNLOAD_AND_PLAY when it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD_AND_PLAY.name()).commit();
        Activity activity = openSecondEpisode();
        activity.findViewById(R.id.play).performClick();
        services.runStarted();
        // Play downloads first, so playback starts only after the download completes.
        await(() -> audio.isPlaying());
        assertTrue(cache.isAvailable(EPISODE));
        assertTrue(audio.isPlayingFromCache());
        assertEquals(EPISODE, audio.getCurrentItem().url);
    }
}
