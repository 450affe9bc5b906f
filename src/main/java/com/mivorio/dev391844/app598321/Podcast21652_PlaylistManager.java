/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports results to
 * the app through local broadcasts. A load reads a stored playlist through a PlaylistStore, checks
 * its age and publishes it as the static shared playlist. An expand builds a full playlist from
 * that shared playlist plus four string-array resources, and can save the result. Each step
 * records a PlaylistStatus both in a field and in SharedPreferences, so other components can poll
 * it through the static helpers. A cancel request is acted on in onStartCommand, which sets a flag
 * and cancels the current store or builder so the running step can notice.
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

public class Podcast21652_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD = "com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev391844.app598321.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev391844.app598321.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev391844.app598321.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev391844.app598321.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev391844.app598321.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev391844.app598321.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev391844.app598321.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev391844.app598321.PlaylistManager.extra.STATUS";
	
	private static final String PREFERENCES_NAME = "com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager";
	
	private static final String LAST_STATUS = "STATUS";

	/**
	 * Playlist shared with the rest of the app. It is set by a successful load or expand, or by
	 * setSharedPlaylist, and is read as input by the expand and save actions.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * In-memory copy of the last status. broadcastError sends it as EXTRA_STATUS, and onDestroy
	 * checks it to avoid cancelling a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The store, builder and flag are written on the worker thread and cancelled from
	 * onStartCommand or onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Passes a max age of 0, which turns off the age check in loadPlaylist, so a load started this
	 * way never reports STALE.
	 */
	static Intent buildLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast21652_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on every failure and leaves the reason in status: ERROR_LOADING, STALE or
	 * NOT_FOUND. When the store was cancelled, the status is left alone so that onHandleIntent's
	 * cancel check can set CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistStore = new Playlist.PlaylistStore();
		Playlist playlist = null;
		if (playlistStore != null) {
			try {
				// The time is taken before opening, so the time spent opening does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					if (!playlistStore.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long age = now - playlistStore.timestamp;
				// With the one-day default of 86400000 ms, a file stamped 90000000 ms ago is
				// STALE. A negative age, meaning a timestamp in the future, is also treated as
				// stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistStore.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before the LOADED broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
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
	 * Reads the persisted status, so it works without a running service. valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = wrapper.getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(LAST_STATUS)) {
			String s = pref.getString(LAST_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}
	
	/**
	 * Matches the start of the action, broadcast and preference names, but not of the extra keys.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist playlist) {
		Podcast21652_PlaylistManager.sharedPlaylist = playlist;
	}
	
	public Podcast21652_PlaylistManager() {
		super("Podcast21652_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A store that is reading or writing is cancelled unless the status is SAVING, so an
	 * in-progress save is allowed to finish.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isReading() || playlistStore.isWriting())) {
			playlistStore.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Persisted first, so isLoadingOrExpanding reports true while the load runs.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation takes precedence over a null playlist, so a cancelled load reports
				// CANCELLED_LOADING instead of NOT_LOADED.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The status set by loadPlaylist travels in the broadcast, so receivers can tell a
				// stale file from a missing or unreadable one.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				broadcastPlaylistLoaded(playlist, filename);

			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				// Depends on an earlier load or setSharedPlaylist. Without one, expansion fails at
				// once with ERROR_EXPANDING.
				final Playlist collapsedPlaylist = Podcast21652_PlaylistManager.sharedPlaylist;
				if (collapsedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The id is kept aside for the error broadcasts after the build.
				final String collapsedPlaylistId = collapsedPlaylist.id;
				
				final Playlist expandedPlaylist;
				
				// Callers must supply all four array ids, because 0 is not a valid resource id for
				// getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables the save. A null filename passes this test, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel that arrived before the build starts skips the build entirely.
				if (cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, collapsedPlaylist.id);

					expandedPlaylist = null;
					return;

				} else {
				
					if (collapsedPlaylist == null) {
						expandedPlaylist = null;
					} else {
						Resources resources = getResources();
						if (resources == null) {
							expandedPlaylist = null;
						} else {
							// Kept in the field so that onStartCommand or onDestroy can cancel it
							// while addTracks or build runs.
							this.expander = new Playlist.PlaylistBuilder(collapsedPlaylist.id, collapsedPlaylist.folder);
							if (expander == null) {
								expandedPlaylist = null;
							} else {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist inherits the collapsed one's mode, play
								// order, repeat mode and detail activity.
								expander.mode = collapsedPlaylist.mode;
								expander.playOrder = collapsedPlaylist.playOrder;
								expander.repeatMode = collapsedPlaylist.repeatMode;
								expander.detailActivityClassName = collapsedPlaylist.detailActivityClassName;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// Checked after the build, so a cancel during addTracks or build reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, collapsedPlaylistId);
				
				} else {
				
					if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, collapsedPlaylistId);
					} else {
						// This replaces the shared playlist with the expanded one before the
						// optional save writes it.
						broadcastPlaylistExpanded(collapsedPlaylist, expandedPlaylist);
						
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(Podcast21652_PlaylistManager.sharedPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing, handled in onStartCommand
			}
		}
	}

	/**
	 * Sets EXPANDED and passes the collapsed playlist to AudioService. Only then does it publish
	 * the expanded playlist as shared and broadcast its id.
	 */
	private void broadcastPlaylistExpanded(final Playlist collapsedPlaylist,
			final Playlist expandedPlaylist) {
		setStatus(PlaylistStatus.EXPANDED);
		AudioService.onPlaylistExpanded(collapsedPlaylist);
		if (expandedPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = expandedPlaylist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers can fetch the playlist through getSharedPlaylist
			// when the broadcast arrives.
			sharedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * Ends in SAVED with a SAVED broadcast, or in ERROR_SAVING with an error broadcast that
	 * carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set again here because the expand path arrives with status EXPANDED. onDestroy relies on
		// SAVING to leave this store's write alone.
		setStatus(PlaylistStatus.SAVING);
		
		playlistStore = new Playlist.PlaylistStore(playlist);
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change goes to both the field and the preferences, keeping in-process and
	 * cross-component readers in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(LAST_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the next step or
				// broadcast runs.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends whatever status is current, so callers call setStatus before this. A null filename or
	 * id is simply left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * The static checks read the persisted status, not the instance field, so they work from any
	 * component.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return loadStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = loadStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = loadStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Runs on the main thread when the intent arrives, before the intent waits in the worker
	 * queue. This lets a cancel interrupt the step in progress. The CANCEL intent is still queued
	 * by super and is ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
