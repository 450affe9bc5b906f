/*
 * Runs playlist work on the IntentService worker thread: loading a stored playlist, expanding the
 * current one with tracks from string-array resources, and saving it. Each step records its
 * progress in a PlaylistStatus, kept both in a field and in shared preferences so that other
 * components can query it through the static helpers. Results go out as local broadcasts whose
 * actions are the shared prefix plus a broadcast suffix. The loaded or expanded playlist is kept
 * in a static field, so an expand or save needs an earlier load (or setCurrentPlaylist) to have
 * filled it. A cancel request is handled in onStartCommand on the main thread, where it flags the
 * store or builder that the worker thread is using.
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

public class Audio138929_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev391844.app598321.Audio138929.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev391844.app598321.Audio138929.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev391844.app598321.Audio138929.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev391844.app598321.Audio138929.PlaylistManager.action.CANCEL";

	// Broadcast actions, appended to the action prefix
	private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev391844.app598321.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev391844.app598321.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev391844.app598321.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev391844.app598321.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev391844.app598321.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev391844.app598321.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev391844.app598321.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev391844.app598321.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Held in memory so that broadcasts can report it; getStatus reads the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance: load and expand replace it, and save reads
	 * it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread change its mode while the
	 * worker thread uses it.
	 */
	private volatile Playlist.PlaylistStore playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix() {
		return "com.mivorio.dev391844.app598321.Audio138929.PlaylistManager.";
	}

	public Audio138929_PlaylistManager() {
		super("Audio138929_PlaylistManager");
	}

	/**
	 * EXPANDING counts as loading as well, because the expanded playlist replaces the current one.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus st = getStatus(context);
		return st == PlaylistStatus.LOADING ||  st == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, because an expand can go on to save its result when
	 * requested.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus st = getStatus(context);
		return st == PlaylistStatus.SAVING ||  st == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so it works without a running service instance; UNKNOWN is
	 * returned when nothing has been stored yet. valueOf needs the stored text to be a constant
	 * name, as saveStatusPref writes it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences(
				"com.mivorio.dev391844.app598321.Audio138929.PlaylistManager", 0);
		if (p != null) {
			if (p.contains("STATUS")) {
				String s = p.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(s);
			}
		}
		return result;
	}

	/**
	 * Updates the field and the preference together so that broadcasts and the static queries
	 * agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences p = getSharedPreferences(
				"com.mivorio.dev391844.app598321.Audio138929.PlaylistManager", 0);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is visible to getStatus before
				// any broadcast that follows.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left to finish rather than cancelled, while any pending or
		// running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
				playlistFile.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio138929_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A zero max age turns off the staleness check in loadPlaylist, so a load started from
		// this intent accepts a stored file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is one day, 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading, so a playlist that was read before a cancel arrived is
				// discarded, not published.
				if (cancelled
				 ||	(playlistFile != null && playlistFile.isCancelled())
				 ||	(playlistExpander != null && playlistExpander.isCancelled())
						) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(getActionPrefix() + ACTION_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				else {
					Intent i = new Intent();
					i.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename = "";
				boolean saveFoundFiles = false;
				Playlist rawPlaylist = null;
				Playlist expandedPlaylist = null;

				// Expansion builds on the playlist from an earlier load; with none, the method
				// falls through to ERROR_EXPANDING and a bare error broadcast.
				Playlist pl = currentPlaylist;
				if (pl != null) {
					rawPlaylist = pl;
					String newPlaylistId = rawPlaylist.id;

					// The resource ids default to 0, so the intent must supply ids that name
					// string arrays for getStringArray to find them.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then rejects it and
					// reports ERROR_SAVING.
					saveFoundFiles = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled) {
						if (pl != null) {
							Resources res = getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistBuilder(rawPlaylist.id, rawPlaylist.folder);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									playlistExpander.mode = rawPlaylist.mode;
									playlistExpander.playOrder = rawPlaylist.playOrder;
									playlistExpander.repeatMode = rawPlaylist.repeatMode;
									playlistExpander.detailActivityClassName = rawPlaylist.detailActivityClassName;
									// The builder takes the raw playlist's id, folder and play
									// settings, so the expanded playlist keeps the same id.
									expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else {
						// Cancelled before any expander was made, so the cancellation is reported
						// once and nothing further is done.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylist.id);
						return;
					}
					// Covers a cancel from onStartCommand or onDestroy that arrived while the
					// builder was running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(pl);
						Intent i = new Intent();
						i.setAction(getActionPrefix() + ACTION_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast is sent, so
						// receivers that call getCurrentPlaylist see the expanded one.
						currentPlaylist = expandedPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(i);
						if (saveFoundFiles) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newPlaylistId);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else {
				if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					// A null current playlist or a missing filename leads savePlaylist to report
					// ERROR_SAVING.
					savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
					return;
				}
				else {
					if (ACTION_CANCEL.equals(action)) {
						// Cancellation is handled in onStartCommand
					}
				}
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistStore();
		// The method works through a local copy, so one object is used throughout even if the
		// volatile field is reassigned.
		Playlist.PlaylistStore playlistFile = this.playlistFile;
		if (playlistFile != null) {
			try {
				// The time is taken before opening, so the age measures the file against the
				// moment loading began.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = now - playlistFile.timestamp;
					// A negative age means the stored timestamp is in the future, which also
					// counts as stale. For example, with the default limit, a timestamp 90,000,000
					// ms old gives STALE and no playlist.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A new store wrapping the playlist replaces the field, so a later cancel targets this
			// save.
			playlistFile = new Playlist.PlaylistStore(playlist);
			Playlist.PlaylistStore playlistFile = this.playlistFile;
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the playlist or filename is missing or the write throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name reflects whatever setStatus stored just before, which tells receivers
		// which operation failed and how.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Setting the flag, the store mode and the builder cancel lets loading, reading
				// and expansion each detect the cancel at their own checkpoints.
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
