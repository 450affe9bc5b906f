/*
 * An Android activity that lists one podcast's episodes in a RecyclerView and controls their
 * playback and download. It binds to AudioService for playback and to AudioCacheService for
 * downloads, and drives both with startService intents. It listens on LocalBroadcastManager for
 * state, position, cache and playlist-manager broadcasts. The playlist is either built directly
 * from resource arrays or loaded and expanded by Podcast21650_PlaylistManager, which answers with
 * broadcasts that replace the shared playlist field. onStart binds the services and registers the
 * receivers, and onStop saves state and undoes both. Context-menu items carry the track index as
 * their item id and the action as their group id.
 */
package com.mivorio.dev391844.app598321;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast21650 extends MivorioActivity implements View.OnClickListener, ItemListener.EpisodeClickListener, ItemListener.EpisodeMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener 
{

	/**
	 * Static, so every instance shares it; when false, onCreateEpisodeContextMenu offers no
	 * download or download-and-play items.
	 */
	private static boolean downloadEnabled = true;
		
	/**
	 * Consulted by isParentReachable with the "material" key to decide whether the parent screen
	 * can be reached.
	 */
	private static MivorioActivity.ParentChecker parentPolicy = new MivorioActivity.ParentChecker();

	/**
	 * Last error text reported by the audio service; it is saved in onSaveInstanceState and shown
	 * again by onCreate after recreation.
	 */
	private String statusText;
	
	/**
	 * Set only in onServiceConnected and cleared in onDestroy, so it is null before the bind
	 * completes and every use must null-check it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * serviceBound turns true only once the connection arrives, while serviceBindRequested is set
	 * as soon as bindService is called, so onStart and playTrackAt never bind twice; onStop
	 * unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Bound cache service; nulled in onStop right after unbinding, so the receivers and the
	 * CacheSyncTask must tolerate null.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Most recently started reconciliation pass; onStop cancels it through this reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState
	 * to fill the fields and read the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, saved across recreation and reapplied after the
	 * dialog is laid out; reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These track-info strings are filled by fillTrackInfo, shown by onPrepareDialog(2) and saved
	 * and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before dialog 3 is prepared and cleared when the
	 * result is shown, the fetch is cancelled or the activity is destroyed.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile so that a value written on one thread is seen by reads on another; isNewBadHtml
	 * compares against it, and it is saved under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * Resource id of the app name, resolved once in onCreate while it is still -1; used for the
	 * fallback share text.
	 */
	int fallbackName = -1;

	/**
	 * True when the track list has to be expanded by the playlist manager; it picks the load path
	 * in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service exist; onServiceConnected
	 * or setupTrackList consumes it, whichever sees both first.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retained;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu; refreshSpinning remembers a spinner
	 * request made before that, and refreshNeeded decides whether the refresh item stays in the
	 * menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean refreshNeeded;

	/**
	 * True while the track-info dialog should be visible; its OK and cancel handlers clear it, and
	 * onCreate uses it to load with a zero max age.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Shared by the receivers, the service connections and the background CacheSyncTask; broadcast
	 * handlers replace it wholesale, which is why the task reads it once into a local.
	 */
	private Playlist playlist;
	
	private CacheController currentSource;
	
	/**
	 * These views are looked up lazily with findViewById; onStop and playTrackAt null them so the
	 * next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	
	/**
	 * Only updated when the swatch callback delivers something other than -1.
	 */
	private int toolbarColor;

	/**
	 * Carry a ringtone request across the permission dialog and the system settings screen; -1 in
	 * either means no request is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Reused by setRepeatMode, so repeated taps replace the text of one toast instead of queuing
	 * new ones.
	 */
	private Toast toast = null;
		
	private int titleColor = -0x20000001;
	private int backgroundColor = -0x20000001;
	/**
	 * Each of these flags gates a context-menu action: the three "requested" flags enable groups 1
	 * to 3, shareEnabled gates the share item and action, and shareActionEnabled keeps share in
	 * the toolbar.
	 */
	private boolean ringtoneRequested = false;
	private boolean notificationRequested = false;
	private boolean alarmRequested = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	
	/**
	 * Wraps buildPlayIntent in a service PendingIntent under the caller's request code. With flags
	 * 0, asking again with an equal intent and the same code returns the existing PendingIntent
	 * with its old extras, so callers pass a fresh id for each track.
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int index, String name, int id) 
	{
		Intent service = buildPlayIntent(context, playlist, index, name);
		return PendingIntent.getService(context, id, service, 0);
	}

	/**
	 * Handles the playlist manager's replies. A load or an expansion adopts the manager's current
	 * playlist with repeat OFF and the chosen order, syncs it with the service and rebuilds the
	 * list; a failed load starts an expansion; a save is ignored; an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.mivorio.dev391844.app598321.Podcast21650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
			{
				// Computed before the playlist field is replaced, so the service is only pointed
				// at the new list when it held nothing or was playing the list being replaced.
				boolean syncService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playOrder = getShuffleMode();
				Playlist playlst = Podcast21650_PlaylistManager.getCurrentPlaylist();
				if (playlst != null) 
				{
					playlist = playlst;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					// Copies the service's current index and player state onto the new list before
					// the adapter is rebuilt, so the highlighted row matches what is playing.
					syncServicePlaylist(Podcast21650.this, playlist);
					setupTrackList();
					// Only a load re-saves here; after an expansion the manager saves the list
					// itself when asked with SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (syncService) 
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Recomputes the menu so onPrepareOptionsMenu can show or hide "go to current
					// track" for the new list.
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev391844.app598321.Podcast21650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) 
			{
				// A missing or too-old saved list falls back to expanding from the resource
				// arrays, which later arrives as PLAYLIST_EXPANDED.
				refreshPlaylist();
			}
			else 
			{
				if ("com.mivorio.dev391844.app598321.Podcast21650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
				{
					boolean syncService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					Playlist.PlayOrder playOrder = getShuffleMode();
					Playlist playlst = Podcast21650_PlaylistManager.getCurrentPlaylist();
					if (playlst != null) 
					{
						playlist = playlst;
						playlist.repeatMode = repeatMode;
						playlist.playOrder = playOrder;
						syncServicePlaylist(Podcast21650.this, playlist);
						setupTrackList();
						if (syncService) 
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
						supportInvalidateOptionsMenu();
					}
					// The spinner stops even when the manager returned no playlist, so a failed
					// expansion does not leave it running.
					stopRefreshProgress();
				}
				else if (!"com.mivorio.dev391844.app598321.Podcast21650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) 
				{
					if ("com.mivorio.dev391844.app598321.Podcast21650.PlaylistManager.broadcast.ERROR".equals(action)) 
					{
						String status = intent.getStringExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.STATUS");
						if (status != null) 
						{
							// Enum.valueOf throws IllegalArgumentException for a name that is not
							// a PlaylistStatus constant; only ERROR_EXPANDING has an effect.
							PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);				
							switch (playlistStatus) 
							{
								case ERROR_EXPANDING:
									stopRefreshProgress();
									break;
								default:
									break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Runs on the main thread when the AudioService bind completes; it reconciles the service's
	 * playlist with this one and then runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() 
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder bindService) 
		{
			ServiceBinder serviceBind = (ServiceBinder)bindService;
			// The binder is cast to ServiceBinder and the service taken from its serviceRef.
			audioService = (AudioService)serviceBind.serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) 
			{
				Playlist pl = audioService.getPlaylist();
				// An empty service is given this list. When it already plays the same list, the
				// activity adopts the service's instance so indices and player state come from the
				// live object. A different list is left alone.
				if (pl == null || pl.size() == 0) 
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
				else if (playlist.isSamePlaylist(pl)) 
				{
					playlist = pl;
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) 
					{
						adapter.setPlaylist(pl);
					}
				}
				// A new reconciliation pass makes the cache states of the rows match what the
				// service is now doing.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) 
				{
					cacheSyncTask.execute(new Void[0]);
				}
				// An explicit AutoPlayTrack from the launch intent wins over the generic pending
				// request; both are cleared so auto-play happens only once.
				if (autoPlayTrack >= 0) 
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) 
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) 
		{
			// Only the flag is reset; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}		
	};
	
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Binds AudioCacheService; the connection wires the service into the adapter and starts a
	 * reconciliation pass, and a disconnect unwires it again.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() 
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder bindService) 
		{
			ServiceBinder cacheServiceBind = (ServiceBinder)bindService;
			audioCacheService = (AudioCacheService)cacheServiceBind.serviceRef.get();
			cacheBound = true;
			// Points the service at audio_cache.dat and then passes Podcast21650_cache.dat to
			// mergeAndDeleteFile; onStart repeats this pair when the service is already bound.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Podcast21650_cache.dat");
			// Re-enables auto-play on the service only when it is playing this screen's playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) 
			{
				audioService.setAutoPlay(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) 
			{
				// The adapter needs the controller to draw each row's cache state; before this it
				// was built with whatever value was current.
				adapter.setCacheController(audioCacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) 
			{
				cacheSyncTask.execute(new Void[0]);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) 
		{
			cacheBound = false;
			currentSource = null;
			// Removing the controller keeps the rows from querying a service that is gone.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) 
			{
				adapter.setCacheController(null);
			}
		}
	};

	private DelayedRunnable timeBlinker = new DelayedRunnable(new Runnable() 
	{
		@Override
		public void run() 
		{
			if (currentTimeView != null) 
			{
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	private boolean timeBlinkOn = false;

	private final Handler handler = new Handler();
	
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
						}
					}
					else {
						seekBar.setProgress(seekPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none.
	 */
	private int autoPlayTrack = -1;
	
	private int displayRotation = -1;

	// react to audio service status changes and notifications	 
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this screen's playlist, so
			// another list's playback never moves this seek bar or title.
			if (!isPlaybackActive()) {
				return;
			}
			// Any state change redraws every row so the play, pause and cache indicators are
			// recomputed.
			if ("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev391844.app598321.extra.STATE");
				intent.getIntExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatMillis(seekPos));
					}
				}
			} else if ("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			} else if (!"com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED".equals(action)) {
				// Error text replaces the track title through setStatusText, which also keeps it
				// for instance state.
				if ("com.mivorio.dev391844.app598321.broadcast.ERROR".equals(action)) {
					String errorMsg = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
					if (errorMsg != null) {
						setStatusText(errorMsg);
					}
				}
			}
		} 
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A status change in the cache redraws every row, since any row's cache state may have
			// moved.
			if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
					String srcUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
					if (srcUri != null && srcUri.length() > 0 && playlist != null) {
						playlist.indexOf(srcUri);
					}
					return;
				}
				// A deletion toasts only when the deleted URI is one of this playlist's tracks.
				if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED".equals(action)) {
					String srcUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
					if (srcUri != null && srcUri.length() > 0 && playlist != null) {
						int index = playlist.indexOf(srcUri);
						if (index != -1) {
							Toast.makeText(Podcast21650.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
					return;
				}
				// Only a reload of one of the two cache files this screen uses triggers a new
				// reconciliation pass and a redraw; other files are ignored.
				if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED".equals(action)) {
					String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
					if (filename != null) {
						if (filename.equals("audio_cache.dat") || filename.equals("Podcast21650_cache.dat")) {
							cacheSyncTask = new CacheSyncTask();
							if (cacheSyncTask != null) {
								cacheSyncTask.execute(new Void[0]);
							}
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return;
				}
				if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED".equals(action)) {
					return;
				}
				// Cache errors are toasted only when the message is non-empty.
				if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR".equals(action)) {
					String errorMsg = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0) {
						Toast.makeText(Podcast21650.this, errorMsg, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	// Sync the cache list entries with player state
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> 
	{		
		public CacheSyncTask() 
		{
		}
		
		/**
		 * Runs on a worker thread and walks the playlist, making each cached entry agree with the
		 * files on disk and, when the service is bound, with what it is playing. It returns
		 * whether any entry was changed, and isCancelled is checked before each item so onStop can
		 * end the walk early.
		 */
		@Override
		protected Boolean doInBackground(Void... none) 
		{
			// A load replaces the playlist and onDestroy clears the player service while this pass
			// runs, so each is read once.
			Playlist playlist = Podcast21650.this.playlist;
			AudioService audioService = Podcast21650.this.audioService;
			boolean changed = false;
			if (playlist == null || audioCacheService == null) 
			{
				if(playlist != null) 
				{
					AudioCacheService audioCacheService = Podcast21650.this.audioCacheService;
				}
			}
			else 
			{
				AudioCacheService audioCacheService = Podcast21650.this.audioCacheService;
				if (audioCacheService == null) 
				{
					return Boolean.valueOf(changed);
				}
				// A file counts as present only when downloadAllowed is true, and queued items are
				// only started when hasFullNetwork is true.
				boolean downloadAllowed = ConnectivityUtil.isCacheReadable();
				boolean hasFullNetwork = ConnectivityUtil.isExternalStorageAvailable();
				if (audioService != null) 
				{
					// When the service plays another list, the current item is an empty AudioItem,
					// and every comparison is made against it.
					boolean playerActive = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = null;
					if (playerActive) 
					{
						currentItem = audioService.getCurrentItem();
					}
					else 
					{
						currentItem = AudioItem.empty();
					}
					int length = playlist.size();
					changed = false;
					for (int i = 0; i < length && !isCancelled(); i++) 
					{
						AudioItem item = playlist.getItem(i);
						if (item != null) 
						{
							String url = item.url;
							boolean matchesTrack = item.isSameItem(currentItem);
							if (audioCacheService.isCached(url)) 
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								// A downloaded flag whose file is missing is cleared; when the
								// file is present, nothing changes.
								if (cacheItem.downloaded) 
								{
									boolean exists = false;
									if (downloadAllowed && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) 
									{
										exists = true;
									}
									if (!exists) 
									{
										audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) 
								{
									boolean exists = false;
									if (downloadAllowed && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) 
									{
										exists = true;
									}
									if (exists) 
									{
										audioCacheService.setItemFlag(url, true);
									}
									else 
									{
										audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued remote tracks that are not live streams start downloading
								// without auto-play.
								if (hasFullNetwork && state == CacheItem.CacheState.QUEUED) 
								{
									if (item.isRemote() && !item.type.isLiveStream()) 
									{
										audioCacheService.downloadAutoplay(item.url, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) 
								{
									if (!playerActive || !matchesTrack) 
									{
										audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}						
							// The current track's state is set from the service whether or not its
							// URL had a cache entry: STREAMING or PLAYING while it plays, PAUSED
							// when paused.
							if (playerActive && matchesTrack) 
							{
								if (audioService.isPlaying()) 
								{
									if (audioService.isStreaming()) 
									{
										audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									}
									else 
									{
										audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (audioService.isPaused()) 
								{
									audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else 
				{
					// Without the player service only file presence is reconciled; the continue
					// statements skip the change flag for entries that needed nothing.
					int length = playlist.size();
					changed = false;
					for (int i = 0; i < length && !isCancelled(); i++) 
					{
						AudioItem item = playlist.getItem(i);
						if (item != null) 
						{
							String url = item.url;
							if (audioCacheService.isCached(url)) 
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) 
								{
									boolean exists = false;
									if (downloadAllowed && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) 
									{
										exists = true;
									}
									if (!exists) 
									{
										audioCacheService.setItemFlag(url, false);
									}
									else 
									{
										continue;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) 
								{
									boolean exists = false;
									if (downloadAllowed && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) 
									{
										exists = true;
									}
									if (exists) 
									{
										audioCacheService.setItemFlag(url, true);
									}
									else 
									{
										audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								else 
								{
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed) 
		{
			// Rows are redrawn only when the pass completed and altered at least one entry.
			if (!isCancelled() && changed) 
			{
				if (recyclerView != null) 
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) 
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() 
		{
		}
	}

	/**
	 * Builds the PLAY intent for AudioService with the track index, player type, playlist id, the
	 * manager's action prefix and an optional title. It also attaches a PendingIntent that starts
	 * a manager load of Podcast21650_playlist.json, under a new code from
	 * RequestCodeGenerator.next().
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String name) 
	{
		Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
		if (playlist != null) 
		{
			intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYLIST_MANAGER_PREFIX", Podcast21650_PlaylistManager.getActionPrefix());
		if (name != null && !name.isEmpty()) 
		{
			intent.putExtra("com.mivorio.dev391844.app598321.extra.TITLE", name);
		}
		Intent loadIntent = Podcast21650_PlaylistManager.createLoadIntent(context, "Podcast21650_playlist.json");
		PendingIntent pending = PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYLIST_LOAD_INTENT", pending);
		return intent;
	}

	/**
	 * Builds the share text for one item. With title "Ep 5", artist "Ann" and album "Live", the
	 * result is "Ep 5 (Ann, Live) " followed by the item URL. Without a title only the URL is
	 * used, and with neither an empty string is formatted. The result always passes through
	 * R.string.listening_to.
	 */
	private String describeTrack(AudioItem item) 
	{
		String currentDescription = "";
		if (item != null) 
		{
			String title = item.title;
			if (title != null && title.length() > 0) 
			{
				String artist = item.artist;
				String album = item.album;
				String dateText = item.date;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = dateText != null && dateText.length() > 0;
				// The bracketed part is added only when at least one of artist, album or date is
				// non-empty; the first part present gets no leading comma.
				if (haveArtist || haveAlbum || haveYear) 
				{
					StringBuilder strbuilder = new StringBuilder();
					strbuilder.append(title);
					strbuilder.append(" (");
					title = strbuilder.toString();
					if (haveArtist) 
					{
						strbuilder = new StringBuilder();
						strbuilder.append(title);
						strbuilder.append(artist);
						title = strbuilder.toString();
						if (haveAlbum) 
						{
							strbuilder = new StringBuilder();
							strbuilder.append(title);
							strbuilder.append(", ");
							strbuilder.append(album);
							title = strbuilder.toString();
						}
						if (haveYear) 
						{
							// The date string is parsed by DateParser and formatted by DateUtils
							// with a fixed flag set, in the device locale.
							Date date = DateParser.parse(dateText);
							strbuilder = new StringBuilder();
							strbuilder.append(title);
							strbuilder.append(", ");
							strbuilder.append(DateUtils.formatDateTime(this, date.getTime(), 524304));
							title = strbuilder.toString();
						}
					}
					else if (haveAlbum) 
					{
						strbuilder = new StringBuilder();
						strbuilder.append(title);
						strbuilder.append(album);
						title = strbuilder.toString();
						if (haveYear) 
						{
							Date date = DateParser.parse(dateText);
							strbuilder = new StringBuilder();
							strbuilder.append(title);
							strbuilder.append(", ");
							strbuilder.append(DateUtils.formatDateTime(this, date.getTime(), 524304));
							title = strbuilder.toString();
						}
					}
					else if (haveYear)
					{
						Date date = DateParser.parse(dateText);
						strbuilder = new StringBuilder();
						strbuilder.append(title);
						strbuilder.append(DateUtils.formatDateTime(this, date.getTime(), 524304));
						title = strbuilder.toString();
					}
					strbuilder = new StringBuilder();
					strbuilder.append(title);
					strbuilder.append(")");
					title = strbuilder.toString();
				}
				// The title is non-empty in this branch, so a single space always separates it
				// from the URL.
				if (title.length() > 0) 
				{
					StringBuilder strbuilder = new StringBuilder();
					strbuilder.append(title);
					strbuilder.append(" ");
					title = strbuilder.toString();
				}
				StringBuilder strbuilder = new StringBuilder();
				strbuilder.append(title);
				strbuilder.append(item.url);
				currentDescription = strbuilder.toString();
			}
			else 
			{
				String url = item.url;
				if (url != null && url.length() > 0) 
				{
					currentDescription = item.url;
				}
			}
		}
		return getString(R.string.listening_to, currentDescription);
	}
	
	/**
	 * True only for a non-null value that differs from lastBadHtml, so null never counts as new.
	 */
	private boolean isNewBadHtml(String currentHtml) {
		return currentHtml != null && !currentHtml.equals(lastBadHtml);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// Menu items store the track index as their id, and the group id selects the action. A -1
		// id means the item did not come from onCreateEpisodeContextMenu.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int id = item.getGroupId();
		switch (id) {
		// The ringtone-style groups 1 to 3 first make sure settings can be written and then ask
		// for storage permission; group 3 becomes ringtone type 4 further on.
		case 1:
			if (ringtoneRequested) 
			{
				if (!canWriteSettings()) 
				{
					requestWriteSettingsPermission(1, index);
				}
				else 
				{
					requestStoragePermission(1, index);
				}
			}
			break;
		
		case 2:
			if (notificationRequested) 
			{
				if (!canWriteSettings()) 
				{
					requestWriteSettingsPermission(2, index);
				}
				else 
				{
					requestStoragePermission(2, index);
				}
			}
			break;
		
		case 3:
			if (alarmRequested) 
			{
				if (!canWriteSettings()) 
				{
					requestWriteSettingsPermission(3, index);
				}
				else 
				{
					requestStoragePermission(3, index);
				}
			}
			break;
		
		// Share
		case 4:
			if (!shareEnabled) 
			{
				break;
			}
			Intent intent = null;		
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(index);
				if (currentItem != null) 
				{
					String message = describeTrack(currentItem);
					// describeTrack always formats through R.string.listening_to; the app-name
					// fallback is used when that result is empty.
					if (message.length() == 0) 
					{
						message = getString(R.string.listening_to, AppInitializer.getAppName(this, fallbackName));
					}
					intent = new Intent("android.intent.action.SEND");
					intent.setType("text/plain");
					intent.putExtra("android.intent.extra.TEXT", message);
				}
				else 
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else 
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (intent != null) {
				startActivity(intent);
			}		
			break;
		
		// Track info
		case 6:
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(index);
				if (currentItem != null) {
					gettingTrackInfo = currentItem;
					showDialog(3);
				}					
			}
			break;
		
		// Download and play
		case 11:
			if (playlist != null) 
			{
				AudioItem currentItem = playlist.getItem(index);
				if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLiveStream()) 
				{
					int pendingId = RequestCodeGenerator.next();
					PendingIntent pending = getPlayPendingIntent(this, playlist, index, currentItem.title, pendingId);
					if (pending != null) 
					{
						if (audioCacheService != null) 
						{
							audioCacheService.download(currentItem.url, false, true, pending);
						}
						else 
						{
							Intent intent1 = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent1.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", currentItem.url);
							intent1.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", true);
							intent1.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY_INTENT", pending);
							startService(intent1);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast21650");
					}
					else 
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}			
			}
			break;
		
		// Download
		case 12:		
			if (playlist != null) 
			{
				AudioItem currentItem = playlist.getItem(index);
				if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLiveStream()) 
				{
					if (audioCacheService != null) 
					{
						audioCacheService.downloadAutoplay(currentItem.url, false);
					}
					else 
					{
						Intent intent1 = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent1.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", currentItem.url);
						intent1.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
						startService(intent1);
					}					
				}			
			}
			break;
		
		// Cancel download
		case 13:
			if (playlist != null && audioCacheService != null) 
			{
				AudioItem currentItem = playlist.getItem(index);
				if (currentItem != null) 
				{
					audioCacheService.cancelDownload(currentItem.url);
				}
			}
			break;
		
		// Stream or play
		case 14:
		case 15:
			playTrackAt(index);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast21650");
			break;
		
		// Pause
		case 16:
			if (audioService != null && playlist != null) 
			{
				boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
				if (isCurrentTrack) 
				{
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent1);
				}			
			}
			break;
	
		// Stop
		case 17:
			if (audioService != null && playlist != null) 
			{
				boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
				if (isCurrentTrack) 
				{
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent1);
				}			
			}
			break;
		
		// Rewind
		case 18:
			if (audioService != null && playlist != null) 
			{
				boolean changed = false;
				boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
				if (isCurrentTrack) 
				{
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					audioService.seekTo(0);
					if (audioCacheService != null) 
					{
						audioCacheService.setProgress2(playlist.getUri(index), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null) 
				{
					// Not actually the current track: just toss saved progress
					audioCacheService.setProgress2(playlist.getUri(index), 0);
					changed = true;
				}
				if (changed) 
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) 
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		
		// Delete
		case 19:
			if (playlist != null) 
			{
				AudioItem currentItem = playlist.getItem(index);
				if (currentItem != null) 
				{
					if (audioCacheService != null) 
					{
						audioCacheService.deleteCachedFile(currentItem.url);
					}
					else 
					{
						Intent intent1 = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent1.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", currentItem.url);
						startService(intent1);
					}
				}
			}
			break;
		
		default:
			return super.onContextItemSelected(item);
		}		
		// Every handled group returns true, even when its preconditions failed and nothing was
		// done.
		return true;
	}

	/**
	 * Clears the fetch fields at once and posts the UI work to the main-thread handler. There the
	 * progress dialog is removed, so the next showDialog(3) creates it afresh; the info fields are
	 * filled, the scroll position reset and the info dialog shown.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(Podcast21650.this, item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist and persists its enum name under
	 * REPEAT_MODE with a synchronous commit. A toast appears only for a non-empty message, so the
	 * menu handlers pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) 
	{
		if (audioService != null) 
		{
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) 
		{
			playlist.repeatMode = newMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev391844.app598321.SoundBoardActivity", 0);
		if (prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) 
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) 
		{
			if (message != null && message.length() > 0) 
			{
				if (toast == null) 
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) 
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_SET".equals(action)) 
			{
				if ("com.mivorio.dev391844.app598321.SetRingtoneService.ERROR".equals(action)) 
				{
					return;
				}
			}
		}
	}
	
	/**
	 * Both buttons go to the same click listener, which tells them apart by the which value; back
	 * or an outside touch reaches cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) 
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();		
	}
	
	/**
	 * The request code is the permission type passed to requestPermissions: 1 sets a ringtone, 2 a
	 * notification sound and 3 an alarm, which setRingtone receives as type 4. A first result of 0
	 * means granted. The pending fields are cleared after every result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		switch (requestCode) 
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) 
				{
					setRingtone(pendingTrackIndex, 1);
				}
				break;
		
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) 
				{
					setRingtone(pendingTrackIndex, 2);
				}
				break;
		
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) 
				{
					setRingtone(pendingTrackIndex, 4);
				}
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;		
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;		
	}
	
	/**
	 * Stores the request first, because the rationale dialog's OK handler reads
	 * pendingPermissionType later. When storage access is already granted, the action runs at once
	 * and the request is cleared; otherwise a rationale dialog or the system prompt follows.
	 */
	private void requestStoragePermission(int permissionType, int trackIndex) 
	{
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) 
		{
			switch (permissionType) 
			{
				// Types 1 and 2 pass through unchanged, type 3 becomes 4, and any other type does
				// nothing.
				case 1:
					setRingtone(trackIndex, 1);
					break;
			
				case 2:
					setRingtone(trackIndex, 2);
				break;
			
				case 3:
					setRingtone(trackIndex, 4);
					break;
			
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
		else 
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) 
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which) 
					{
						switch (which) 
						{
							// Negative (-2) and any other value drop the request; positive (-1)
							// asks the system using the stored type as the request code.
							case -2:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							case -1:
								ActivityCompat.requestPermissions(Podcast21650.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialogInterface) 
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}				
				});
			}
			else 
			{
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionType);
			}
		}
	}
	
	/**
	 * Below API 23 the write-settings permission is not a runtime grant, so it is treated as held.
	 */
	private boolean canWriteSettings() 
	{
		if (android.os.Build.VERSION.SDK_INT >= 23) 
		{
			return Settings.System.canWrite(this);
		}
		else 
		{
			return true;
		}
	}
	
	/**
	 * After confirmation, opens the system write-settings screen for this package with request
	 * code 50. onActivityResult then continues with the storage step using the pending fields,
	 * which stay set until then.
	 */
	private void requestWriteSettingsPermission(int permissionType, int trackIndex) 
	{
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which) 
			{
				switch (which) 
				{
					case -2:
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
					break;
					case -1:
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev391844.app598321"));
						startActivityForResult(intent, 50);
					}
					break;
					default:
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface) 
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * For code 50 the storage step resumes only when writing is now allowed and both pending
	 * values are set; a refusal clears them. super runs for every code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		switch (requestCode) 
		{
			case 50:
				if (canWriteSettings()) 
				{
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) 
					{
						requestStoragePermission(pendingPermissionType, pendingTrackIndex);
					}
				}
				else 
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;		
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Stores the text for instance state and writes it into the track_title view, looked up once
	 * and cached.
	 */
	private void setStatusText(String errorMessage) {
		statusText = errorMessage;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(errorMessage);
		}
	}
	
	/**
	 * True only when both the service and the playlist exist and the service's list is the same
	 * playlist as this one.
	 */
	private boolean isPlaybackActive() 
	{
		if (audioService == null || playlist == null) 
		{
			return false;
		}
		else 
		{
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = false;
		switch (item.getItemId()) 
		{			
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			
			// The repeat items act only when a playlist exists; otherwise handled stays false and
			// the item goes to super.
			case R.id.repeat_mode_single:
			{				
				if (playlist != null) 
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			
			case R.id.repeat_mode_all: 
			{
				if (playlist != null) 
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}			

			case R.id.repeat_mode_off:
			{
				if (playlist != null) 
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}				
				break;		
			}

			case R.id.stop:
			{
				if (audioService != null) 
				{					
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}				
				handled = true;
				break;
			}

			// Opens the episode screen for the playing track. The playlist is stored in the
			// manager's static slot first; without a current track a toast is shown instead.
			case R.id.goto_current_track:
			{
				Intent trackIntent = null;
				int index = -1;
				if (playlist != null && audioService != null) 
				{
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					index = playlist.getCurrentIndex();
					if (isCurrent && index != -1) 
					{
						trackIntent = new Intent(this, Podcast21650_Episode.class);
						trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						trackIntent.putExtra("TRACK_INDEX", index);
						Podcast21650_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(trackIntent);
						handled = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();	
				handled = true;
				break;
			}
			
			case R.id.share:
			{
				String message = "";
				// Prefers the service's now-playing text, skipping the no_track placeholder,
				// followed by a space and the current item's URL. Otherwise the playlist's current
				// item is described; as a last resort the app name is used.
				if (audioService != null && audioService.hasNowPlaying()) 
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) 
					{						
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) 
					{
						if (message.length() > 0) 
						{
							StringBuilder strbuilder = new StringBuilder();
							strbuilder.append(message);
							strbuilder.append(" ");
							message = strbuilder.toString();
						}
						StringBuilder strbuilder = new StringBuilder();
						strbuilder.append(message);
						strbuilder.append(currentItem.url);
						message = strbuilder.toString();
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) 
				{
					AudioItem currentItem = playlist.getCurrentItem();
					message = describeTrack(currentItem);
				}
				if (message.length() == 0) 
				{
					int id = R.string.listening_to;
					String appTitle = AppInitializer.getAppName(this, fallbackName);
					message = getString(id, appTitle);
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", message);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			
			case R.id.shuffle_mode_on: 
			{
				Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off: 
			{
				Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
				break;
			}
			
			case R.id.refresh: 
			{
				// The list position is saved first so setupTrackList can scroll back to it once
				// the expanded list arrives.
				saveListPosition();
				refreshPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast21650");
				handled = true;
				break;
			}
			default:
				break;
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}
	
	private Playlist.PlayOrder getShuffleMode() 
	{
		Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
		if (playOrder == null) 
		{
			if (playlist != null) 
			{
				playOrder = playlist.playOrder;
			}
			else if (audioService != null) 
			{
				playOrder = audioService.getPlayOrder();
			}
			else 
			{
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) 
	{
		super.onRestoreInstanceState(savedState);
	}
	
	/**
	 * Saves the dialog state, the spinner and refresh flags and the status text; the scroll offset
	 * is read from the live view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) 
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		// The key must stay "LastBad7Html", because onCreate reads it back under that spelling.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) 
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) 
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21650_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * A value of -1 leaves the previous toolbar color in place.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarTitleColor, int x) {
		if (toolbarTitleColor != -1) {
			toolbarColor = toolbarTitleColor;
		}
	}
	
	@Override
	protected void onUserLeaveHint() 
	{
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentPolicy.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * With a menu item present the action view is expanded now; otherwise refreshSpinning
	 * remembers the request so onCreateOptionsMenu can start it once the item exists.
	 */
	private void startRefreshProgress() {
		boolean needProgress = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			needProgress = false;
		}
		refreshSpinning = needProgress;
	}
	
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}
	
	/**
	 * The playlist is published in the manager's static slot before the SAVE intent is sent, so
	 * the service writes this instance to Podcast21650_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev391844.app598321.Podcast21650.PlaylistManager.action.SAVE", null, this, Podcast21650_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", "Podcast21650_playlist.json");
		Podcast21650_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * The max age is passed to the manager with the file name; callers use 86400000, which is one
	 * day (24×60×60×1000 ms), or 0.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev391844.app598321.Podcast21650.PlaylistManager.action.LOAD", null, this, Podcast21650_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", "Podcast21650_playlist.json");
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Returns the lower-cased type followed by "_event", which gives "podcast_event".
	 */
	private static String getAnalyticsEvent() 
	{
		StringBuilder strbuilder = new StringBuilder();
		strbuilder.append("Podcast".toLowerCase());
		strbuilder.append("_event");
		return strbuilder.toString();
	}
	
	/**
	 * Publishes an empty playlist shell with folder, mode, order, repeat OFF and the detail
	 * activity class. It then sends EXPAND with the ids of the four resource arrays so the manager
	 * fills and saves it; the result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev391844.app598321.Podcast21650.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21650_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Podcast21650/podcast_playlist_10";
		builder.mode = Playlist.PlaylistMode.MANUAL;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev391844.app598321.Podcast21650_Episode";
		Podcast21650_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21650_track_files);
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21650_track_titles);
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21650_track_descriptions);
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21650_track_types);
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", "Podcast21650_playlist.json");
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise updates its playlist and cache controller,
	 * then restores the scroll position. Any pending auto-play runs only once both the playlist
	 * and the service exist; until then the request waits for onServiceConnected.
	 */
	private void setupTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast21650));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheController(audioCacheService);
				}
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a different
				// list, so it never interrupts this list's playback. The request is cleared either
				// way.
				if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (!autoPlayPending) {
				return;
			}
			else {
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * Checks in order: storage is mounted, the index is valid, the track is not a live stream, and
	 * a plain ringtone (type 1) needs telephony. Only then are the item, the folder and the type
	 * sent to SetRingtoneService; each failure shows its own toast.
	 */
	private void setRingtone(int trackIndex, int type) 
	{
		if (isExternalStorageMounted())
		{
			AudioItem currentItem = null;
			if (playlist != null) 
			{
				if (playlist.isValidIndex(trackIndex)) 
				{
					currentItem = playlist.getItem(trackIndex);
				}
				if (currentItem != null) 
				{
					if (currentItem.type.isLiveStream()) 
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == 1) 
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else 
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.AUDIO_ITEM", currentItem);
						intent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else 
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else 
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else 
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
			new Object[] {
				getRingtoneTypeName(type)});
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();			
		}
	}
	
	/**
	 * A missing TelephonyManager counts as telephony present; only phone type 0 (PHONE_TYPE_NONE)
	 * returns false.
	 */
	private boolean hasTelephony() 
	{
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		return (telephonyManager == null || telephonyManager.getPhoneType() != 0);
	}
	
	private static boolean isExternalStorageMounted() 
	{
		return "mounted".equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Types 1, 2 and 4 have names; any other type, including 3, throws IllegalArgumentException,
	 * which is why callers turn permission type 3 into 4.
	 */
	private String getRingtoneTypeName(int type) 
	{
		switch	(type) 
		{
		case 1:
			return getString(R.string.ringtone);
		case 2:
			return getString(R.string.notification_sound);
		case 4:
			return getString(R.string.alarm_sound);
		default:
		}
		throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
	}
	
	/**
	 * Reads the activity's private preferences; with nothing saved it scrolls to position 0.
	 */
	private void restoreListPosition() {
		SharedPreferences pref = getPreferences(0);
		if (pref != null) {
			int index = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the player
	 * state name and the current track index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences pref = getPreferences(0);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}		
	}

	/**
	 * Each item uses its group as the action and the track index as its id, which
	 * onContextItemSelected decodes. Without a bound cache service only the share item can appear.
	 */
	@Override
	public void onCreateEpisodeContextMenu(ContextMenu menu, int index) 
	{
		if (playlist != null) 
		{
			if (playlist.isValidIndex(index)) 
			{
				AudioItem currentItem = playlist.getItem(index);
				if (currentItem != null) 
				{
					menu.setHeaderTitle(currentItem.title);
				}
				else 
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (audioCacheService != null) 
				{					
					boolean isTrackWithData = false;
					// isTrackWithData is true for remote, non-local tracks that are not available
					// in the cache; those get the download and stream items, and every other track
					// gets the playback items.
					if (currentItem != null && currentItem.isRemote() && !currentItem.isLocalFile()) 
					{
						// Cacheable and not local
						if (!audioCacheService.isAvailable(currentItem.url)) 
						{
							// Not in cache, can download
							isTrackWithData = true;
						}
					}
					if (!isTrackWithData) 
					{
						boolean isPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						AudioService.PlayerState playerState = playlist.playerState;						
						// Play is offered unless this is the current track of the playing list and
						// the list's state is Playing.
						if (!isPlaying || playerState != AudioService.PlayerState.Playing) 
						{
							menu.add(15, index, 0, R.string.audio_context_menu_play);
						}
						if (isPlaying) 
						{
							if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) 
							{
								menu.add(16, index, 0, R.string.audio_context_menu_pause);
							}
							if (playerState != AudioService.PlayerState.Stopped) 
							{
								menu.add(17, index, 0, R.string.audio_context_menu_stop);
							}
							if (audioService != null && audioService.getPosition() > 0) 
							{
								menu.add(18, index, 0, R.string.audio_context_menu_rewind);
							}
						}
						else 
						{
							// When this is not the current track, rewind is offered only if saved
							// progress is greater than 0.
							if (audioCacheService.getProgress(currentItem.url) > 0) 
							{
								menu.add(18, index, 0, R.string.audio_context_menu_rewind);
							}
						}						
						if (currentItem != null) 
						{
							if (audioCacheService.isAvailable(currentItem.url)) 
							{
								menu.add(19, index, 0, R.string.audio_context_menu_delete);
							}
						}
					}
					else 
					{
						if (downloadEnabled) 
						{
							boolean canDownload = false;
							String canStreamUrl = currentItem.url;
							if (audioCacheService != null) 
							{
								CacheItem.CacheState canStreamState = audioCacheService.getItemState(canStreamUrl);
								// Downloading is offered unless the entry is already queued,
								// downloading, downloaded or playing.
								if (canStreamState != CacheItem.CacheState.QUEUED && canStreamState != CacheItem.CacheState.DOWNLOADING && canStreamState != CacheItem.CacheState.DOWNLOADED && canStreamState != CacheItem.CacheState.PLAYING) 
								{
									canDownload = true;
								}
							}
							if (canDownload) 
							{
								// Download-and-play is hidden while the track is streaming; a
								// plain download stays available.
								boolean taskActive = (audioCacheService != null && audioCacheService.getItemState(currentItem.url) == CacheItem.CacheState.STREAMING);
								if (!taskActive) 
								{
									menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
								}
								menu.add(12, index, 0, R.string.audio_context_menu_download);
							}
						}
						boolean taskActive = false;
						String taskUrl = currentItem.url;
						if (audioCacheService != null && audioCacheService.getItemState(taskUrl) == CacheItem.CacheState.DOWNLOADING) 
						{
							taskActive = true;
						}
						if (taskActive) 
						{
							menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
						}
						boolean canStream = false;
						String currentStreamUrl = currentItem.url;
						if (audioCacheService != null) 
						{
							CacheItem.CacheState state = audioCacheService.getItemState(currentStreamUrl);
							// Streaming is offered unless the entry is streaming, downloading,
							// downloaded or playing.
							if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) 
							{
								canStream = true;
							}
						}						
						if (canStream) 
						{
							menu.add(14, index, 0, R.string.audio_context_menu_stream);
						}
						boolean isPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						if (isPlaying && audioService.isPlaying()) 
						{
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) 
						{
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
							if (audioService != null && audioService.getPosition() > 0) 
							{
								menu.add(18, index, 0, R.string.audio_context_menu_rewind);
							}
						}
						else 
						{
							if (audioCacheService.getProgress(currentItem.url) > 0) 
							{
								menu.add(18, index, 0, R.string.audio_context_menu_rewind);
							}
						}					
					}					
				}
				if (shareEnabled) 
				{
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}				
			}			
		}
	}
	
	/**
	 * Moves the playlist's current index even when the service is unbound, but starts playback
	 * only when the adapter has the item and the service exists. The PLAY intent carries any saved
	 * progress of 0 or more as SEEK_TO, and the service is bound with the same intent if needed.
	 */
	private void playTrackAt(int index) {
		AudioItem currentItem = null;
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			currentItem = (AudioItem)adapter.getItem(index);
		}
		if (currentItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int startPosition = audioCacheService.getProgress(currentItem.url);
				if (startPosition >= 0) {
					intent.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", startPosition);
				}
			}
			startService(intent);
			// Nulling the cached title view makes the next setStatusText look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	@Override
	public void onEpisodeClick(int index) {
		// Negative indexes are ignored; otherwise the episode screen opens after any interstitial
		// ad, with the playlist published in the manager's slot.
		if(index < 0) { 
			return; 
		}
		Intent intent = new Intent(this, Podcast21650_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast21650_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.runAfterInterstitial(this, new IntentLaunchAction(this, intent));
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist track 0 is requested.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast21650");
				}
			}
			else if (id == R.id.pause) 
			{
				if (audioService != null) 
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) 
			{
				if (audioService != null) 
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) 
			{
				// When the service is playing this list the rewind or skip action goes to it;
				// otherwise only the playlist's own current index moves and the rows are redrawn.
				if (isPlaybackActive()) 
				{
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else 
				{
					if (playlist != null) 
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) 
						{
							adapter.notifyDataSetChanged();
						}
					}
					else 
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) 
			{
				if (isPlaybackActive()) 
				{
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else 
				{
					if (playlist != null) 
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) 
						{
							adapter.notifyDataSetChanged();
						}
					}
					else 
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) 
			{
				Playlist.PlayOrder playOrder = getShuffleMode();
				if (playOrder == Playlist.PlayOrder.SEQUENTIAL) 
				{
					playOrder = Playlist.PlayOrder.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
				}
				else 
				{
					playOrder = Playlist.PlayOrder.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
				}				
			}
			else if (id == R.id.indicator_repeat) 
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode;
				// without a playlist the cycle starts from OFF.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) 
				{
					case OFF: 
					{
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						String name = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, name);
						break;
					}				
					case ONE_TRACK: 
					{
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						String name = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, name);
						break;
					}
					case ALL_TRACKS: 
					{
						repeatMode = Playlist.RepeatMode.OFF;
						String name = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, name);
						break;
					}
					default:
						break;
				}
			}
		}		
	}

	/**
	 * Sets up the list and restores the saved dialog and refresh state. Unless the manager is
	 * already busy, the playlist is then either loaded (answered by broadcast) or built from the
	 * resource arrays at once. When the manager is busy, the flags are recomputed on a fresh start
	 * and the spinner shown while it expands.
	 */
	@Override
	public void onCreate(Bundle savedState) 
	{
		super.onCreate(savedState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast21650_activity_title);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		Intent intent;	
		if (fallbackName == -1) {
			fallbackName = AppInitializer.getAppNameResId(this);
		}
		// This local is true when the info dialog was showing or a fetch was pending, and it makes
		// the load use max age 0 instead of one day.
		boolean lastBadHtml = false;
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastBadHtml = showingTrackInfo;
			this.lastBadHtml = savedState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				lastBadHtml = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshSpinning = savedState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Podcast21650_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21650_track_types, R.array.Podcast21650_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !lastBadHtml ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Podcast21650/podcast_playlist_10";
				builder = builder.fromResources(this, R.array.Podcast21650_track_files, R.array.Podcast21650_track_titles, R.array.Podcast21650_track_descriptions, R.array.Podcast21650_track_types);
				builder.mode = Playlist.PlaylistMode.MANUAL;
				builder.playOrder = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = "com.mivorio.dev391844.app598321.Podcast21650_Episode";
				playlist = builder.build();
				setupTrackList();
			}
		}
		else {
			// After a recreation the restored flags are kept; only a fresh start recomputes them.
			if (savedState == null) {
				refreshNeeded = Playlist.isExpandable(this, R.array.Podcast21650_track_types, R.array.Podcast21650_track_files);
				playlistExpandable = refreshNeeded;
			}
			if (Podcast21650_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}
	}

	/**
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info; its OK and cancel handlers both clear showingTrackInfo.
		// Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch and removes
		// the dialog so it is rebuilt next time.
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							showingTrackInfo = false;
						}					
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		// Share is forced into the toolbar with its icon, or removed entirely.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable lists; a spinner requested before the menu
		// existed starts now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	/**
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View headingView;
				View lineView;
				TextView textView3;
				TextView textView4;
				final ScrollView scrollView;
				TextView textView5;
				TextView textView6;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String content = "";
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						content = trackInfoTitle;
					}
					else {
						content = getString(R.string.track_has_no_title);
					}
					textView.setText(content);
				}
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView3 = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView3 != null) {
						textView3.setText(trackInfoArtist);
						textView3.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView3 != null) {
						textView3.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView4 = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView4 != null) {
						textView4.setText(trackInfoAlbum);
						textView4.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView4 != null) {
						textView4.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView5 = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView5 != null) {
						textView5.setText(trackInfoYear);
						textView5.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView5 != null) {
						textView5.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView6 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView6 != null) {
						textView6.setText(trackInfoShoutcast);
						textView6.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView6 != null) {
						textView6.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				TextView textView7 = (TextView)trackInfoView.findViewById(R.id.description_text);
				// Description is the last section, so an empty one returns straight away and there
				// is no scroll position to restore.
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (headingView != null) {						
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView7 != null) {
						textView7.setVisibility(View.GONE);
					}
					return;
				}
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView7 != null) {
					textView7.setText(trackInfoDescription);
					textView7.setVisibility(View.VISIBLE);
					scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the dialog's layout, when the text
						// height is known.
						scrollView.post(new Runnable() 
						{

							@Override
							public void run() 
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}							
						});
					}
				}			
			}
			return;
		}
		else {
			if (id == 3) 
			{
				AudioItem currentItem = gettingTrackInfo;
				if (currentItem != null) {					
					if (currentItem.type.isLiveStream()) {
						// Metadata is fetched only when isNewBadHtml accepts the URL; otherwise
						// the dialog is shown at once with empty metadata.
						if (isNewBadHtml(currentItem.url)) {
							gettingTrackInfo = currentItem;
							Podcast21650MetadataResultListener listener = new Podcast21650MetadataResultListener(this, currentItem);
							MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[] { currentItem.url });
						}
						else {
							showTrackInfo(currentItem, StreamMetadata.empty());
						}
						return;
					}
					gettingTrackInfo = currentItem;
					Podcast21650TrackInfoReceiver listener = new Podcast21650TrackInfoReceiver(this, currentItem);
					if (currentItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String assetPath = currentItem.url;
							// Assets are opened relative to the playlist folder: folder
							// "Podcast21650/podcast_playlist_10" and URL "e1.mp3" give
							// "Podcast21650/podcast_playlist_10/e1.mp3".
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								StringBuilder strbuilder = new StringBuilder();
								strbuilder.append(folder);
								strbuilder.append("/");
								strbuilder.append(assetPath);
								assetPath = strbuilder.toString();
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Podcast21650ShowTrackInfoRunnable(this, currentItem));
							}
						}
						return;
					}
					LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
					trackInfoTask = localTask;
					localTask.execute(new String[] { currentItem.url });
					return;
				}
				// With no pending item an error runnable is posted instead.
				if (handler != null) {
					handler.post(new Podcast21650TrackInfoErrorRunnable(this));
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) 
		{
			boolean isActive = false;
			// "Go to current track" is visible only while the service plays this list and that
			// list has a current index.
			if (playlist != null && audioService != null) {
				isActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (isActive && index != -1) {
					isActive = true;
				}
				else {
					isActive = false;
				}
			}
			item.setVisible(isActive);
		}
		return super.onPrepareOptionsMenu(menu);
	}	

	@Override
	public void onDestroy() {
		// The fetch is cancelled and the service reference dropped; a running CacheSyncTask
		// already holds its own copy.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retained = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists react: a status of EXPANDED triggers a fresh expansion and SAVED a
		// load with a one-day max age.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Podcast21650_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the audio service (bind only, with a START action) and both starts and binds the cache
	 * service. It then registers the four local receivers, each only once because of the null
	 * checks; onStop undoes every step.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// BIND_IMPORTANT is combined with auto-create for the cache binding.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Podcast21650_cache.dat");
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev391844.app598321.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev391844.app598321.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.Podcast21650.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev391844.app598321.Podcast21650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev391844.app598321.Podcast21650.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev391844.app598321.Podcast21650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev391844.app598321.Podcast21650.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The list is saved here only when the manager is not already saving or expanding it.
		if (playlistExpandable && !Podcast21650_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The adapter's controller is removed before the cache is saved and the service unbound,
		// so no row queries it during teardown.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheController(null);
		}
		// Called even when no cache service is bound; what it does with null is up to
		// AudioCacheService.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * With real metadata (compared by reference against StreamMetadata.empty()) the title gets the
	 * song title after two line separators, and the stream text lists status, listeners, peak,
	 * maximum and bitrate on separate lines. Title "Show" with song "Tune" gives "Show", a blank
	 * line, then "Tune". Artist, album and year are always cleared.
	 */
	static void fillTrackInfo(Podcast21650 podcast, AudioItem item, StreamMetadata metadata) {
		String message;
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			podcast.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
			message = new StringBuilder()
					.append(podcast.getString(metadata.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(podcast.getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(podcast.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(podcast.getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(podcast.getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			podcast.trackInfoTitle = item.title;
			message = "";
		}
		podcast.trackInfoShoutcast = message;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoDescription = item.description;
	}

	static boolean isDebugEnabled() {
		return false;
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the service's
	 * path for it.
	 */
	static boolean isCachedFilePresent(Podcast21650 podcast, String fileName) {
		return podcast.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(podcast.audioCacheService.getFilePath(fileName)).exists();
	}

	static String formatTime(int position) {
		return TimeFormatter.formatMillis(position);
	}

	/**
	 * Static entry that forwards to the private showTrackInfo.
	 */
	static void showTrackInfoFor(Podcast21650 podcast, AudioItem item, StreamMetadata metadata) {
		podcast.showTrackInfo(item, metadata);
	}

	// Carries the service's playback state over to a freshly loaded playlist
	static void syncServicePlaylist(Podcast21650 podcast, Playlist playlist) {
		// Without a service or a new playlist this does nothing.
		if (podcast.audioService != null && playlist != null) {
			Playlist pl = podcast.audioService.getPlaylist();
			if (pl != null) {
				Playlist.checkConsistency();
				// When the service holds an equal object to the activity's playlist, index
				// matching is skipped; a different list makes it return without touching the
				// service.
				if (!pl.equals((Object) podcast.playlist)) {
					if (!pl.isSamePlaylist(playlist)) {
						return;
					}
					int index = pl.getCurrentIndex();
					// If the service's index is -1 or points at something other than the item
					// actually playing, the new list is searched by item and then by URL; only a
					// valid result becomes the current index.
					if (index == -1 || !AudioItem.areSame(pl.getItem(index), podcast.audioService.getCurrentItem())) {
						AudioItem currentItem = podcast.audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOf(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playerState = podcast.audioService.getState();
			}
			// A service with no playlist also reaches this point and is handed the new list
			// directly.
			podcast.audioService.setPlaylist(playlist);
			podcast.audioService.playerType = 2;
		}
	}

	static boolean isNowPlayingTextEnabled() {
		return false;
	}

	static boolean isAutoStartEnabled() {
		return true;
	}

	static Playlist.RepeatMode defaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * These static helpers clear one field of the given activity and return the cleared value, so
	 * callers can use them as expressions.
	 */
	static int resetPendingRequestType(Podcast21650 podcast) {
		podcast.pendingPermissionType = -1;
		return -1;
	}

	static boolean isPlaylistDebugEnabled() {
		return false;
	}

	static int resetPendingTrackIndex(Podcast21650 podcast) {
		podcast.pendingTrackIndex = -1;
		return -1;
	}

	static int resetTrackInfoScrollY(Podcast21650 podcast) {
		podcast.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingInfoItem(Podcast21650 podcast) {
		podcast.gettingTrackInfo = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Podcast21650 podcast) {
		podcast.trackInfoTask = null;
		return null;
	}

	/**
	 * Looks the time label up only once and writes the text only when the view exists.
	 */
	static void setCurrentTimeText(Podcast21650 podcast, String text) {
		if (podcast.currentTimeView == null) {
			podcast.currentTimeView = (TextView) podcast.findViewById(R.id.time_current);
		}
		if (podcast.currentTimeView != null) {
			podcast.currentTimeView.setText(text);
		}
	}

	/**
	 * The task is created through the instance because CacheSyncTask is an inner class that reads
	 * the activity's fields.
	 */
	static void startCacheSync(Podcast21650 podcast) {
		podcast.cacheSyncTask = podcast.new CacheSyncTask();
		if (podcast.cacheSyncTask != null) {
			podcast.cacheSyncTask.execute(new Void[0]);
		}
	}

	static int resetAutoPlayTrack(Podcast21650 podcast) {
		podcast.autoPlayTrack = -1;
		return -1;
	}

	static boolean clearAutoPlayPending(Podcast21650 podcast) {
		podcast.autoPlayPending = false;
		return false;
	}

	static CacheController clearCacheSource(Podcast21650 podcast) {
		podcast.currentSource = null;
		return null;
	}
}
