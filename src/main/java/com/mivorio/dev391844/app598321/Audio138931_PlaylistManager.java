/*
 * Runs load, expand and save requests for a playlist on the service's worker thread, one intent at
 * a time, and reports each outcome with a local broadcast. Each step records a PlaylistStatus in
 * the volatile field and in shared preferences, so the static isLoading, isExpanding and isSaving
 * checks can read progress from any context. A loaded or expanded playlist is kept in a static
 * field that later EXPAND and SAVE intents read, so EXPAND needs an earlier successful LOAD or a
 * call to setCurrentPlaylist. CANCEL is acted on in onStartCommand, on the main thread, by setting
 * flags that the worker checks after each stage.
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
 * Loads or expands a playlist in background and
 * saves it if desired.
 */
public class Audio138931_PlaylistManager extends IntentService {

	public Audio138931_PlaylistManager() {
		super("Audio138931_PlaylistManager");
	}
	
	/**
	 * Static, so it outlives each service instance; written by a successful LOAD or EXPAND and by
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Builds an explicit LOAD intent whose action matches the string tested in onHandleIntent;
	 * because it always sends a maximum age of 0, the one-day default there never applies to
	 * intents made here.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		String action = Audio138931_PlaylistManager.getActionPrefix() + "action.LOAD";
		Intent intent = new Intent(action, null, context, Audio138931_PlaylistManager.class);

		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFileName);
		
		// A maximum age of zero disables the staleness check.
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
		
	/**
	 * Loads a playlist from local storage and
	 * returns it.  Returns null if there is
	 * no such locally stored playlist, or if
	 * it is stale.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		// Returns null when the file is missing, unreadable, stale or cancelled, and sets the
		// matching status; for example, with a maximum age of 86400000 and a stored timestamp
		// 90000000 ms old, the age exceeds the limit, so the status is STALE and null is returned.
		// A timestamp in the future gives a negative age, which is also treated as stale.
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			// UNKNOWN here means "no exception seen"; a cancelled open leaves it
			// unchanged, so no status is written for that case.
			PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
			try {
				// Captured before open, so the time spent opening the file counts towards the
				// playlist's age.
				long now = System.currentTimeMillis();
				
				// The store's cancelled and failed state and its timestamp are only read after
				// open returns; a CANCEL arriving meanwhile sets the store's mode from the main
				// thread.
				loader.open(this, playlistFileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long playlistAge = now - loader.timestamp;
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {				
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (!loader.isCancelled()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException ex) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (PlaylistStatus.UNKNOWN != errorStatus) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}
	
	/**
	 * Current status of the playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Object which loads a playlist from or saves it
	 * to local storage.
	 */
	private volatile Playlist.PlaylistStore loader;

	/**
	 * Object which expands a playlist with the track
	 * details held in resource arrays.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Flag indicating that the current activity
	 * must end without completing its work.
	 */
	private volatile boolean cancelled;
	
	private static final String PREFS_NAME = "com.mivorio.dev391844.app598321.Audio138931.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	private static final String EXTRA_PREFIX = "com.mivorio.dev391844.app598321.PlaylistManager.";

	
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		// Action strings are built from this prefix, for example PREFS_NAME followed by
		// ".action.LOAD".
		return PREFS_NAME + '.';
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}

	/**
	 * EXPANDING also counts as loading, and isSaving likewise counts EXPANDING, because an
	 * expansion may end with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast method uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any loading or saving still in progress,
		// unless the playlist is being saved.
		
		if (PlaylistStatus.SAVING != status) {
			// It may not already have been initialised.

			if (loader != null) {
				// Setting the store's mode to CANCELLED is how a read or write in progress is
				// stopped; the builder is cancelled whatever the status is.
				if (loader.isReading() || loader.isWriting()) {
					loader.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
				}
			}
		}
		if (expander != null) {
			// It may already have finished
			// expanding.

			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i) {
		if (i == null) {
			return;
		}
		String action = i.getAction();
		if ((getActionPrefix() + "action.LOAD")
				.equals(action)) {

			setStatus(PlaylistStatus.LOADING);
			String playlistFileName = i.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// The one-day default (86400000 ms) only applies when the intent has no age extra.
			long maxAgeMillis = i.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);
			
			// An empty name still appears in the error broadcast, since broadcastError only leaves
			// out a null filename.
			if (playlistFileName == null || "".equals(playlistFileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);

			} else {
				Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMillis);
				
				// Checked even when a playlist was read, so a cancelled load never replaces
				// currentPlaylist; the builder check sees one left over from an earlier EXPAND in
				// this service instance.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {

						Intent resultIntent = new Intent();
						resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set before the broadcast so receivers can call getCurrentPlaylist as
						// soon as it arrives.
						currentPlaylist = loadedPlaylist;

						resultIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFileName);
						resultIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", loadedPlaylist.id);
						localBroadcastManager.sendBroadcast(resultIntent);						
					}
				} else {
					// Notify the activity that we could not
					// load the named playlist.
					
					Intent resultIntent = new Intent();
					resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					resultIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
					resultIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFileName);
					localBroadcastManager.sendBroadcast(resultIntent);
				}
			}			
		} else if ((getActionPrefix() + "action.EXPAND")
				.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist loadedPlaylist = currentPlaylist;
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = loadedPlaylist.id;
			// Every id defaults to 0 when its extra is absent, and getStringArray needs a real
			// array resource id, so callers must supply all four.
			int groupNamesResId = i.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
			int groupCodesResId = i.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
			int groupTypesResId = i.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
			int groupLocationsResId = i.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
			String playlistFileName = i.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// An empty file name turns off saving; a null name still reads the flag, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(playlistFileName)
					? false
					: i.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
							false);

			Playlist expandedPlaylist = null;
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
				
			} else {
				Resources resources = getResources();
				if (resources != null) {
					// Now combine the playlist with the
					// resources to expand it.

					expander = new Playlist.PlaylistBuilder(loadedPlaylist.id,
							loadedPlaylist.folder);
					
					if (expander != null) {
						String[] groupNamesArray = resources
								.getStringArray(groupNamesResId);
						String[] groupCodesArray = resources
								.getStringArray(groupCodesResId);
						String[] groupTypesArray = resources
								.getStringArray(groupTypesResId);
						String[] groupLocationsArray = resources
								.getStringArray(groupLocationsResId);

						// Copies the loaded playlist's playback settings so that the built
						// playlist keeps them.
						expander.mode = loadedPlaylist.mode;
						expander.playOrder = loadedPlaylist.playOrder;
						expander.repeatMode = loadedPlaylist.repeatMode;
						expander.detailActivityClassName = loadedPlaylist.detailActivityClassName;
						expandedPlaylist = expander.addTracks(groupNamesArray,
										groupCodesArray, groupTypesArray,
										groupLocationsArray)
								.build();
					}
				}
			}
			
			// Catches a cancel that landed during addTracks or build.
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null) {

				// Update application state.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(loadedPlaylist);

				// Notify the activity that it can get
				// the results from application state.

				if (expandedPlaylist != null) {

					Intent resultIntent = new Intent();
					resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Replaced before the broadcast so receivers read the expanded playlist.
					currentPlaylist = expandedPlaylist;

					resultIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(resultIntent);
				}
				
				// Save the expanded playlist now
				// if that was requested.
				if (saveAfterExpanding) {					
					// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
					// finally SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, playlistFileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ((getActionPrefix() + "action.SAVE")
				.equals(action)) {	
			setStatus(PlaylistStatus.SAVING);
			// Saves whichever playlist is current, which may be null if nothing has been loaded
			// yet.
			savePlaylist(currentPlaylist, i.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
		} else if ((getActionPrefix() + "action.CANCEL")
				.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	/**
	 * Handles cancellation requests as soon as they
	 * arrive, before the queued intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Runs on the main thread while the worker may be busy, which is why these fields
				// are volatile; the worker checks them after each stage.
				cancelled = true;

				if (loader != null) {
					loader.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf with no id ends the service, which leads to onDestroy; the CANCEL
				// intent is still passed to super, and onHandleIntent then does nothing with it.
				stopSelf();
			}
	    }
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves the playlist to local storage,
	 * updates the status and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		if (playlistToSave == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);			

		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader, so onDestroy and CANCEL act on the store that is doing the save.
			loader = new Playlist.PlaylistStore(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	private void broadcastPlaylistSaved(String playlistFileName) {
		
		Intent resultIntent = new Intent();
		resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		resultIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFileName);
		localBroadcastManager.sendBroadcast(resultIntent);
	}

	private void setStatus(PlaylistStatus status) {
		// The field supplies the status for this instance's broadcasts, and the preference lets
		// other components read it; commit writes synchronously, so the value is stored before the
		// broadcast that follows.
		this.status = status;
		putStatusPref(KEY_STATUS, status);
	}

	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}		
	}

	/**
	 * The current status name is always included; the filename and playlist id are added only when
	 * they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			resultIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(resultIntent);
	}
}
