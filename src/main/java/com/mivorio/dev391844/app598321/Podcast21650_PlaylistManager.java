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
 * A service that loads, expands and saves playlists in the background
 * and reports the results through local broadcasts.
 * 
 * @see IntentService the superclass, for more information on how to use IntentService.
 */
public class Podcast21650_PlaylistManager extends IntentService {
	/**
	 * Set only by a CANCEL intent in onStartCommand and never reset, so once cancelled every later
	 * LOAD or EXPAND on this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	
	private interface Action {
		private static String getPrefix() {
			return "com.mivorio.dev391844.app598321.Podcast21650.PlaylistManager.";
		}
		String LOAD = getPrefix() + "action.LOAD";
		String SAVE = getPrefix() + "action.SAVE";
		String EXPAND = getPrefix() + "action.EXPAND";
		String CANCEL = getPrefix() + "action.CANCEL";
	}
	
	private interface Extra {
		private static String getPrefix() {
			return "com.mivorio.dev391844.app598321.PlaylistManager.extra.";
		}
		String FILENAME = getPrefix() + "FILENAME";
		String PLAYLIST_ID = getPrefix() + "PLAYLIST_ID";
		String MAX_AGE_MILLISECS = getPrefix() + "MAX_AGE_MILLISECS";
		String SAVE_AFTER_EXPANDING = getPrefix() + "SAVE_AFTER_EXPANDING";
		String STATUS = getPrefix() + "STATUS";
		String FILES_RES_ID = getPrefix() + "FILES_RES_ID";
		String TITLES_RES_ID = getPrefix() + "TITLES_RES_ID";
		String DESCRIPTIONS_RES_ID = getPrefix() + "DESCRIPTIONS_RES_ID";
		String TRACK_TYPES_RES_ID = getPrefix() + "TRACK_TYPES_RES_ID";
	}
	
	private interface BroadcastAction {
		private static String getPrefix() {
			return "com.mivorio.dev391844.app598321.Podcast21650.PlaylistManager.broadcast.";
		}
		String PLAYLIST_LOADED = getPrefix() + "PLAYLIST_LOADED";
		String PLAYLIST_SAVED = getPrefix() + "PLAYLIST_SAVED";
		String PLAYLIST_EXPANDED = getPrefix() + "PLAYLIST_EXPANDED";
		String ERROR = getPrefix() + "ERROR";
		String PLAYLIST_NOT_LOADED = getPrefix() + "PLAYLIST_NOT_LOADED";
	}
	
	/**
	 * Mirrors the value persisted to shared preferences by setStatus; broadcastError reads this
	 * field, so set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives each service instance; LOAD and EXPAND replace it, and SAVE
	 * writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * @param filename the playlist file to load
	 * @return a service intent to load the specified Playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 disables the staleness check in loadPlaylist, so the stored playlist
		// loads whatever its timestamp.
		Intent intent = new Intent(Action.LOAD, null, context, Podcast21650_PlaylistManager.class);
		intent.putExtra(Extra.FILENAME, filename);
		intent.putExtra(Extra.MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Loads the playlist object from storage
	 * @return the loaded playlist object, or null if it
	 * could not be loaded or is older than the maximum age
	 */
	private Playlist loadPlaylist(String filename, long maxagemsecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (null != loader) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					playlist = null;
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long timestamp = loader.timestamp;
					// Age of the stored playlist in milliseconds; a negative value means the
					// stored timestamp is in the future.
					long cutoff = now - timestamp;
					// With a positive limit, a future timestamp or an age over the limit counts as
					// stale; for example, a limit of 86400000 rejects a playlist saved 90000000 ms
					// ago.
					if (maxagemsecs > 0 && (cutoff < 0 || cutoff > maxagemsecs)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Notifies the audio service only when a playlist was actually read.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	public static String getActionPrefix() {
		return Action.getPrefix();
	}
	
	/**
	 * Retrieves the playlist status from shared preferences
	 * @param context the context from which to retrieve the shared preferences
	 * @return the playlist status retrieved, or {@link PlaylistStatus#UNKNOWN}
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus DEFAULT = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = DEFAULT;
		SharedPreferences prefs = 
			context.getSharedPreferences("com.mivorio.dev391844.app598321.Podcast21650.PlaylistManager", Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
		// constant.
		if (null != prefs && prefs.contains("STATUS"))
			status = 
				PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));  
		return status;
	}
	
	/**
	 * Sets the current in-memory playlist
	 * @param playlist the playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = 
			getSharedPreferences(
				"com.mivorio.dev391844.app598321.Podcast21650.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously, so other components polling readStatus see the new
				// status at once.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input falls through to the error status and broadcast below.
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Return here skips the error status and broadcast that follow.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BroadcastAction.PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BroadcastAction.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.STATUS, status.name());
		if (null != filename) 
			intent.putExtra(Extra.FILENAME, filename);
		if (null != id) 
			intent.putExtra(Extra.PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Creates an IntentService. Invoked by your subclass's constructor.
	 */
	public Podcast21650_PlaylistManager() {
		super("Podcast21650_PlaylistManager");
	}

	/**
	 * @return the current in-memory version of the playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param context used to access shared preferences
	 * @return whether the playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context used to access shared preferences 
	 * @return whether the playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context used to access shared preferences 
	 * @return whether the playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		PlaylistStatus status = this.status;
		// An in-progress save is left running rather than cancelled when the service is destroyed.
		if (PlaylistStatus.SAVING != status && null != loader && 
			(loader.isReading() || loader.isWriting())) {
			loader.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same Service, but it will not hold up anything else. When all requests
	 * have been handled, the IntentService stops itself, so you should not call
	 * {@link #stopSelf}.
	 * 
	 * @param intent The value passed to {@link Context#startService(Intent)}.
	 *               This may be null if the service is being restarted after
	 *               its process has gone away; see
	 *               {@link Service#onStartCommand}
	 *               for details.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			if (Action.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Extra.FILENAME);
				// default maximum age is one day
				long maxagemsecs = 
					intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 
						86400000L);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxagemsecs);
				// Checked after loading so a cancel that arrived during the load suppresses the
				// loaded broadcast.
				if (cancelled || 
					(null != loader && loader.isCancelled()) ||
					(null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (null != playlist) {
					Intent broadcast = new Intent();
					broadcast.setAction(BroadcastAction.PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(Extra.FILENAME, filename);
					broadcast.putExtra(Extra.PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BroadcastAction.PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING) so
					// receivers can tell why nothing loaded.
					broadcast.putExtra(Extra.STATUS, status.name());
					broadcast.putExtra(Extra.FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			} 
			if (Action.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (null == playlist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = playlist.id;
				Playlist tmp = null;
				int filesid = intent.getIntExtra(Extra.FILES_RES_ID, 0);
				int titlesid = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
				int descid = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
				int typesid = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(Extra.FILENAME);
				// A missing filename (null) still counts as available here; only an empty string
				// disables saving.
				boolean citeIsAvailable = !"".equals(filename); 
				boolean saveAfterExpanding = 
					citeIsAvailable && 
					intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					tmp = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (null != resources) {
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
						if (null != expander) {
							// Each resource id defaults to 0 when its extra is missing.
							String[] files = resources.getStringArray(filesid);
							String[] titles = resources.getStringArray(titlesid);
							String[] descriptions = resources.getStringArray(descid);
							String[] trackTypes = resources.getStringArray(typesid);
							expander.mode = playlist.mode;
							expander.playOrder = playlist.playOrder;
							expander.repeatMode = playlist.repeatMode;
							expander.detailActivityClassName = playlist.detailActivityClassName;
							tmp = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Also catches a cancel that arrived while tracks were being added.
				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (null != tmp) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the original playlist, not the expanded one stored just below.
					AudioService.onPlaylistExpanded(playlist);
					Intent broadcast = new Intent();
					broadcast.setAction(BroadcastAction.PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = tmp;
					broadcast.putExtra(Extra.PLAYLIST_ID, tmp.id);
					broadcastManager.sendBroadcast(broadcast);
					if (saveAfterExpanding) 
						this.savePlaylist(tmp, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
				return;
			} 
			if (Action.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Extra.FILENAME);
				savePlaylist(currentPlaylist, filename);
				return;
			} 
			if (Action.CANCEL.equals(action)) {
				// no-op
				return;
			}
		} 
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent because that runs one intent at a time;
			// this flags the running load or expand immediately.
			if (Action.CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// Stops the service; onDestroy then cancels any store or builder still pending or
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
