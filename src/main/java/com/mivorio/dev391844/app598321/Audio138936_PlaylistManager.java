/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the resulting playlist in a static field shared across service instances.
 * onHandleIntent dispatches on the intent action. Load reads a file through a
 * Playlist.PlaylistStore and rejects it if too old; expand rebuilds the current playlist from four
 * string-array resources with a Playlist.PlaylistBuilder and can then save it; save writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, which the static readStatus helpers query, and reports results through local
 * broadcasts. Cancel requests are caught in onStartCommand on the main thread, which sets flags
 * and cancels the in-flight loader or builder that the worker thread checks after each step.
 */
package com.mivorio.dev391844.app598321;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Performs loading, expanding and saving of the current Playlist on the service's worker thread.
 */
public class Audio138936_PlaylistManager extends IntentService
{
	/**
	 * Private, so within this class only createLoadIntent builds load requests.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev391844.app598321.Audio138936.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev391844.app598321.Audio138936.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev391844.app598321.Audio138936.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev391844.app598321.Audio138936.PlaylistManager.action.CANCEL";

	/**
	 * Filename 
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME";

	/**
	 * Maximum allowed age of a stored playlist in milliseconds; older ones are reported as stale.
	 */
	private static final String EXTRA_MAX_EXPANSION_AGE = "com.mivorio.dev391844.app598321.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Resource identifier for lists of media files (uris)
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev391844.app598321.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Resource identifier for lists of media titles
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev391844.app598321.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Resource identifier for lists of media descriptions
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev391844.app598321.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Resource identifier for lists of media types
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev391844.app598321.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * If set, the playlist will be saved after expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev391844.app598321.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Playlist ID
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev391844.app598321.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Loaded status - one of the values of PlaylistStatus
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev391844.app598321.PlaylistManager.extra.STATUS";

	// Broadcast actions
	static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev391844.app598321.Audio138936.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev391844.app598321.Audio138936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev391844.app598321.Audio138936.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev391844.app598321.Audio138936.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.mivorio.dev391844.app598321.Audio138936.PlaylistManager.broadcast.ERROR";


	/**
	 * Used only when a load intent carries no max-age extra; createLoadIntent always supplies 0,
	 * which turns the age check off.
	 */
	private static final long DEFAULT_MAX_EXPANSION_AGE = (long)DateUtils.DAY_IN_MILLIS; // 1 day

	// Current playlist, kept across service instances
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read these to
	 * cancel work that onHandleIntent started on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * Set only by a cancel request and not cleared in this class, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager;

	// Shared preferences holding the status of this manager. Update readStatus if we change this.
	private static final String PREFERENCES_NAME = "com.mivorio.dev391844.app598321.Audio138936.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static String getPreferencesName() {
		return "com.mivorio.dev391844.app598321.Audio138936.PlaylistManager.";
	}

	/**
	 * Mirrors the last setStatus call; error and not-loaded broadcasts report this value, so it
	 * must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an intent that loads the playlist in the supplied file without any age limit.
	 *  
	 * @param context
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit component, so the intent reaches this service whatever its action string.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio138936_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero age makes loadPlaylist skip the staleness test, because that test requires
		// maxExpansionAge > 0.
		intent.putExtra(EXTRA_MAX_EXPANSION_AGE, 0L);
		return intent;
	}

	/**
	 * Loads the playlist contained in filename if present.
	 */
	private Playlist loadPlaylist(final String filename, final long maxExpansionAge) {

		Playlist playlist = null;
		// Stored in the field so that a cancel arriving during open can mark this particular store
		// as cancelled.
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// Time is taken before open, so time spent opening does not count toward the
				// playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.open(this, filename);

				// Stop if cancelled or failed
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				long ageMillisecs = currentTime - loader.timestamp;
				// Example: with a one-day limit of 86400000 ms and a stored timestamp 90000000 ms
				// old, the age exceeds the limit and the file is STALE; a negative age, meaning
				// the timestamp is later than now, is also treated as STALE.
				if ((maxExpansionAge > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxExpansionAge))) {
					setStatus(PlaylistStatus.STALE);					
					return null;
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before onHandleIntent replaces currentPlaylist and
					// broadcasts the load.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the current playlist to disk.
	 */
	private void savePlaylist(final Playlist currentPlaylist, final String filename) {
		// A null playlist or a null or empty filename skips straight to the error status and
		// broadcast below.
		if ((currentPlaylist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(currentPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The early return means the error status and broadcast below are reached only on
				// invalid arguments or an IOException.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status field as the reason, so callers call setStatus first; the filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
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

	/**
	 * Broadcasts the fact that a playlist has been saved
	 * 
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);					

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The static field is shared across service instances; onHandleIntent also replaces it after a
	 * successful load or expand.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets the current playlist.
	 * 
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the last stored status of the playlist manager.
	 * 
	 * @param contextWrapper
	 * @return
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when nothing has been stored yet; valueOf throws
		// IllegalArgumentException if the stored name matches no PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	/**
	 * These helpers read the persisted status, so they report the last recorded state even when no
	 * service instance is alive.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	} 

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); 
	} 

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); 
	} 

	/**
	 * Writes a status of the playlist manager to the given preference.
	 * 
	 * @param preference
	 * @param statusToWrite
	 */
	private void writeStatus(String preference, PlaylistStatus statusToWrite) {
		// commit writes synchronously, so the new status is visible to readStatus as soon as
		// setStatus returns.
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(preference, statusToWrite.name());
				editor.commit();
			}
		}
	} 

	/**
	 * Keeps the in-memory status and the persisted one in step; every status change in this class
	 * goes through here.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PREF_STATUS, newStatus);
	}

	public Audio138936_PlaylistManager() {
		// The string names the IntentService worker thread.
		super("Audio138936_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every result broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the store is left alone so a write already in progress can finish; the
		// builder is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isReading() || loader.isWriting())) {
				loader.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents lacking the extra fall back to the one-day default; createLoadIntent
				// passes 0 instead.
				final long maxExpansionAge = intent.getLongExtra(EXTRA_MAX_EXPANSION_AGE, DEFAULT_MAX_EXPANSION_AGE);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxExpansionAge);

				// Check if user cancelled
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					

							// Assigned before the broadcast is sent, so receivers calling
							// getCurrentPlaylist see the new playlist.
							Audio138936_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);					
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
						// The status tells receivers why nothing was loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				Resources res = null;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					// Missing resource-id extras default to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the follow-up save; a null filename is not
					// excluded here, but savePlaylist rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion began stops here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						res = getResources();
						if (res != null) {
							// The builder starts from the current playlist's id and folder; the
							// lines below copy mode, play order, repeat mode and detail activity
							// so the expanded playlist keeps those settings.
							this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.folder);
							if (this.expander != null) {
	
								// Resources.getStringArray throws Resources.NotFoundException for
								// an id that names no array, such as the default 0.
								final String[] filesArray = res.getStringArray(filesResId);
								final String[] titlesArray = res.getStringArray(titlesResId);
								final String[] descriptionsArray = res.getStringArray(descriptionsResId);
								final String[] trackTypesArray = res.getStringArray(trackTypesResId);
								
								Playlist.PlaylistBuilder expanderBuilder = expander;
								expanderBuilder.mode = playlistToExpand.mode;
								expanderBuilder.playOrder = playlistToExpand.playOrder;
								expanderBuilder.repeatMode = playlistToExpand.repeatMode;
								expanderBuilder.detailActivityClassName = playlistToExpand.detailActivityClassName;
								expandedPlaylist = expanderBuilder.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}

					// Check if user cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before currentPlaylist is swapped to the
						// expanded playlist below.
						AudioService.onPlaylistExpanded(playlistToExpand);
						
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
	
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save uses the expanded playlist, so the status moves on from
						// EXPANDED to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when no playlist has been loaded or set, so there is nothing to
					// expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here because onStartCommand runs on the main thread at once, while
			// onHandleIntent would only reach the cancel after the running request finished.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any pending or running
				// expansion again.
				stopSelf();
			}
		}
		// The superclass queues every intent, cancel included, for onHandleIntent, where the
		// cancel action does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
