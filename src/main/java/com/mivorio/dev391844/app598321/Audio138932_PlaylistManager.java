/*
 * Runs playlist load, expand and save requests one queued intent at a time on the IntentService
 * worker thread, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through readStatus and the isLoading, isExpanding and isSaving helpers. A successful load stores
 * its result in the static loadedPlaylist, which later expand and save requests read, so those
 * requests need an earlier load or a setLoadedPlaylist call. Cancel intents are handled in
 * onStartCommand on the main thread and flag the current store and builder so the worker thread
 * sees the cancel.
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

public class Audio138932_PlaylistManager extends IntentService {
	/**
	 * Also serves as the SharedPreferences file name for the persisted status, so renaming it
	 * drops any status already stored.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev391844.app598321.Audio138932.PlaylistManager";
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev391844.app598321.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	    
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
	    	+ ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
	    	+ ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
	    	+ ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
	    	+ ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
	    	+ ".SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX
    	+ ".PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX
    	+ ".PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX
    	+ ".PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX
    	+ ".PLAYLIST_SAVED";

    private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX
    	+ ".ERROR";

    private static final String STATUS_PREF_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance and is shared by every request; it is replaced
	 * only by a successful load, a successful expand or setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistStore storage;
    private volatile Playlist.PlaylistBuilder expander;
    
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private volatile PlaylistStatus status;

	/**
	 * The name labels the worker thread; the UNKNOWN status is set only in memory and is not
	 * written to preferences.
	 */
	public Audio138932_PlaylistManager() {
	    super("Audio138932_PlaylistManager");
	    this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, 
        		context, Audio138932_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so loads started through
        // this intent accept a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
	
	/**
	 * Returns null when the store is cancelled or failed, when the file is too old, when it is
	 * missing or when reading throws; each case except cancel records its own status
	 * before returning.
	 */
	private Playlist loadPlaylist(final String filename,
	        final long maxAge) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistStore();
		if (storage != null) {
			try {
				final long now = System.currentTimeMillis();
				storage.open(this, filename);
				// A cancelled but not failed store returns without touching the status, which
				// stays LOADING until onHandleIntent sees the cancel and records
				// CANCELLED_LOADING.
				if (storage.isCancelled() || storage.isFailed()) {
					if (storage.isFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				else {
					// A negative age means the stored timestamp lies in the future and also counts
					// as stale; for example, with maxAge 1000 and now 5000, a timestamp of 3500
					// gives 1500 and one of 6000 gives -1000, and both record STALE.
					final long playlistAge = now - storage.timestamp;
					if (maxAge > 0 && (playlistAge < 0
		        			|| playlistAge > maxAge)) {
		        		updateStatus(PlaylistStatus.STALE);
		        		return playlist;
		        	}
					playlist = storage.readPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status most recently committed by updateStatus; if nothing was stored yet it
	 * returns UNKNOWN, and a stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper app) {
	    PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = app.getSharedPreferences(
				ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREF_KEY)) {
	        	result = PlaylistStatus.valueOf(prefs.getString(
	        			STATUS_PREF_KEY,
	        			PlaylistStatus.UNKNOWN.name()));
	        }
	    }
		return result;
    }

	public static String getActionPrefix() {
	    // The trailing dot lets callers build full action names by appending a suffix.
	    return ACTION_PREFIX + ".";
    }
		
	static void setLoadedPlaylist(final Playlist playlist) {
		Audio138932_PlaylistManager.loadedPlaylist = playlist;
    }

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		// A null playlist, a null or empty filename, or an IOException from save all fall through
		// to ERROR_SAVING and an error broadcast that carries the filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStore(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				saved = true;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
    		updateStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }

    private void updateStatus(final PlaylistStatus newStatus) {
	    this.status = newStatus;
	    // commit writes synchronously, so by the time this returns a readStatus call from another
	    // component sees the new value.
	    storeStatus(
	    		STATUS_PREF_KEY,
	    		newStatus);
    }

    private void broadcastSaved(final String filename) {
    	final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must be set here before any intent
		// reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An active store is left alone while saving, so a write in progress can finish; reads and
		// writes in any other status are marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isReading() || storage.isWriting())) {
				storage.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
			}
        }
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String action;

		if (intent != null) {
		    action = intent.getAction();

		    if (ACTION_LOAD.equals(action)) {
	    		updateStatus(PlaylistStatus.LOADING);
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // The default applies only when the extra is missing; createLoadIntent always sets
			    // it to 0.
			    final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
			    		86400000L);
                if (filename != null && !"".equals(filename)) {
                	final Playlist result = loadPlaylist(filename, maxAge);
                    // The cancel check runs after the load, so a playlist read before the cancel
                    // arrived is dropped rather than published.
                    if (!cancelled && (storage == null || !storage.isCancelled())
                    		&& (expander == null || !expander.isCancelled())) {
                    	if (result != null) {
                            if (result != null) {
                                final Intent loadedIntent = new Intent();
                		        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                		        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		        // Storing the result before the broadcast means a receiver can
                		        // fetch it at once through getLoadedPlaylist.
                		        loadedPlaylist = result;
                		        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                		        loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                		        		result.id);
                		        broadcastManager.sendBroadcast(
                		        		loadedIntent);
                            }
                		}
                    	else {
                    		final Intent notLoadedIntent = new Intent();
                		    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                		    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		    // The status carried here is the one loadPlaylist set: STALE,
                		    // NOT_FOUND or ERROR_LOADING.
                		    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            		        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    		broadcastManager.sendBroadcast(
                    				notLoadedIntent);
                    	}
                    }
                    else {
                    	updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
		    else if (ACTION_EXPAND.equals(action)) {
	    		updateStatus(PlaylistStatus.EXPANDING);
			    final Playlist playlist = Audio138932_PlaylistManager.loadedPlaylist;
			    String playlistId = null;
			    if (playlist != null) {
			        playlistId = playlist.id;
			        
			        // A missing resource id extra gives 0, which getStringArray rejects with
			        // Resources.NotFoundException.
			        final int filesResId =
			        	intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
				    	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
				    	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
				    	intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Only an empty filename skips the flag; a null filename still passes here,
					// and savePlaylist then records ERROR_SAVING.
					if (!"".equals(filename)) {
					    saveAfterExpanding =
					    	intent.getBooleanExtra(
						    		EXTRA_SAVE_AFTER_EXPANDING, false);
					}
        			
					Playlist expanded = null;
        			// A cancel that arrived before this request was taken from the queue aborts
        			// before any builder is created.
        			if (cancelled) {
        				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.id);
                    	return;
        			}
        			else if (playlist != null) {
    					final Resources res = getResources();
    					if (res != null) {
    						// The builder is published in the expander field before tracks are
    						// added, so a cancel arriving on the main thread can reach it while
    						// addTracks and build run.
    						expander = new Playlist.PlaylistBuilder(
            						playlist.id, playlist.folder);
            				if (expander != null) {
    	        				final String[] files =
    	        				res.getStringArray(filesResId);
    	        				final String[] titles =
    	        				res.getStringArray(titlesResId);
    	        				final String[] descriptions =
    	        				res.getStringArray(descriptionsResId);
    	        				final String[] trackTypes =
    	        				res.getStringArray(trackTypesResId);
    	        				// The playlist's settings (mode, play order, repeat mode and detail
    	        				// screen) are copied from the loaded playlist so expansion keeps
    	        				// them.
    	        				final Playlist.PlaylistBuilder builder = expander;
    	        				builder.mode = playlist.mode;
    	        				builder.playOrder = playlist.playOrder;
    	        				builder.repeatMode = playlist.repeatMode;
    	        				builder.detailActivityClassName = playlist.detailActivityClassName;
    	        				expanded = builder.addTracks(
            						files,
            						titles,
            						descriptions,
            						trackTypes).build();
            				}
    					}
        			}

        			// A cancelled builder takes priority over any result it produced, so a late
        			// cancel still reports CANCELLED_EXPANDING.
        			if (expander != null && expander.isCancelled()) {
        				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
        			}
                    else if (expanded != null) {
        				updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (expanded != null) {
                        	final Intent intentSent = new Intent();
        		            intentSent.setAction(ACTION_PLAYLIST_EXPANDED);
        		            intentSent.addCategory(Intent.CATEGORY_DEFAULT);
        		            loadedPlaylist = expanded;
        		            intentSent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
        		            broadcastManager.sendBroadcast(
        		            		intentSent);
                        }

        		        // Runs only after the expanded broadcast, so receivers hear EXPANDED first
        		        // and then SAVED or an error for the save.
        		        if (saveAfterExpanding) {
        		            savePlaylist(expanded, filename);
        		        }
                    }
        			else {
        				updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
        			}
			    }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
		    else if (ACTION_SAVE.equals(action)) {
	    		updateStatus(PlaylistStatus.SAVING);
			    // Saves whatever playlist is loaded at this moment, which may be null if no load
			    // has succeeded, giving ERROR_SAVING.
			    final Playlist playlist = Audio138932_PlaylistManager.loadedPlaylist;
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        savePlaylist(playlist, filename);
            }
		    else if (ACTION_CANCEL.equals(action)) {
	    		// handled in onStartCommand()
            }
		}
    }

	@Override
    public int onStartCommand(
		    final Intent intent,
		    final int flags,
		    final int startId) {
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing in this class sets the flag back to false, so once set it stays true for the
            // rest of this service instance's life.
            cancelled = true;
            if (storage != null) {
				storage.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
            }
            if (expander != null) {
	    	    expander.cancel();
            }
        	stopSelf();
    	}
    	// Passing the intent on still queues CANCEL for onHandleIntent, where it does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }

	private void storeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

    /**
     * The status extra is read from the field, so each caller records the new status with
     * updateStatus before calling this.
     */
    private void broadcastError(final String filename,
    		final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

	static Playlist getLoadedPlaylist() {
	    return loadedPlaylist;
    }

	static boolean isExpanding(final ContextWrapper app) {
    	final PlaylistStatus status = readStatus(app);
    	return status == PlaylistStatus.EXPANDING;
    }

	static boolean isLoading(final ContextWrapper app) {
	    final PlaylistStatus status = readStatus(app);
	    // EXPANDING counts as loading too, so callers treat expansion as part of bringing a
	    // playlist in.
	    return status == PlaylistStatus.LOADING
	    		|| status == PlaylistStatus.EXPANDING;
    }

	static boolean isSaving(final ContextWrapper app) {
	    final PlaylistStatus status = readStatus(app);
	    // EXPANDING is also counted as saving
	    return status == PlaylistStatus.SAVING
	    		|| status == PlaylistStatus.EXPANDING;
    }
}
