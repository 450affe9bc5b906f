/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued action intent
 * at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, so other components
 * can query progress through the static getStatus helpers without binding to the service. The
 * static currentPlaylist carries state between actions: a load sets it, an expand reads and
 * replaces it, and a save writes it out. Cancel intents are handled in onStartCommand on the main
 * thread, so they can flag the store and builder of the job the worker is running.
 */
package com.mivorio.dev391844.app598321;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast21649_PlaylistManager extends IntentService
{
    /**
     * Shared by action and broadcast names; getActionPrefix exposes it so receivers can build
     * matching filters.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev391844.app598321.Podcast21649.PlaylistManager.";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.mivorio.dev391844.app598321.PlaylistManager.";
    static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String STATUS_PREF_NAME = "com.mivorio.dev391844.app598321.Podcast21649.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Default maximum age used only when a load intent has no EXTRA_MAX_AGE_MILLISECS extra; 24 *
     * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * In-memory mirror of the persisted status, written only through setStatus; the broadcast
     * methods read it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives a single service instance and is visible to callers through the
     * static accessors; load and expand replace it and save reads it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set to true by a cancel intent on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Volatile so that onStartCommand and onDestroy see the store or builder the worker has just
     * created and can mark it cancelled.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Podcast21649_PlaylistManager()
    {
        super("Podcast21649_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Passes a max age of 0, which makes loadPlaylist skip the age check and accept a saved file
     * of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Podcast21649_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Podcast21649_PlaylistManager.class);
        intent.putExtra(Podcast21649_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Podcast21649_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call of any service instance;
     * returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY))
        {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * Returns a playlist only when the store opens without cancellation or failure and the data is
     * fresh enough; in every other case it returns null and leaves a status explaining why. For
     * example, with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms before now, age
     * exceeds the limit, so the status becomes STALE and null is returned. A timestamp in the
     * future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null)
        {
            try
            {
                // Taken before open, so the age is measured from the moment the load started, not
                // from when reading finished.
                long now = System.currentTimeMillis();
                playlistStore.open(this, filename);
                // A cancelled store changes no status here; onHandleIntent detects the
                // cancellation and sets CANCELLED_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed())
                {
                    long age = now - playlistStore.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
                    {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent publishes
                        // it as currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStore.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end at the ERROR_SAVING
     * tail. The return after a successful save keeps that tail from running.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // While the status is SAVING, onDestroy leaves the store's mode alone, so stopping the
            // service does not mark an in-progress write as cancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null)
            {
                return;
            }
            try
            {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status through getStatus, not the instance field, so they
     * work from any ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates memory and preferences together; commit writes synchronously, so a getStatus call
     * after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatusPref(STATUS_KEY, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any broadcast method runs; onCreate precedes onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while the worker may be inside onHandleIntent, which lets a cancel
     * reach a running load or expand. The cancel intent is still passed to super and queued, but
     * onHandleIntent has no branch for it, so it does nothing there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action))
            {
                cancelled = true;
                if (playlistStore != null)
                {
                    playlistStore.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
                }
                if (playlistBuilder != null)
                {
                    playlistBuilder.cancel();
                }
                // Leads to onDestroy, which cancels a reading or writing store and a pending or
                // running builder once more.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A store is cancelled only if it is still reading or writing and the status is not
        // SAVING.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isReading() || playlistStore.isWriting()))
        {
            playlistStore.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
        {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; an explicit 0 from createLoadIntent
                // disables the age limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY_MILLISECS);
    
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancellation signals turns the load into CANCELLED_LOADING,
                    // even when a playlist was read.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
                            (playlistBuilder == null || !playlistBuilder.isCancelled()))
                    {
                        if (playlist != null)
                        {
                                // Assigns the shared playlist inside the test; playlist is known
                                // to be non-null here, so the broadcast always follows.
                                if ((currentPlaylist = playlist) != null)
                                {
                                    broadcastPlaylistLoaded(filename, currentPlaylist.id);
                                }
                        }
                        else
                        {
                            // The status that loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING)
                            // travels in EXTRA_STATUS, so receivers can tell why nothing loaded.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // A missing or empty filename is reported as a loading error without touching
                    // the store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                // Expansion works on whatever a previous load or expand left in currentPlaylist;
                // with none, it ends as ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String originalPlaylistId = playlist.id;
                    // Resource ids default to 0 when absent, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int playlistTitlesResId = intent.getIntExtra
                            (EXTRA_TITLES_RES_ID, 0);
                    int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so saving then depends only on the
                    // boolean extra, and savePlaylist rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist updatedPlaylist = null;

                    // A cancel that arrives before building starts stops here, without creating a
                    // builder.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                playlistBuilder =
                                        new Playlist.PlaylistBuilder(playlist.id,
                                                playlist.folder);
                                if (playlistBuilder != null)
                                {
                                    String[] files = resources.getStringArray(
                                            playlistFilesResId);
                                    String[] titles = resources.getStringArray(
                                            playlistTitlesResId);
                                    String[]  descriptions =
                                            resources.getStringArray(
                                            playlistDescriptionsResId);
                                    String[] trackTypes =
                                            resources.getStringArray(
                                            playlistTrackTypesResId);
                                    // The id and folder come through the constructor; these four
                                    // settings are copied so the expanded playlist keeps the
                                    // original's mode, order, repeat setting and detail activity.
                                    Playlist.PlaylistBuilder builder = playlistBuilder;
                                    builder.mode = playlist.mode;
                                    builder.playOrder = playlist.playOrder;
                                    builder.repeatMode = playlist.repeatMode;
                                    builder.detailActivityClassName = playlist.detailActivityClassName;
                                    updatedPlaylist =
                                            builder.
                                                    addTracks(files, titles, descriptions, trackTypes).
                                                    build();
                                }
                            }
                        }
                    }

                    // Checked before updatedPlaylist, so a builder cancelled mid-run is reported
                    // as cancelled even if build still returned a playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled())
                    {
                        // cancelled during expansion process
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (updatedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the pre-expansion playlist object; currentPlaylist
                        // is replaced on the next line.
                        AudioService.onPlaylistExpanded(playlist);
                        if ((currentPlaylist = updatedPlaylist) != null)
                        {
                            broadcastPlaylistExpanded(updatedPlaylist.id);
                        }
                        // The save runs at once on the same worker thread, so its SAVED or
                        // ERROR_SAVING status replaces EXPANDED.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(updatedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // savePlaylist sets SAVING again itself and saves whatever currentPlaylist holds
                // at this moment.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, String updatedPlaylistId)
    {
        // Each broadcast goes only through LocalBroadcastManager, so it stays inside this app's
        // process; CATEGORY_DEFAULT lets filters that declare that category match.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // status here is the value loadPlaylist left, read from the volatile field on the worker
        // thread.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(String updatedPlaylistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Load errors pass a filename and expand errors pass a playlist id; each extra is added only
     * when non-null, so receivers must allow either one to be missing.
     */
    private void broadcastError(String filename, String originalPlaylistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (originalPlaylistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
