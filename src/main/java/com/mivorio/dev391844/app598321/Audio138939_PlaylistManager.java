/*
 * Runs playlist loading, expanding and saving as queued background jobs, and reports each outcome
 * through local broadcasts and a status value persisted in shared preferences. Requests arrive as
 * intents whose action selects one branch of onHandleIntent; a load opens a PlaylistStore and may
 * reject the file by age, an expand builds a larger playlist from resource string arrays, and a
 * save writes the current playlist. The static currentPlaylist carries the result of a load or
 * expand into later expand and save requests. A CANCEL intent is caught in onStartCommand before
 * it reaches the queue, flagging the running store or builder through volatile fields.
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

/**
 * IntentService hands intents to onHandleIntent one at a time on a worker thread, so load, expand
 * and save never overlap within one instance.
 */
public class Audio138939_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, SAVE
     * and EXPAND read it, and setCurrentPlaylist lets callers set it directly.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Each kept so onStartCommand and onDestroy, on the main thread, can reach whichever builder
     * or store the worker thread is using.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistStore playlistStore;

    /**
     * In-memory copy of the last status; setStatus also writes it to preferences so the static
     * getters can read it without an instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, before any intent is handled, so every broadcast helper can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio138939_PlaylistManager() {
        super("Audio138939_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
     * accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.action.LOAD", null,
                context, Audio138939_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the read playlist only on the fresh path; every other outcome returns null and
     * leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // Taken before open, so time spent opening the file does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistStore.open(this, filename);

                if (!playlistStore.isFailed() && !playlistStore.isCancelled()) {

                    // A positive max age rejects files that are too old or dated in the future
                    long age = now - playlistStore.timestamp;
                    // With a max age of 86400000 and a file stamped 90000000 ms ago, age exceeds
                    // the limit and the file is STALE; a stamp 5000 ms in the future gives age
                    // -5000, also STALE.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The service is told about the playlist before the PLAYLIST_LOADED
                        // broadcast is sent by onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it,
                // which lets a missing file report NOT_FOUND instead of a generic load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, giving UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager", 0);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            String statusVal = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusVal);
        }
        return status;
    }

    public static String getPrefsName() { return "com.mivorio.dev391844.app598321.Audio138939.PlaylistManager."; }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio138939_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Starts from ERROR_SAVING so every path that does not reach a successful save, a null
     * playlist, a null or empty filename, or an IOException, ends in the error status and an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                newStatus = PlaylistStatus.SAVED;
                setStatus(newStatus);
                // Returning here skips the error reporting at the end of the method.
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(newStatus);
        broadcastError(filename, null);
    }

    /**
     * Updates both copies, so broadcasts built from the field and readers of the preference see
     * the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.broadcast.PLAYLIST_SAVED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the worker thread continues
     * and the static getters see it at once.
     */
    private void putStatusPref(String name,  PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes into the intent, so receivers can tell which failure, such as
     * CANCELLED_LOADING or ERROR_SAVING, caused the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, since an expand is treated as part of bringing a playlist
     * in.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand request can end with a save of the expanded
     * playlist.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While a save is running the store is left alone; otherwise a store that is still reading
        // or writing is marked CANCELLED, and a pending or running builder is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
                playlistStore.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
            }
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }


    /**
     * Status is persisted at the start of each branch (LOADING, EXPANDING, SAVING) so observers
     * can see work in progress before the result arrives.
     */
    @Override
    protected void onHandleIntent(Intent i) {

        if (i != null) {

            final String action = i.getAction();

            if ("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = i.getStringExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME");
                // A load intent without this extra gets a limit of 86400000 ms, one day (24 × 60 ×
                // 60 × 1000), unlike createLoadIntent, which passes 0.
                long maxAgeMilliSecs = i.getLongExtra(
                        "com.mivorio.dev391844.app598321.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L
                );

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING through the error broadcast instead of
                    // PLAYLIST_NOT_LOADED.
                    if (cancelled || playlistStore != null && playlistStore.isCancelled() ||
                            playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status extra carries the reason set by loadPlaylist, such as STALE
                        // or NOT_FOUND.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.STATUS", status.name());
                        loadedIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {

                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver calling
                            // getCurrentPlaylist already gets the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    return;
                }

                // Reached only when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

            } else if ("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.action.EXPAND".equals(action)) {

                Playlist simplePlaylist = null;
                Playlist expandedPlaylist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Expanding always starts from the playlist left by an earlier load, expand or
                // setCurrentPlaylist; without one the request fails with ERROR_EXPANDING and no
                // playlist id.
                simplePlaylist = currentPlaylist;
                if (simplePlaylist != null) {
                    String playlistId = simplePlaylist.id;
                    // Resource ids default to 0 when an extra is absent; the four arrays are read
                    // by their ids and handed to the builder together.
                    int pathsResId = i.getIntExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = i.getIntExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = i.getIntExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = i.getIntExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = i.getStringExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME");

                    boolean saveExpandedPlaylist = false;
                    // A null filename also passes this test, so a save can be requested with it;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveExpandedPlaylist = i.getBooleanExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Catches a cancel that arrived before the builder was created; a later cancel
                    // is seen through playlistBuilder.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, simplePlaylist.id);
                        return;
                    } else if (simplePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the id and folder of the current one, so its
                            // broadcast carries the same playlist id.
                            playlistBuilder = new Playlist.PlaylistBuilder(simplePlaylist.id, simplePlaylist.folder);
                            if (playlistBuilder != null) {
                                String[] expandedPaths = null;
                                String[] expandedTitles = null;
                                String[] expandedDescriptions = null;
                                String[] expandedTypes = null;

                                expandedPaths = resources.getStringArray(pathsResId);
                                expandedTitles = resources.getStringArray(titlesResId);
                                expandedDescriptions = resources.getStringArray(descriptionsResId);
                                expandedTypes = resources.getStringArray(typesResId);

                                // The builder takes the current playlist's settings, and addTracks
                                // adds the resource arrays.
                                playlistBuilder.mode = simplePlaylist.mode;
                                playlistBuilder.playOrder = simplePlaylist.playOrder;
                                playlistBuilder.repeatMode = simplePlaylist.repeatMode;
                                playlistBuilder.detailActivityClassName = simplePlaylist.detailActivityClassName;

                                expandedPlaylist = playlistBuilder.addTracks(
                                        expandedPaths, expandedTitles, expandedDescriptions, expandedTypes
                                ).build();
                            }
                        }
                    }

                    // Builder cancellation is checked before the result, so a cancelled build
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(simplePlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers and a following SAVE
                            // request see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Saving runs on this same worker thread after the expand broadcast,
                        // moving status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist the last load, expand or setCurrentPlaylist left; when
                // it is null, savePlaylist reports ERROR_SAVING.
                Playlist playlist = Audio138939_PlaylistManager.currentPlaylist;
                String filename = i.getStringExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            } else if ("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Runs on the main thread before an intent is queued, so CANCEL takes effect while a long job
     * is still running instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            String action = intent.getAction();
            if (action != null && "com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // The IntentService is asked to stop; onDestroy then repeats the cancellation of
                // the store and builder.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed to the queue; a CANCEL reaching
        // onHandleIntent matches a branch that does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
