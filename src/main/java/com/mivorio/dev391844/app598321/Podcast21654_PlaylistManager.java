/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a stored playlist,
 * expanding the loaded one with tracks from string-array resources, and saving it. Each step
 * records its progress through setStatus, which keeps the status in a field and in shared
 * preferences, so the static isLoading, isExpanding and isSaving checks can read it from any
 * context. Results go out as local broadcasts, and the last loaded or expanded playlist is kept in
 * a static field that EXPAND and SAVE read, so one of those needs a LOAD (or setLoadedPlaylist)
 * first in the same process. CANCEL is handled in onStartCommand on the main thread, so it can
 * reach a job that is already running.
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

public class Podcast21654_PlaylistManager extends IntentService {

	static final String ACTION_LOAD = "com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev391844.app598321.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev391844.app598321.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev391844.app598321.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev391844.app598321.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev391844.app598321.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev391844.app598321.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev391844.app598321.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev391844.app598321.PlaylistManager.extra.STATUS";

	static final String DEFAULT_NAME = "com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager";
	private static final String PK_STATUS = "STATUS";

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, which is why it is
	 * volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used when a LOAD intent carries no max-age
	 * extra.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and is shared by later LOAD, EXPAND
	 * and SAVE jobs in the same process.
	 */
	private static Playlist loadedPlaylist;
	
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Podcast21654_PlaylistManager() {
		super("Podcast21654_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String playlistFilename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast21654_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 makes loadPlaylist skip the age check, so a stored playlist is read
		// whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the store opened without failure or cancel and passed the age
	 * check; otherwise it returns null and leaves the reason in status. A cancelled open that did
	 * not fail leaves status at LOADING, and onHandleIntent then reports the cancel.
	 */
	private Playlist loadPlaylist(String playlistFilename, long cacheDuration) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistStore();
		if (null != playlistLoader) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.open(this, playlistFilename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Example: with cacheDuration 86,400,000 and a store saved two hours ago,
					// ts_age is 7,200,000 and the playlist is FRESH; a timestamp in the future
					// gives a negative age, which counts as STALE.
					long ts_age = now - playlistLoader.timestamp;
					if (cacheDuration <= 0L
							|| (ts_age >= 0L && ts_age <= cacheDuration)) {
						result = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} 
					else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Falls back to UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus
	 * name makes Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = cw.getSharedPreferences(DEFAULT_NAME, MODE_PRIVATE);
		if (null != sp && sp.contains(PK_STATUS)) {
			value = PlaylistStatus.valueOf(sp.getString(PK_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	public static String getActionPrefix() {
		return DEFAULT_NAME+".";
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Podcast21654_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty name skips the store entirely and reports ERROR_SAVING
	 * with the given name.
	 */
	private void savePlaylist(final Playlist saved, final String targetPlaylistName) {
		if (null == saved || null == targetPlaylistName || "".equals(targetPlaylistName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(targetPlaylistName, null);
	    } else {
			setStatus(PlaylistStatus.SAVING);
	        playlistLoader = new Playlist.PlaylistStore(saved);
			if (null != playlistLoader) {
				try {
					playlistLoader.save(this, targetPlaylistName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(targetPlaylistName);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(targetPlaylistName, null);
				}
	        }
        }
    }

	/**
	 * Must run before broadcastError, which reads the status field for its EXTRA_STATUS value;
	 * commit writes the preference synchronously on the calling thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PK_STATUS, newStatus);	
	}

	private void broadcastSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		final SharedPreferences sp = getSharedPreferences(DEFAULT_NAME, MODE_PRIVATE);
		if (null != sp) {
			final SharedPreferences.Editor spe = sp.edit();
			if (null != spe) {
				spe.putString(key, newStatus.name());
				spe.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so it can be used without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return PlaylistStatus.EXPANDING == ps;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		// EXPANDING counts as loading too, so callers see an expansion as work still in progress.
		return PlaylistStatus.LOADING == ps || PlaylistStatus.EXPANDING == ps;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		// EXPANDING also counts as saving, because an expansion may go on to save.
		return PlaylistStatus.SAVING == ps || PlaylistStatus.EXPANDING == ps;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so nothing may broadcast before onCreate has
		// run.
		broadcastManager =  android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled; only reading or writing done for other jobs
		// is stopped.
		if (PlaylistStatus.SAVING != status) { 
			if (null != playlistLoader && (playlistLoader.isReading() || playlistLoader.isWriting())) {
				playlistLoader.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
			}
		}
		if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		final String action = intent.getAction();
		// Broadcasts exactly one of PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR for each LOAD
		// intent.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the default one-day age applies; createLoadIntent always puts 0
			// instead.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist loadedPlaylist = loadPlaylist(filename,
						maxAgeMillis);
				// A cancel can arrive from onStartCommand while loadPlaylist runs, so all three
				// cancel signals are checked after it returns.
				if (cancelled || (null != playlistLoader && playlistLoader.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

				} else {
					if (null != loadedPlaylist) {
						if (null != loadedPlaylist) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver that calls
							// getLoadedPlaylist sees the new playlist.
							setLoadedPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist loadedPlaylist = getLoadedPlaylist();
			if (null == loadedPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				final String id = loadedPlaylist.id;
				// A missing extra yields 0, which is not a valid resource id, so getStringArray
				// would throw Resources.NotFoundException; callers must supply all four ids.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off even when the save extra is true.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
				Playlist expandedPlaylist = null;
				// A cancel that came in before expansion started ends the job here, before any
				// resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else {
					if (loadedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.folder);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								final Playlist.PlaylistBuilder expander = playlistExpander;
								// The builder takes the loaded playlist's settings, and
								// addTracks adds the resource arrays.
								expander.mode = loadedPlaylist.mode;
								expander.playOrder = loadedPlaylist.playOrder;
								expander.repeatMode = loadedPlaylist.repeatMode;
								expander.detailActivityClassName = loadedPlaylist.detailActivityClassName;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// The expander may be cancelled from onStartCommand or onDestroy while build runs,
				// so its flag is checked again afterwards.
				if (null != playlistExpander && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else {
					if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if (null != expandedPlaylist) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared loaded playlist with the expanded one before
							// broadcasting, so a later SAVE writes the expanded tracks.
							setLoadedPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Status then moves from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING, and a separate SAVED or ERROR broadcast follows the
							// EXPANDED one.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is held statically; if nothing has been loaded, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Marks the loader and expander as cancelled so their own checks and the ones in
				// onHandleIntent notice; stopSelf then leads to onDestroy, which cancels them
				// again if they are still active.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
