/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * around one static current playlist that loading sets, expansion replaces and saving writes out.
 * Each step records its progress through setStatus, which keeps the value in a volatile field and
 * in SharedPreferences, so the static helpers can query it from an activity without binding to the
 * service. Results go out as LocalBroadcastManager intents whose actions start with
 * getActionPrefix. A CANCEL intent is handled in onStartCommand on the main thread, and onDestroy
 * also cancels unfinished reads, writes and expansion.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio138934_PlaylistManager extends IntentService {

    /**
     * Last value passed to setStatus. Error and not-loaded broadcasts copy its name. It is
     * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store used by the most recent load or save. It is replaced on each call and kept so that
     * cancellation can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so it is shared by every instance of the service. LOAD sets it only on success,
     * EXPAND replaces it with the expanded copy, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared in this class, so it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    public Audio138934_PlaylistManager() {
        super("Audio138934_PlaylistManager");
    }

    /**
     * Reads the same preferences file and "STATUS" key that writeStatus uses, and returns UNKNOWN
     * when nothing has been stored. A stored string that is not a PlaylistStatus constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = activity.getSharedPreferences("com.mivorio.dev391844.app598321.Audio138934.PlaylistManager", 0);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns null for every outcome except a fresh playlist, and records which outcome it was in
     * status. Only the fresh path notifies AudioService. If the store reports cancelled without
     * failing, the status stays LOADING, and onHandleIntent picks up the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxOldnessMilliSecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistStore();
        if (playlistFile != null) {
            try {
                // The time is taken before open, so the age is measured from the start of the load
                // and not from after the file read.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = now - playlistFile.timestamp;
                    // A zero or negative maximum turns the age check off. Example: maxOldness
                    // 86400000 and a timestamp 90000000 ms old gives STALE. A timestamp in the
                    // future gives a negative age, which also counts as stale.
                    if (maxOldnessMilliSecs > 0 && (age < 0 || age > maxOldnessMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.isFailed()) {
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

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise a
     * successful save ends in SAVED followed by a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistStore(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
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

    /**
     * The status extra lets receivers tell the failure kinds apart with a single ERROR action.
     * Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Assigned in onCreate, so every broadcast method depends on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets callers provide the playlist that a later EXPAND or SAVE intent will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Receivers must register for this prefix followed by "broadcast.ERROR",
     * "broadcast.PLAYLIST_LOADED" and so on.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev391844.app598321.Audio138934.PlaylistManager.";
    }

    /**
     * Updates the field and the preferences together, so in-service code and the static helpers
     * see the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev391844.app598321.Audio138934.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored by the time setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * This and the two checks below read the persisted status, not the field. A value written
     * before the service stopped is still returned until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper activity) {
        return readStatus(activity) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        final PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        final PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check. LOAD intents without this extra default to
     * 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.mivorio.dev391844.app598321.Audio138934.PlaylistManager.action.LOAD", null, context, Audio138934_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save that is under way is left to finish. In any other state, a store still reading or
        // writing is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            // cancel an unfinished load or save
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
            }
        }
        // Pending or running expansion is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev391844.app598321.Audio138934.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME");
                // When the extra is missing, a playlist counts as stale once it is older than one
                // day.
                final long maxOldnessMilliSecs = intent.getLongExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !filename.equals("")) {
                    final Playlist playlist = loadPlaylist(filename, maxOldnessMilliSecs);
                    // Cancellation is checked first, so a playlist that loaded but was cancelled
                    // is neither kept nor announced as loaded.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the current one before the broadcast is
                            // sent, so receivers can fetch it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING. The status extra tells the
                        // receiver which one it is.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev391844.app598321.Audio138934.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // This local copy shadows the static field, so the whole expansion works on the
                // playlist as it was when the intent started.
                final Playlist currentPlaylist = Audio138934_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;

                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // All four ids default to 0 and go straight to getStringArray. A missing extra
                    // makes that call throw Resources.NotFoundException, which nothing here
                    // catches.
                    final int fileListResId = intent.getIntExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titleResId = intent.getIntExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionResId = intent.getIntExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeResId = intent.getIntExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test. With the flag set, savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current id and folder and copies its
                            // mode, order, repeat mode and detail class, so the expanded playlist
                            // keeps the settings and id of the one it replaces.
                            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(fileListResId);
                                final String[] titles = resources.getStringArray(titleResId);
                                final String[] descriptions = resources.getStringArray(descriptionResId);
                                final String[] trackTypes = resources.getStringArray(trackTypeResId);
                                playlistExpander.mode = currentPlaylist.mode;
                                playlistExpander.playOrder = currentPlaylist.playOrder;
                                playlistExpander.repeatMode = currentPlaylist.repeatMode;
                                playlistExpander.detailActivityClassName = currentPlaylist.detailActivityClassName;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build, so a cancel that arrives while tracks are being added
                    // takes precedence over the result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist from before expansion. The static
                        // field is replaced with the expanded one only after this call.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio138934_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so receivers see
                        // PLAYLIST_EXPANDED before any PLAYLIST_SAVED or save error.
                        if (save_after_expanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev391844.app598321.Audio138934.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the static playlist holds. If it is null, savePlaylist changes
                // the status to ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev391844.app598321.Audio138934.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind queued work. The super call still queues the CANCEL intent, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev391844.app598321.Audio138934.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
