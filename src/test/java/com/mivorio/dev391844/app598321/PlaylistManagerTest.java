/*
 * Runs one test per playlist manager service. Each parameter row gives the service class, its
 * module name, and the static setter and getter of the playlist that service keeps. The test calls
 * onHandleIntent directly and collects the local broadcasts the service sends. It walks one
 * sequence whose steps depend on each other: SAVE writes the playlist placed through the setter,
 * and LOAD reads that file back into the emptied slot. Missing and corrupt files follow, then
 * EXPAND of a feed-backed screen against the local server, and last a CANCEL before EXPAND and
 * another before LOAD.
 */
package com.mivorio.dev391844.app598321;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this one prefix for every manager, while action and broadcast names use the
     * per-module prefix.
     */
    private static final String EXTRA = "com.mivorio.dev391844.app598321.PlaylistManager.extra.";

    /**
     * The array order must match the constructor's parameters.
     */
    private static Object[] row(Class<? extends IntentService> type, String module, Consumer<Playlist> set, Supplier<Playlist> get) {
        return new Object[] {type, module, set, get};
    }

    /**
     * {1} labels each run with its module name.
     */
    @Parameters(name = "{1}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                row(Audio138916_PlaylistManager.class, "Audio138916", Audio138916_PlaylistManager::setCurrentPlaylist, Audio138916_PlaylistManager::getCurrentPlaylist),
                row(Audio138929_PlaylistManager.class, "Audio138929", Audio138929_PlaylistManager::setCurrentPlaylist, Audio138929_PlaylistManager::getCurrentPlaylist),
                row(Audio138931_PlaylistManager.class, "Audio138931", Audio138931_PlaylistManager::setCurrentPlaylist, Audio138931_PlaylistManager::getCurrentPlaylist),
                row(Audio138932_PlaylistManager.class, "Audio138932", Audio138932_PlaylistManager::setLoadedPlaylist, Audio138932_PlaylistManager::getLoadedPlaylist),
                row(Audio138933_PlaylistManager.class, "Audio138933", Audio138933_PlaylistManager::setLastPlaylist, Audio138933_PlaylistManager::getLastPlaylist),
                row(Audio138934_PlaylistManager.class, "Audio138934", Audio138934_PlaylistManager::setCurrentPlaylist, Audio138934_PlaylistManager::getCurrentPlaylist),
                row(Audio138936_PlaylistManager.class, "Audio138936", Audio138936_PlaylistManager::setCurrentPlaylist, Audio138936_PlaylistManager::getCurrentPlaylist),
                row(Audio138939_PlaylistManager.class, "Audio138939", Audio138939_PlaylistManager::setCurrentPlaylist, Audio138939_PlaylistManager::getCurrentPlaylist),
                row(Audio263147_PlaylistManager.class, "Audio263147", Audio263147_PlaylistManager::setCurrentPlaylist, Audio263147_PlaylistManager::getCurrentPlaylist),
                row(Podcast21649_PlaylistManager.class, "Podcast21649", Podcast21649_PlaylistManager::setCurrentPlaylist, Podcast21649_PlaylistManager::getCurrentPlaylist),
                row(Podcast21650_PlaylistManager.class, "Podcast21650", Podcast21650_PlaylistManager::setCurrentPlaylist, Podcast21650_PlaylistManager::getCurrentPlaylist),
                row(Podcast21651_PlaylistManager.class, "Podcast21651", Podcast21651_PlaylistManager::setCurrentPlaylist, Podcast21651_PlaylistManager::getCurrentPlaylist),
                row(Podcast21652_PlaylistManager.class, "Podcast21652", Podcast21652_PlaylistManager::setSharedPlaylist, Podcast21652_PlaylistManager::getSharedPlaylist),
                row(Podcast21653_PlaylistManager.class, "Podcast21653", Podcast21653_PlaylistManager::setCurrentPlaylist, Podcast21653_PlaylistManager::getCurrentPlaylist),
                row(Podcast21654_PlaylistManager.class, "Podcast21654", Podcast21654_PlaylistManager::setLoadedPlaylist, Podcast21654_PlaylistManager::getLoadedPlaylist),
                row(Podcast27485_PlaylistManager.class, "Podcast27485", Podcast27485_PlaylistManager::setCurrentPlaylist, Podcast27485_PlaylistManager::getCurrentPlaylist));
    }

    private final Class<? extends IntentService> type;
    private final String prefix;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in the test and cleared before each request.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(Class<? extends IntentService> type, String module, Consumer<Playlist> set, Supplier<Playlist> get) {
        this.type = type;
        // For module Podcast21650 this yields a prefix ending in Podcast21650.PlaylistManager., to
        // which action.LOAD or broadcast.PLAYLIST_LOADED is appended.
        this.prefix = "com.mivorio.dev391844.app598321." + module + ".PlaylistManager.";
        this.setPlaylist = set;
        this.getPlaylist = get;
    }

    /** Runs one request as the manager's worker would and returns the broadcast it sent. */
    private Intent handle(IntentService manager, String action, Intent extras) throws Exception {
        // Clearing first makes index 0 the broadcast of this request alone.
        broadcasts.clear();
        // getDeclaredMethod finds only methods declared on the class itself, so each listed
        // manager must declare onHandleIntent. The protected method can be invoked without
        // setAccessible because the test shares its package. Exceptions from the service arrive
        // wrapped in InvocationTargetException.
        type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, new Intent(prefix + "action." + action).putExtras(extras));
        // Local broadcasts are delivered through the main looper, so it is drained before reading.
        // Without this the list is still empty and get(0) throws.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(0);
    }

    @Test
    public void savesLoadsExpandsAndCancels() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent filter rejects an intent carrying a category the filter lacks, so adding
        // DEFAULT lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only onCreate runs here; requests go through handle on the test thread.
        IntentService manager = Robolectric.buildIntentService(type).create().get();
        Intent file = new Intent().putExtra(EXTRA + "FILENAME", "test_playlist.json");

        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.folder = "Podcast21650/podcast_playlist_1";
        template.detailActivityClassName = "com.mivorio.dev391844.app598321.Podcast21650_Episode";
        // The built playlist is placed in the manager's slot, so SAVE has something to write.
        setPlaylist.accept(template.build());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", handle(manager, "SAVE", file).getAction());
        // Clearing the slot shows that the playlist present after LOAD came from the file.
        setPlaylist.accept(null);
        Intent loaded = handle(manager, "LOAD", file);
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        // The expected id is the folder given to the builder.
        assertEquals("Podcast21650/podcast_playlist_1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Podcast21650/podcast_playlist_1", getPlaylist.get().id);

        Intent missing = handle(manager, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        // NOT_FOUND marks a missing file, and ERROR_LOADING marks one that exists but does not
        // parse.
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        // Mode 0 is MODE_PRIVATE, the same app-private storage the FILENAME extra is read from.
        try (OutputStream out = app.openFileOutput("corrupt.json", 0)) {
            out.write("not json".getBytes());
        }
        Intent corrupt = handle(manager, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "corrupt.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", corrupt.getAction());
        assertEquals("ERROR_LOADING", corrupt.getStringExtra(EXTRA + "STATUS"));

        // These are the resource arrays of the Podcast21650 screen, whose track types include a
        // feed, as PlaylistTest checks with isExpandable.
        Intent expand = new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast21650_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast21650_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast21650_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast21650_track_types);

        // The feed path and episode URLs must match what these resources name. The server closes
        // right after EXPAND, so no later step reaches the network.
        try (LocalHttpServer server = new LocalHttpServer().serve("/podcast21650/feed.xml", "application/rss+xml",
                LocalHttpServer.feed("http://127.0.0.1:8765/e1.mp3", "http://127.0.0.1:8765/e2.mp3"))) {
            assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", handle(manager, "EXPAND", expand).getAction());
        }
        Playlist expanded = getPlaylist.get();
        // The two episodes come from the feed's two enclosures, in feed order.
        assertEquals(2, expanded.size());
        assertEquals("http://127.0.0.1:8765/e2.mp3", expanded.getItem(1).url);
        assertEquals("com.mivorio.dev391844.app598321.Podcast21650_Episode", expanded.detailActivityClassName);

        // CANCEL is delivered through onStartCommand, as a real start would be, before the EXPAND
        // it is meant to stop.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        assertEquals("CANCELLED_EXPANDING", handle(manager, "EXPAND", expand).getStringExtra(EXTRA + "STATUS"));
        // The cancelled EXPAND sends exactly one broadcast.
        assertEquals(1, broadcasts.size());
        // A fresh CANCEL precedes LOAD, so the test does not rely on the earlier one still being
        // in effect.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        Intent cancelled = handle(manager, "LOAD", file);
        // A cancelled LOAD is expected as an ERROR broadcast, not as PLAYLIST_NOT_LOADED.
        assertEquals(prefix + "broadcast.ERROR", cancelled.getAction());
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
    }
}
