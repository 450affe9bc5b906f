/*
 * Exercises AudioCacheService by calling onStartCommand with intents built from an action and one
 * extra. Each service it starts is then run by hand, because the test runner does not run started
 * services. Downloads read from a LocalHttpServer on another thread, so await polls the cache
 * while idling the main looper. The local broadcasts sent by the cache and the downloader are
 * recorded for later checks. Covers download then delete, cancel mid-download, a refused HTML
 * reply, and saving then reloading the cache file.
 */
package com.mivorio.dev391844.app598321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService's jobs, with the services it starts run as the system would run them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the services use.
     */
    private static final String P = "com.mivorio.dev391844.app598321.";
    private static final String URI = LocalHttpServer.BASE + "/episode.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService cache;
    private FileDownloader downloader;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "AudioCache.broadcast.CANCELLED");
        filter.addAction(P + "AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    /**
     * Both the action and the extra name get the prefix, so start("DOWNLOAD", "FROM_URI", URI)
     * sends ...AudioCache.action.DOWNLOAD with the URI under ...extra.FROM_URI.
     */
    private void start(String action, String extra, String value) {
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value), 0, 1);
    }

    /** Runs the next service the app started; loader and saver run their work at once. */
    private void runNextService() {
        // Throws on a null intent, so each call must follow something that started a service.
        Intent intent = shadowOf(app).getNextStartedService();
        String name = intent.getComponent().getClassName();
        if (name.equals(FileDownloader.class.getName())) {
            downloader.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheLoader.class.getName())) {
            Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
        } else {
            Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
        }
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 seconds, before the final assertion fails the
        // test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // Keeps scanning so the latest broadcast of the action wins; if none arrived, the
            // action name is the failure message.
            if (intent.getAction().equals(P + action)) {
                found = intent;
            }
        }
        assertNotNull(action, found);
        return found;
    }

    @Test
    public void downloadsAFileThenDeletesIt() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().serve("/episode.mp3", "audio/mpeg", new byte[20000])) {
            start("DOWNLOAD", "FROM_URI", URI);
            runNextService();
            // Polled inside the try block so the server is still up while the download runs.
            await(() -> cache.getItemState(URI) == CacheItem.CacheState.DOWNLOADED);
        }
        File file = new File(cache.getFilePath(URI));
        assertEquals(20000, file.length());
        assertTrue(cache.isAvailable(URI));
        // The last progress broadcast carries the full 20000 bytes.
        assertEquals(20000, last("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        // A second DOWNLOAD of an available file is expected to leave the item READY and take the
        // service out of the foreground.
        start("DOWNLOAD", "FROM_URI", URI);
        assertEquals(CacheItem.CacheState.READY, cache.getItemState(URI));
        assertTrue(shadowOf(cache).isForegroundStopped());

        start("DELETE", "FROM_URI", URI);
        await(() -> !cache.isAvailable(URI));
        assertFalse(file.exists());
        // After DELETE the file is gone and the item's state reads READY again.
        assertEquals(CacheItem.CacheState.READY, cache.getItemState(URI));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // 8 << 20 is 8 MiB, large enough that the download is still running when the cancel
        // arrives.
        try (LocalHttpServer server = new LocalHttpServer().serve("/episode.mp3", "audio/mpeg", new byte[8 << 20])) {
            start("DOWNLOAD", "FROM_URI", URI);
            runNextService();
            cache.cancelDownload(URI);
            // The second run handles the service that cancelDownload started.
            runNextService();
            await(() -> cache.getItemState(URI) == CacheItem.CacheState.CANCELLED);
        }
        assertEquals(URI, last("AudioCache.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(new File(cache.getFilePath(URI)).exists());
        // Neither the finished file nor its .part file may remain.
        assertFalse(new File(cache.getFilePath(URI) + ".part").exists());
    }

    @Test
    public void anErrorPageIsRefusedAndReportedWithItsUri() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().serve("/episode.mp3", "text/html", "<html>Not found</html>")) {
            start("DOWNLOAD", "FROM_URI", URI);
            runNextService();
            await(() -> cache.getItemState(URI) == CacheItem.CacheState.ERROR);
        }
        Intent error = last("AudioCache.broadcast.ERROR");
        assertEquals(URI, error.getStringExtra(P + "extra.FROM_URI"));
        // The error text names the content type that was refused.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(cache.isAvailable(URI));
    }

    @Test
    public void savedCacheIsLoadedByANewService() throws Exception {
        // Setting the current file starts a service, which the next line runs.
        cache.setCurrentFile("audio_cache.dat");
        runNextService();
        cache.setItemState(URI, CacheItem.CacheState.DOWNLOADED);
        cache.setItemFlag(URI, true);
        cache.setProgress2(URI, 1234);
        // The save is sent with an empty FILENAME; the saved file is expected under the name given
        // to setCurrentFile.
        start("SAVE_CACHE", "FILENAME", "");
        runNextService();
        shadowOf(Looper.getMainLooper()).idle();

        // Clears the static map for this file, so the restarted service's values can only come
        // from the file that LOAD_CACHE reads.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        cache = restarted;
        start("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        runNextService();
        restarted.setCurrentFile("audio_cache.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getItemState(URI));
        assertTrue(restarted.isAvailable(URI));
        // The 1234 set through setProgress2 reads back through getProgress.
        assertEquals(1234, restarted.getProgress(URI));
    }
}
