/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast named under ACTION_PREFIX. Every step goes through
 * setStatus, which keeps the status in a field and also commits it to private preferences, so the
 * static getStatus, isLoading, isExpanding and isSaving helpers can read it from any component. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND uses as its
 * source and SAVE writes out. CANCEL is handled on the main thread in onStartCommand, which flags
 * the running store or builder before the queued work reaches it.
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

public class Podcast27485_PlaylistManager extends IntentService
{
	/**
	 * Also names the preferences file that holds the persisted status, so getStatus and putStatus
	 * must keep using this same name.
	 */
	static private final String ACTION_PREFIX = "com.mivorio.dev391844.app598321.Podcast27485.PlaylistManager";
	static private final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	static private final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	static private final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	static private final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	static private final String EXTRA_PREFIX = "com.mivorio.dev391844.app598321.PlaylistManager.extra.";
	static private final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static private final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static private final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit; a LOAD
	 * intent without that extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast27485_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the status last committed by setStatus and falls back to UNKNOWN when none was stored;
	 * valueOf throws if the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}			
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING ? true : false;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a running expansion makes
	 * both return true.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status  == PlaylistStatus.EXPANDING ? true : false;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status  == PlaylistStatus.EXPANDING ? true : false;
	}
		
	/**
	 * Set by CANCEL on the main thread and read by onHandleIntent on the worker thread, hence
	 * volatile; nothing here resets it within one service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value given to setStatus and is sent as the status extra in error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives this service instance and can be handed to and taken from
	 * other components through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Hold the store and builder of the running request so that onStartCommand and onDestroy can
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
				
	public static String getActionPrefix()
	{
		return ACTION_PREFIX + ".";
	}

	public Podcast27485_PlaylistManager()
	{
		super("Podcast27485_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A store used while the status is SAVING is left to finish, so a save is not cut off when
		// the service stops; reads or writes under any other status are marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isReading() || loader.isWriting()))
			{
				loader.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;		
		
		loader = new Playlist.PlaylistStore();
		if (loader != null)
		{
			try
			{
				// The time is taken before opening, so the age is measured from when the request
				// started rather than from after the open completes.
				long now = System.currentTimeMillis();

				loader.open(this, filename);

				// When the store was cancelled during open, no status is set here and null is
				// returned; onHandleIntent then detects the cancellation and reports it.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long playlistAge = now - loader.timestamp;
					// A max age of 0 or less accepts any timestamp; otherwise the age must lie
					// between 0 and the limit. With a one-day limit of 86400000 ms, a playlist
					// stamped two days ago has age 172800000 and is STALE, and one stamped in the
					// future has a negative age and is also STALE.
					if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis))
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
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
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}			
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename fails before any store is created; the error
		// broadcast then omits the filename extra when it is null.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);				
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// The new store replaces any earlier one in loader, so a CANCEL arriving now reaches
			// this save, while onDestroy leaves it running because the status is SAVING.
			loader = new Playlist.PlaylistStore(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					setStatus(PlaylistStatus.ERROR_SAVING);
					e.printStackTrace();
					broadcastError(filename, null);
				}
			}
		}
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a CANCEL acts on work already in
		// progress instead of waiting behind it; super still queues the CANCEL intent, but
		// onHandleIntent has no branch for it.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{		
				cancelled = true;
				if (loader != null)
				{
					loader.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day, whereas createLoadIntent always sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);				
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked before the result, so a load stopped part-way
					// reports CANCELLED_LOADING even though loadPlaylist returned null.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; // For getCurrentPlaylist()
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}					
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from whatever the last LOAD or EXPAND, or setCurrentPlaylist,
				// left in currentPlaylist; with none, ERROR_EXPANDING is broadcast without a
				// filename or id.
				Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist != null)
				{
					String playlistID = sourcePlaylist.id; // For error messages
					
					// Each resource id defaults to 0 when absent; the four string arrays are
					// passed together to addTracks.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save after expanding; a null filename with
					// the flag set still reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								
								// The builder copies the source's mode, play order, repeat mode
								// and detail activity class, so the expanded playlist keeps those
								// settings.
								expander.mode = sourcePlaylist.mode;
								expander.playOrder = sourcePlaylist.playOrder;
								expander.repeatMode = sourcePlaylist.repeatMode;
								expander.detailActivityClassName = sourcePlaylist.detailActivityClassName;
								
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}							
						}
					}
					
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);												
					}
					else
					{
						if (playlist == null)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);								
						}
						else
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService receives the source playlist before currentPlaylist is
							// replaced by the expanded one and the broadcast goes out; the
							// optional save then writes the expanded playlist.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							
							if (playlist != null)
							{				        		
				        		Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);				        		
							}
							
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds at this moment; when it is null,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}
	
	/**
	 * The status extra carries the status set just before the call, which tells receivers which
	 * step failed; the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);				        		
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);				        		
	}

	/**
	 * Every transition goes through here so that the field and the persisted copy stay equal.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);		
	}
	
	private void putStatus(String statusName, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(statusName, status.name());
				// commit writes synchronously, so a getStatus call from another component sees the
				// new value as soon as this returns.
				editor.commit();
			}
		}
	}
}
