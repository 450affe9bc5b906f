/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with in-process local broadcasts. A load reads a stored playlist and
 * keeps it only if young enough; an expand builds a new playlist from the current one plus
 * string-array resources; a save writes the current playlist to a named file. The last good
 * playlist sits in a static field shared with other classes, and each status change is mirrored
 * into private SharedPreferences so static helpers can query progress. A cancel intent is seen on
 * the main thread in onStartCommand and sets volatile flags the worker checks.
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

public class Audio263147_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError sends its current name, so it must be set before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Once set by a cancel intent it stays true for this instance, so later queued loads and
     * expands end as cancelled; saves do not check it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; other classes reach it through the static getter and setter.
     */
    private static Playlist currentPlaylist;

    public Audio263147_PlaylistManager() {
        super("Audio263147_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the stored playlist is accepted
     * however old it is.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        final Intent i = new Intent(ACTION_LOAD, null, context,
                Audio263147_PlaylistManager.class);
        i.putExtra(EXTRA_FILE_NAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the stored playlist, or null if it is stale, missing, unreadable or cancelled.
     * Status is left as FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the read is cancelled,
     * status stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                // The time is taken before opening, so the age is measured from the start of the
                // request, not after a slow open.
                long nowMilliSecs = System.currentTimeMillis();
                playlistLoader.open(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long diff = nowMilliSecs - playlistLoader.timestamp;
                    // && binds tighter than ||. Example: max age 86,400,000 and a timestamp one
                    // hour old gives diff 3,600,000, so FRESH; a timestamp in the future gives a
                    // negative diff, so STALE.
                    if (maxAgeMillis <= 0 || diff >= 0 && diff <= maxAgeMillis) {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist only on the FRESH path; STALE,
                        // NOT_FOUND and errors return null without telling it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is left alone so a write in progress can finish after the
        // service is told to stop.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isReading() || playlistLoader.isWriting()) {
                    playlistLoader.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding returns true for other components during the
                // whole read.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // One day, 86,400,000 ms, used only when the intent carries no max-age extra;
                // buildLoadIntent always supplies 0.
                long maxAgeMillis = (long) 1 * 60 * 60 * 24 * 1000;
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        maxAgeMillis);
                final Playlist playlist;
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Any of three cancel signals, the instance flag, a cancelled store or a
                    // cancelled builder, turns the result into CANCELLED_LOADING even if a
                    // playlist was read.
                    if (!cancelled
                            && (playlistLoader == null || !playlistLoader
                            .isCancelled())
                            && (playlistExpander == null || !playlistExpander
                            .isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent i = new Intent();
                                i.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so a receiver calling
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILE_NAME, fileName);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(i);
                            }
                        } else {
                            final Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILE_NAME, fileName);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // The error broadcast carries the status, so receivers can tell a cancel
                        // from a failed read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A null or empty file name never reaches the store and is reported as a load
                    // error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);

                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistOld = currentPlaylist;
                final Playlist playlistNew;
                // Expanding needs a playlist already loaded or set through setCurrentPlaylist;
                // without one the request ends at once.
                if (playlistOld == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String oldPlaylistId = playlistOld.id;
                // A missing resource-id extra becomes 0, which getStringArray rejects with
                // Resources.NotFoundException, so callers must send all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // An empty name turns saving off; a null name passes this test, and savePlaylist
                // then reports ERROR_SAVING.
                boolean saveAfter = !"".equals(fileName)
                        && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    playlistNew = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistOld.id);
                    return;
                } else if (playlistOld != null) {
                    final Resources r = getResources();
                    if (r == null) {
                        playlistNew = null;
                    } else {
                        playlistExpander = new Playlist.PlaylistBuilder(
                                playlistOld.id, playlistOld.folder);
                        if (playlistExpander == null) {
                            playlistNew = null;
                        } else {
                            final String[] files = r
                                    .getStringArray(filesResId);
                            final String[] titles = r
                                    .getStringArray(titlesResId);
                            final String[] descriptions = r
                                    .getStringArray(descriptionsResId);
                            final String[] trackTypes = r
                                    .getStringArray(trackTypesResId);
                            // The settings are carried over from the old playlist so that
                            // expanding keeps its mode, order, repeat and detail screen.
                            playlistExpander.mode = playlistOld.mode;
                            playlistExpander.playOrder = playlistOld.playOrder;
                            playlistExpander.repeatMode = playlistOld.repeatMode;
                            playlistExpander.detailActivityClassName = playlistOld.detailActivityClassName;
                            final Playlist.PlaylistBuilder playlistBuilder = playlistExpander
                                    .addTracks(files, titles, descriptions,
                                            trackTypes);
                            final Playlist playlistTemp = playlistBuilder
                                    .build();
                            playlistNew = playlistTemp;
                        }
                    }
                } else {
                    playlistNew = null;
                }
                // A builder cancelled from another thread while tracks were added wins over its
                // result, and the partly built playlist is dropped.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else {
                    if (playlistNew != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the old playlist before currentPlaylist is
                        // replaced by the new one below.
                        AudioService.onPlaylistExpanded(playlistOld);
                        if (playlistNew != null) {
                            final Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlistNew;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlistNew.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                        // Runs after the expanded broadcast, so the status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(playlistNew, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if nothing was loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a new store and answers with a saved broadcast or an error
     * broadcast; a null playlist or a null or empty name is an error without touching storage.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared store makes cancel and onDestroy act on this writer; onDestroy
            // skips it while the status is SAVING.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader == null) {
                return;
            } else {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILE_NAME, fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * The file name and playlist id are optional and added only when given, so receivers must
     * allow for either extra being absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent i = new Intent();
        i.setAction(ACTION_ERROR_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            i.putExtra(EXTRA_FILE_NAME, fileName);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * The field serves this instance, and the preference lets static readers in other components
     * see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPreference(PREFERENCE_STATUS, status);
    }

    private void writeStatusPreference(String key, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever written; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFERENCE_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(
                        PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel any existing tasks
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service once the queue has been handled; the cancel intent itself
                // still reaches onHandleIntent, which does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the prefix used for actions and preference names, which differs from EXTRA_PREFIX
     * used to build the extra keys.
     */
    public static String getExtraPrefix() {
        return PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it works from any context without a running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True during a load or an expand, from the status set when handling of the request begins.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True during a save or an expand, covering the save that may follow an expand.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    private static final String PREFIX = "com.mivorio.dev391844.app598321.Audio263147.PlaylistManager.";
    /**
     * Name of the private SharedPreferences file holding only the status entry.
     */
    private static final String PREFERENCES_FILE_NAME = "com.mivorio.dev391844.app598321.Audio263147.PlaylistManager";

    // extras use a prefix without the audio module id
    private static final String EXTRA_PREFIX = "com.mivorio.dev391844.app598321.PlaylistManager.";

    /**
     * Handled on the worker thread; carries the file name and, optionally, a max age in
     * milliseconds.
     */
    static final String ACTION_LOAD = "com.mivorio.dev391844.app598321.Audio263147.PlaylistManager.action.LOAD";

    public static final String EXTRA_FILE_NAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String ACTION_PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev391844.app598321.Audio263147.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev391844.app598321.Audio263147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String ACTION_SAVE = "com.mivorio.dev391844.app598321.Audio263147.PlaylistManager.action.SAVE";
    static final String ACTION_PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev391844.app598321.Audio263147.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    static final String ACTION_EXPAND = "com.mivorio.dev391844.app598321.Audio263147.PlaylistManager.action.EXPAND";

    static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev391844.app598321.Audio263147.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_CANCEL = "com.mivorio.dev391844.app598321.Audio263147.PlaylistManager.action.CANCEL";
    static final String ACTION_ERROR_BROADCAST = "com.mivorio.dev391844.app598321.Audio263147.PlaylistManager.broadcast.ERROR";
    /**
     * Key of the status entry; the value is the name of a PlaylistStatus constant.
     */
    static final String PREFERENCE_STATUS = "STATUS";
}
