/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file, expanding the last playlist with tracks from resource string arrays, and saving
 * it. Each step records a status both in a volatile field and in SharedPreferences, and results go
 * out as local broadcasts. The static lastPlaylist carries data between intents: a load or expand
 * sets it, and expand and save read it. Cancel intents are caught in onStartCommand on the main
 * thread, which sets flags on the store and builder that the worker checks after each step.
 */
package com.mivorio.dev391844.app598321;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio138933_PlaylistManager extends IntentService {

    /**
     * Exposed only through keyPrefix(); nothing else in this class uses it.
     */
    private static final String KEY_PREFIX =
        "com.mivorio.dev391844.app598321.Audio138933.PlaylistManager.";

    /**
     * Name of the preferences file where putStatus writes the current status under the key
     * "STATUS" and readStatus reads it back.
     */
    private static final String PREFS_NAME =
        "com.mivorio.dev391844.app598321.Audio138933.PlaylistManager";

    /** Extras */
    // Input extras

    private static final String EXTRA_FILE_RES_ID =
        "com.mivorio.dev391844.app598321.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLE_RES_ID =
        "com.mivorio.dev391844.app598321.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTION_RES_ID =
        "com.mivorio.dev391844.app598321.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPE_RES_ID =
        "com.mivorio.dev391844.app598321.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev391844.app598321.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev391844.app598321.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Used only when a load intent has no max-age extra; 86400000 ms is 24 hours. Intents from
     * createLoadIntent always carry 0, which turns the age check off.
     */
    private static final long EXTRA_MAX_AGE_MILLISECS_DEFAULT = 86400000L;
    protected static final String EXTRA_FILENAME =
        "com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME";

    // Output extras

    public static final String EXTRA_STATUS =
        "com.mivorio.dev391844.app598321.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev391844.app598321.PlaylistManager.extra.PLAYLIST_ID";

    /** Broadcasts */
    public static final String PLAYLIST_LOADED_BROADCAST =
        "com.mivorio.dev391844.app598321.Audio138933.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST =
        "com.mivorio.dev391844.app598321.Audio138933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_BROADCAST =
        "com.mivorio.dev391844.app598321.Audio138933.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_ERROR_BROADCAST =
        "com.mivorio.dev391844.app598321.Audio138933.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
        "com.mivorio.dev391844.app598321.Audio138933.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Actions */
    private static final String ACTION_LOAD =
        "com.mivorio.dev391844.app598321.Audio138933.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.mivorio.dev391844.app598321.Audio138933.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.mivorio.dev391844.app598321.Audio138933.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.mivorio.dev391844.app598321.Audio138933.PlaylistManager.action.CANCEL";

    /**
     * Written on the worker thread and read in onDestroy on the main thread. It also supplies the
     * EXTRA_STATUS value in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set by a cancel intent and never reset here, so every later intent handled by the same
     * instance also sees it as true.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance within the process. Callers must load or
     * expand before a save has anything to write.
     */
    private static Playlist lastPlaylist;

    public Audio138933_PlaylistManager() {
        super("Audio138933_PlaylistManager");
    }

    /**
     * Builds an explicit load intent. A max age of 0 makes loadPlaylist accept a stored playlist
     * of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        Intent loadIntent = new Intent(ACTION_LOAD, null,
                                       context, Audio138933_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns a playlist only when the file opens and passes the age test. It returns null when
     * the store was cancelled or failed, the data is stale, the file is missing, or an IOException
     * occurs. Every case except a plain cancel sets a matching status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        playlistStore = new Playlist.PlaylistStore();

        if (playlistStore == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // Time is taken before open, so the time spent opening does not count toward the
            // playlist's age.
            long nowMillisecs = System.currentTimeMillis();
            playlistStore.open(this, fileName);

            if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Example: with maxAgeMillis 86400000 and a store timestamp 1000 ms old, the age is
            // 1000 and the file is read. A timestamp in the future gives a negative age, which is
            // treated as STALE.
            long ageMillisecs = nowMillisecs - playlistStore.timestamp;
            if (maxAgeMillis <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillis)) {
                playlist = playlistStore.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
            contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String keyPrefix() {
        return KEY_PREFIX;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * A null playlist or a null or empty file name ends in ERROR_SAVING plus an error broadcast.
     * Otherwise the status goes SAVING, then SAVED or ERROR_SAVING, with a matching broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        playlistStore = new Playlist.PlaylistStore(playlist);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The status is persisted so that other components can query it through readStatus and the is*
     * helpers using any ContextWrapper, without binding to the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Receivers can tell error kinds apart from the status name. The file name and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must exist before any intent is handled; onCreate runs before
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running read or write is marked cancelled unless a save is in progress, so a save is
        // left to finish. A builder that is pending or running is cancelled as well.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
            playlistStore.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_MAX_AGE_MILLISECS_DEFAULT);
                // A missing or empty file name is reported as ERROR_LOADING without touching the
                // store.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                // even if a playlist was already read.
                if (cancelled
                    || (playlistStore != null && playlistStore.isCancelled())
                    || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so receivers that call
                        // getLastPlaylist get this playlist.
                        setLastPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing was loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getLastPlaylist();
                // Expanding needs an earlier load or expand; without one it fails at once with
                // ERROR_EXPANDING.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;

                // A missing extra defaults to 0, which is not a resource id, and getStringArray
                // would throw Resources.NotFoundException. Callers must supply all four ids.
                int fileResId =
                    intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
                int titleResId =
                    intent.getIntExtra(EXTRA_TITLE_RES_ID, 0);
                int descriptionResId =
                    intent.getIntExtra(EXTRA_DESCRIPTION_RES_ID, 0);
                int trackTypeResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPE_RES_ID, 0);
                String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off. A null name passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                    !"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist old = playlist;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (old != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the old playlist's id and folder. It is stored in the
                        // field so that onStartCommand and onDestroy can cancel it.
                        this.playlistBuilder =
                            new Playlist.PlaylistBuilder(old.id, old.folder);
                        if (this.playlistBuilder != null) {
                            String[] files =
                                resources.getStringArray(fileResId);
                            String[] titles =
                                resources.getStringArray(titleResId);
                            String[] descriptions =
                                resources.getStringArray(descriptionResId);
                            String[] trackTypeStrings =
                                resources.getStringArray(trackTypeResId);

                            Playlist.PlaylistBuilder builder = this.playlistBuilder;
                            // The mode, play order, repeat mode and detail activity are copied, so
                            // the expanded playlist behaves like the old one.
                            builder.mode = old.mode;
                            builder.playOrder = old.playOrder;
                            builder.repeatMode = old.repeatMode;
                            builder.detailActivityClassName = old.detailActivityClassName;
                            playlist =
                                builder
                                    .addTracks(files, titles, descriptions,
                                        trackTypeStrings)
                                    .build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // Checked after build, so a cancel that arrives during the build reports
                // CANCELLED_EXPANDING instead of the result.
                if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the old playlist here, not the expanded one.
                    AudioService.onPlaylistExpanded(old);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces lastPlaylist, so a later SAVE writes the
                        // expanded version.
                        setLastPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the expanded broadcast, so receivers see EXPANDED before
                    // the saved or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever lastPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLastPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel reaches work in progress
     * instead of waiting behind queued intents. The cancel intent still goes to super, which
     * queues it for onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Requests the service stop, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it works from any component. EXPANDING also counts as
     * loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, because an expand may end with a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
