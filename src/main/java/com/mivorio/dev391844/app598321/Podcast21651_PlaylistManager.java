/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intents, and reports each outcome as a local broadcast. Every status
 * change goes through setStatus, which updates the volatile field and also writes the enum name
 * into a private SharedPreferences file, so the static isLoading, isExpanding and isSaving checks
 * can read it from any context. The loaded or expanded playlist is held in the static
 * currentPlaylist, and EXPAND and SAVE work from it, so a LOAD or a setCurrentPlaylist call must
 * come first. Cancellation arrives in onStartCommand on the main thread, which flags the running
 * store and builder and stops the service; onDestroy does the same but leaves a store alone while
 * saving.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast21651_PlaylistManager extends IntentService {
    /**
     * Actions, broadcasts and the preferences file name share this prefix, while extras use
     * EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX="com.mivorio.dev391844.app598321.Podcast21651.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev391844.app598321.PlaylistManager.";

    /**
     * Requests dispatched by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD  = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE  = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * All broadcasts go out through broadcastManager with CATEGORY_DEFAULT: LOADED carries
     * filename and playlist id, NOT_LOADED status and filename, EXPANDED the new id, SAVED the
     * filename, and ERROR the status plus whichever of filename and id is non-null.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX  + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX  + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX  + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX  + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX  + "broadcast.ERROR";


    private static final String EXTRA_FILENAME = EXTRA_PREFIX  + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX  + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX  + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX  + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX  + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX  + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX  + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX  + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX  + "extra.SAVE_AFTER_EXPANDING";


    /**
     * The action prefix minus its trailing dot, used as the SharedPreferences file name;
     * "...PlaylistManager." becomes "...PlaylistManager".
     */
    private static final String PLAYLIST_PREF = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance; replaced only after a successful LOAD or
     * EXPAND, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Both stored in fields, not locals, so onStartCommand and onDestroy on the main thread can
     * cancel work the worker thread is doing.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistStore loader;
    /**
     * Set by a CANCEL intent; checked before EXPAND builds and after LOAD reads.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, so every broadcast method relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast21651_PlaylistManager() {
        super("Podcast21651_PlaylistManager");
    }

    /**
     * Creates an intent asking this service to load the playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent naming this class, so it reaches this service rather than any receiver
        // of the action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast21651_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);  // Don't check the date if the file is explicitly requested

        return intent;
    }

    /**
     * Returns the playlist only when the store opens, is neither cancelled nor failed, and the
     * file is young enough; every other path returns null after setting a status that
     * onHandleIntent then broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist aPlaylist = null;

        // Read once into aLoader so the rest of the method uses one store even if the field is
        // replaced.
        loader= new Playlist.PlaylistStore();
        Playlist.PlaylistStore aLoader = loader;
        try {
            if (aLoader != null) {
                // Time is taken before open, so time spent opening does not count toward the
                // file's age.
                long timeNow = System.currentTimeMillis();
                aLoader.open(this, filename);
                if (!(aLoader.isCancelled() || aLoader.isFailed())) {
                    // Get the age of the data in the file.
                    long dataAgeMilliSecs = timeNow - aLoader.timestamp;
                    // A maxAgeMilliSecs of zero or less means accept any age of file.
                    if (maxAgeMilliSecs <= 0
                            || (dataAgeMilliSecs >= 0
                            && dataAgeMilliSecs <= maxAgeMilliSecs)) {
                        // With the one-day default of 86400000: a file stamped 3600000 ms ago is
                        // read and marked FRESH, one stamped 90000000 ms ago is STALE, and a
                        // future timestamp gives a negative age and is also STALE unless
                        // maxAgeMilliSecs is 0 or less.
                        aPlaylist = aLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and broadcasts.
                        AudioService.onPlaylistLoaded(aPlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (aLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return aPlaylist;
    }

    /**
     * UNKNOWN when the key was never written; valueOf throws IllegalArgumentException for a stored
     * name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PLAYLIST_PREF, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Installs the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast21651_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * The field feeds broadcasts and onDestroy in this instance; the preference feeds the static
     * checks used by other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    /**
     * commit, unlike apply, writes to storage before returning; setStatus is only called from the
     * worker thread.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_PREF, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three read the stored status, not the field, so they work without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving: with EXPANDING all three checks are true, with
     * SAVED all are false.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * broadcastManager is set here, before any intent reaches onHandleIntent.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we are saving, finish the task before we exit.
        if (status != PlaylistStatus.SAVING) {
            // If the loader is still busy, notify it to stop processing.
            if (loader != null && (
                    loader.isReading() || loader.isWriting() ) )  {
                loader.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
            }
        }

        // If the expander is still busy, notify it to stop processing.
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the filename check so isLoading is true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename gives ERROR_LOADING without touching storage.
                if (filename != null && !"".equals(filename)) {
                    Playlist aPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Three sources count as cancellation: the CANCEL flag, the store's own state,
                    // and a cancelled builder, which may be left from an earlier EXPAND in this
                    // instance.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // A playlist already read is dropped here and currentPlaylist is kept,
                        // although loadPlaylist has already notified AudioService.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (aPlaylist != null) {
                            // Tell anyone who is listening that we've finished loading the playlist.
                            if (aPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending so receivers that call getCurrentPlaylist see
                                // the new playlist.
                                currentPlaylist = aPlaylist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                            return;
                        } else {
                            // The load has failed. Let other activities know about it.
                            Intent failedIntent = new Intent();
                            // The status extra is whatever loadPlaylist left, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            failedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            failedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(failedIntent);
                            return;
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from the current one plus four string-array resources
                // named by the intent, then optionally saves it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist aPlaylist = currentPlaylist;
                String oldPlaylistId;
                // Without a current playlist there is nothing to expand, so the error broadcast
                // carries no filename or id.
                if (aPlaylist != null) {
                    oldPlaylistId = aPlaylist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;

                // Each id defaults to 0, which is not a valid resource id, so a missing extra
                // makes getStringArray throw Resources.NotFoundException.
                int resIdForFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int resIdForTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int resIdForDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int resIdForTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filenameForSave = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test because "".equals(null) is false; savePlaylist
                // then rejects it with ERROR_SAVING.
                boolean saving = !"".equals(filenameForSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, aPlaylist.id);
                    return;
                }
                else if (aPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in the field so a CANCEL arriving during addTracks or build can
                        // reach it.
                        expander = new Playlist.PlaylistBuilder(aPlaylist.id, aPlaylist.folder);
                        if (expander != null) {
                            String[] files = res.getStringArray(resIdForFiles);
                            String[] titles = res.getStringArray(resIdForTitles);
                            String[] descriptions = res.getStringArray(resIdForDescriptions);
                            String[] trackTypes = res.getStringArray(resIdForTrackTypes);

                            // Copy the settings from the original playlist.
                            expander.mode = aPlaylist.mode;
                            expander.playOrder = aPlaylist.playOrder;
                            expander.repeatMode = aPlaylist.repeatMode;
                            expander.detailActivityClassName = aPlaylist.detailActivityClassName;

                            // The four arrays are passed side by side; a null result from build
                            // leads to ERROR_EXPANDING below.
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancelled during the build: the broadcast names the playlist that was being
                // expanded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist expanded from, and is called before
                    // currentPlaylist switches to newPlaylist.
                    AudioService.onPlaylistExpanded(aPlaylist);
                    if (newPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers see the expanded playlist.
                        currentPlaylist = newPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Runs on the same worker thread after the broadcast, so the status goes
                    // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                    if (saving) {
                        savePlaylist(newPlaylist, filenameForSave);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again before
                // writing.
                setStatus(PlaylistStatus.SAVING);
                Playlist aPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(aPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING at once; otherwise a new
     * store wraps the playlist and writes it.
     */
    private void savePlaylist(Playlist aPlaylist, String filename) {
        if (aPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so onStartCommand can flag it; onDestroy skips a store
            // while the status is SAVING.
            loader = new Playlist.PlaylistStore(aPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the intent is to cancel any long-running tasks,
        // set a flag to tell the IntentService not to start the tasks
        // which haven't started yet, and to finish up as soon as possible
        // with the ones which have already started.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            // Tell any currently long-running tasks to stop.
            this.cancelled = true;
            // If a loader has already been created, tell it to stop.
            if (loader != null) {
                // Here the store is flagged even while saving, whereas onDestroy leaves a saving
                // store alone.
                loader.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
            }
            // If an expander has already been created, tell it to stop.
            if (expander != null) {
                expander.cancel();
            }
            // Stop the service.
            this.stopSelf();
        }

        // The super call queues the intent for onHandleIntent, including CANCEL, which does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
