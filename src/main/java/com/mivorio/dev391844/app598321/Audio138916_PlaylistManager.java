/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * through local broadcasts and recording a status name in private shared preferences.
 * onHandleIntent dispatches ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE. Load reads a PlaylistStore
 * and checks its age, expand builds a new playlist from resource string arrays on top of the
 * current one, and save writes the current one. The static currentPlaylist carries the result of
 * one request to the next. onStartCommand and onDestroy run on the main thread and cancel the
 * volatile store and builder that the worker is using. The static status helpers read the
 * persisted status, so other components can check progress without binding to the service.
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

public class Audio138916_PlaylistManager extends IntentService {
	
	private static final String LOG_TAG = "Audio138916_PlaylistManager";
    
    /**
     * Every ACTION_ constant begins with this prefix, and every broadcast action begins with
     * BROADCAST_PREFIX, which is built from it.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev391844.app598321.Audio138916.PlaylistManager.";
    
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    
    public static final String ACTION_LOAD = 
		"com.mivorio.dev391844.app598321.Audio138916.PlaylistManager.action.LOAD";
    
	public static final String ACTION_SAVE = 
		"com.mivorio.dev391844.app598321.Audio138916.PlaylistManager.action.SAVE";

	public static final String ACTION_EXPAND = 
		"com.mivorio.dev391844.app598321.Audio138916.PlaylistManager.action.EXPAND";

	public static final String ACTION_CANCEL = 
		"com.mivorio.dev391844.app598321.Audio138916.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
		
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
		
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
		
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
		
	public static final String BROADCAST_ERROR = 
		BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME";
	
	/**
	 * A value of zero or less turns the age check in loadPlaylist off. When the extra is absent,
	 * the one-day default applies.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev391844.app598321.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * All four resource-id extras default to 0 when absent, so an expand request must supply every
	 * one of them for getStringArray to find the arrays.
	 */
	public static final String EXTRA_FILES_RESOURCE = "com.mivorio.dev391844.app598321.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RESOURCE = "com.mivorio.dev391844.app598321.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RESOURCE = "com.mivorio.dev391844.app598321.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RESOURCE = "com.mivorio.dev391844.app598321.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev391844.app598321.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = "com.mivorio.dev391844.app598321.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev391844.app598321.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Name of the shared preferences file that holds the status.
	private static final String PREFS_NAME = "com.mivorio.dev391844.app598321.Audio138916.PlaylistManager";
	
	// Assume one day maximum cache time.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	
	/**
	 * Written by the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel a read or write in progress, hence volatile.
	 */
	private volatile Playlist.PlaylistStore store;
	
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Set only by onStartCommand and never cleared here, so once set it affects every later
	 * request this instance handles.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a single service instance; load and expand replace it, and save and
	 * expand read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the status; setStatus also persists it so that the static getStatus
	 * helpers can see it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio138916_PlaylistManager() {
		// The name passed here becomes the name of the worker thread.
		super(LOG_TAG);
	}
	
	public static String actionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio138916_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age disables the age check, so this load accepts the stored playlist however
		// old its timestamp is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null whenever no playlist is read, whether it is stale, missing, failed or
	 * cancelled. A cancelled store sets no status, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
                // Taken before opening, so the time spent in open does not count toward the age.
                long now = java.lang.System.currentTimeMillis();
				// Try to open the store.
				store.open(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
                    // Example: maxAge 86400000 and a timestamp two hours old give storeAge
                    // 7200000, which is in range, so the playlist is FRESH. A timestamp in the
                    // future makes storeAge negative, which counts as STALE.
                    long storeAge = now - store.timestamp;
					// Does it contain the playlist within the specified time?
					if (maxAge <= 0 ||
							((storeAge >= 0) && (storeAge <= maxAge))) {
						// Yes, so load playlist from store.
						result = store.readPlaylist(this);
						// Hook up the loaded playlist to the service's playlist.
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent publishes it
						// and broadcasts the result.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						// No, so the time stamp is too old.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				// FileNotFoundException is an IOException, so it must be caught first to be
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = 
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
			String status = sharedPrefs.getString("STATUS", 
				PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to the ERROR_SAVING broadcast
		// at the end.
		if ((playlist != null) && (null != filename) && !(filename.equals(""))) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (null == store) { return; }
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the error path below, which otherwise runs after a caught
				// IOException.
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisting on every change keeps the static helpers in step with the field.
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != sharedPrefs) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
			if (null != edit) {
				edit.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is readable
				// as soon as setStatus returns.
				edit.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set before onHandleIntent runs, since every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store is left running while SAVING, so a save in progress can complete even as the
		// service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (null != store) && (store.isReading() || store.isWriting())) {
			store.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
		}
		if ((null != builder) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action, so there is nothing to do.
		if (intent == null) { return; }
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is recorded before the filename check, so a missing filename moves it
			// straight to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = 
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
									DEFAULT_MAX_AGE_MILLISECS);
			if ((null != filename) && !filename.equals("")) {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Three cancellation sources are checked. The builder may still hold one from an
				// earlier ACTION_EXPAND, because the field is never cleared.
				if (!cancelled && (null == store || !store.isCancelled()) &&
					(null == builder || !builder.isCancelled())) {
					if (playlist != null) {
						if (null != playlist) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, so receivers can fetch it with
							// getCurrentPlaylist.
							Audio138916_PlaylistManager.setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					// Cancelled in the background!
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on whatever a previous load or expand left here; if nothing is
            // there, the request reports ERROR_EXPANDING with no id.
            final Playlist toExpand = Audio138916_PlaylistManager.getCurrentPlaylist();
			if (toExpand != null) {
				String playlistID = toExpand.id;
				final int filesId = 
					intent.getIntExtra(EXTRA_FILES_RESOURCE, 0);
				final int titlesId = 
					intent.getIntExtra(EXTRA_TITLES_RESOURCE, 0);
				final int descriptionsId = 
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE, 0);
				final int trackTypesId = 
					intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE, 0);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename passes this test, but
				// savePlaylist then rejects it and reports ERROR_SAVING.
				final boolean saveAfter = (!"".equals(filename)) && 
	                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				// Checked before any resources are read, so a cancel sent earlier skips the build
				// entirely.
				if (cancelled) { 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.id); 
					return;
				}
				else if (toExpand != null) {
					// Get the application resources.
					final Resources res = getResources();
					if (null != res) {
						// Build the new playlist.
						builder = new Playlist.PlaylistBuilder(toExpand.id, toExpand.folder);
						if (null != builder) {
							// Get the string arrays.
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = 
								res.getStringArray(descriptionsId);
							String[] trackTypes = 
								res.getStringArray(trackTypesId);
							// Finish initializing the builder from the playlist
							// to expand, and then use it to make a new playlist
							// that contains the arrays of data. 
							final Playlist.PlaylistBuilder expander = builder;
							// Id and folder come from the constructor, and these playback settings
							// are copied so the expanded playlist behaves like its base.
							expander.mode = toExpand.mode;
							expander.playOrder = toExpand.playOrder;
							expander.repeatMode = toExpand.repeatMode;
							expander.detailActivityClassName = toExpand.detailActivityClassName;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// builder.cancel() may be called from the main thread while build runs, so the
				// builder's own flag is checked after building.
				if ((builder != null) && builder.isCancelled()) {
					// Cancelled in the background!
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
	                // Notify the service that this playlist has been expanded.
	                AudioService.onPlaylistExpanded(toExpand);
					if (null != playlist) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the current playlist means a later ACTION_SAVE writes the
						// expanded version.
						Audio138916_PlaylistManager.setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Save after expanding if requested.
					if (saveAfter) {
						// Runs on the same worker thread, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist toSave = Audio138916_PlaylistManager.getCurrentPlaylist();
			final String filename =
				intent.getStringExtra(EXTRA_FILENAME);
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist(toSave, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel acts at once instead of
	 * waiting behind queued requests. The intent is still passed to super, and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != store) {
					store.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
				}
				if (null != builder) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastError(String filename, String playlistID) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which stage failed, for example CANCELLED_LOADING or
		// ERROR_EXPANDING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistID) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as busy for both loading and saving, because an expand request can end with
	 * a save when SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}
}
