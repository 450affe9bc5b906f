/*
 * Shows a podcast episode list in a RecyclerView and drives playback and downloads through two
 * bound services: AudioService plays tracks and AudioCacheService tracks downloads. The playlist
 * comes from string-array resources, either built directly in onCreate or expanded, loaded and
 * saved by the playlist manager service, which replies through local broadcasts. onStart binds
 * both services and registers four local receivers, and onStop saves state, cancels the cache sync
 * task, unbinds and unregisters them. The fields playlist, audioService and cacheService are
 * shared by the service connections, the receivers, the background PlaylistCacheSyncTask and the
 * UI handlers. Episode context menus encode the action as the group id and the track index as the
 * item id. Setting a ringtone first passes through write-settings and storage-permission checks,
 * with the request kept in pendingPermissionRequest and pendingTrackIndex across the dialogs and
 * system callbacks.
 */
package com.mivorio.dev391844.app598321;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

/**
 * Acts as the list rows' click and context-menu listener, so PlaylistAdapter rows call back into
 * onEpisodeClick and onCreateEpisodeContextMenu with the row's track index.
 */
public class Podcast21651 extends MivorioActivity 
	implements View.OnClickListener,
	           ItemListener.EpisodeClickListener,
	           ItemListener.EpisodeMenuListener,
	           PlaylistAdapter.AdapterClickListener,
	           PlaylistAdapter.AdapterContextListener
	{
	/**
	 * Static, so it applies to every instance; when false, onCreateEpisodeContextMenu adds no
	 * "download" or "download and play" entries for remote tracks.
	 */
	private static boolean downloadOptionsEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it with the activity and the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentPolicy = new MivorioActivity.ParentChecker();

	/**
	 * The receiver fields are created and registered in onStart only while null, and unregistered
	 * and nulled in onStop, so each is registered at most once per start/stop cycle.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Holds the task started last by startCacheSyncTask; onStop cancels this task and drops the
	 * reference.
	 */
	private Podcast21651.PlaylistCacheSyncTask cacheTask;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * -1 means not yet set; onCreate fills it from AppInitializer.getAppNameResId, and the share
	 * paths pass it to AppInitializer.getAppName for the fallback text.
	 */
	int themeColor = -1;
	
	/**
	 * Request code (1–3) and track index waiting for a permission answer; -1 in both means nothing
	 * is pending, and every dialog outcome or permission result resets them to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	
	private int pendingFlagsX = -536870913;
	private int pendingFlagsY = -536870913;
	
    /**
     * serviceBound turns true in onServiceConnected; serviceBindRequested is set before
     * bindService so a second onStart does not bind again while the connection is pending, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    
	/**
	 * Same bound/requested pair as for the audio service, used for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
    
    /**
     * Each gates one ringtone context-menu group (1 phone, 2 notification, 3 alarm) in
     * onContextItemSelected; while false, choosing that group just returns true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    
    /**
     * shareEnabled adds the per-episode share entry (group 4) and lets it run; shareMenuEnabled
     * keeps the toolbar share action, which is removed from the menu otherwise.
     */
    private boolean shareEnabled = true; 
    private boolean shareMenuEnabled = true; 

	/**
	 * Each code is used both as the runtime-permission request code and as the key that
	 * checkStoragePermission and onRequestPermissionsResult map to a RingtoneManager type.
	 */
	private final static int REQUEST_PHONE_RINGTONE = 1;
	private final static int REQUEST_NOTIFICATION_RINGTONE = 2;
	private final static int REQUEST_ALARM_RINGTONE = 3;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int TRACK_INFO_PROGRESS = 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings;
	 * onActivityResult resumes the ringtone flow on it.
	 */
	private final static int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Wraps createPlayIntent in a service PendingIntent; the context menu's "download and play"
	 * hands it to the cache service as the intent to fire for auto-play, and playIntentId is its
	 * request code so separate requests do not collapse into one PendingIntent.
	 */
	static PendingIntent createPlayPendingIntent(Context context, 
		Playlist playlist,
		int selectedTrack,
		String title,
		int playIntentId) {
		
		return PendingIntent.getService(context, 
			playIntentId, 
			createPlayIntent(context, playlist, selectedTrack, title), 0);

	}
	
	/**
	 * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
	 * when a playlist is given, the playlist manager's action prefix and a non-empty title. It
	 * also embeds a PendingIntent that asks the playlist manager to load the saved
	 * "Podcast21651_playlist.json", so the receiver of the play intent can have the list reloaded.
	 */
	private static Intent createPlayIntent(Context context, 
		Playlist playlist,
		int selectedTrack,
		String title) {
		Intent playIntent = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", selectedTrack);
		playIntent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
		
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYLIST_ID", playlist.id);
		}
		
		playIntent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYLIST_MANAGER_PREFIX", 
			Podcast21651_PlaylistManager.getActionPrefix());
		
		if (title != null && ! title.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev391844.app598321.extra.TITLE", title);
		}
		
		Intent playlistIntent = Podcast21651_PlaylistManager.createLoadIntent(context, "Podcast21651_playlist.json");
		
		PendingIntent pi = PendingIntent.getService(context, 
			RequestCodeGenerator.next(), 
			playlistIntent, 
			0);
		playIntent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYLIST_LOAD_INTENT", pi);
		
		return playIntent;
	}
	
	/**
	 * Builds the share line "title (album, artist, date) url" inside the listening_to string,
	 * taking only the parts that are non-empty. Example: title "Intro", album "Show", artist "Ann"
	 * and no date give "Intro (Show, Ann) " followed by the url. With no title the url alone is
	 * used, and with neither the string resource still wraps an empty text.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String textTitle = "";
		if (audioItem != null) {

			String title = audioItem.title;
			if (title == null || title.length() <= 0) {
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					textTitle = audioItem.url;
				}
			}
			else {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String dateString = audioItem.date;
	
				// Each optional part counts only when non-null and non-empty; the first present
				// part opens the parenthesis, and later parts get a ", " separator.
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = dateString != null && dateString.length() > 0;
				if (hasAlbum || hasArtist || hasDate) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) 
							title += ", " + artist;
						if (hasDate) {
							// The stored date string is parsed by DateParser and shown as an
							// abbreviated date in the device locale via DateUtils.
							Date date = DateParser.parse(dateString);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), 
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasDate) {
							Date date = DateParser.parse(dateString);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), 
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate) {
						Date date = DateParser.parse(dateString);
						title += DateUtils.formatDateTime(this, date.getTime(), 
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				// The url always follows the decorated title, separated by a single space.
				textTitle = (title.length() > 0 ? title + " " : title) + audioItem.url;
			}
		}
		return getString(R.string.listening_to, textTitle);
	}
	
	/**
	 * The view fields are looked up lazily; setCurrentTime and showStatusText find their views on
	 * first use, and onStop drops seekBar and trackTitleView.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView trackTitleView;
	
	/**
	 * Created on the thread that constructs the activity (the main thread), so runnables posted
	 * from track-info task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;
	private String statusText;
	/**
	 * Content of the track-info dialog; onSaveInstanceState stores these strings and the scroll
	 * offset, and onCreate reads them back so onPrepareDialog can rebuild the dialog after
	 * recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is saved as "GettingTrackInfo", and a non-null value on
	 * restore counts as a dialog being shown.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * The source URL that isNewBadHtml compares against; a live stream whose URL equals it is
	 * shown without fetching metadata again. Declared volatile, so reads on any thread see the
	 * latest write.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	
	/**
	 * Keeps the last swatch colour reported by the base class other than -1.
	 */
	private int toolbarSwatch;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Display rotation recorded at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	private boolean blinkVisible = false;
	
	/**
	 * Connection for AudioService; the binder is a ServiceBinder whose serviceRef yields the
	 * service object, so this works only for the in-process service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// If the service already holds a non-empty list, this screen adopts it when it is the
			// same playlist and leaves it alone when it is another one; an empty or missing
			// service list is replaced with ours.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// Adopt the service's copy of this playlist
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
	
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(currentPlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
				
				// The sync pass now sees the bound service, so cache states of the current item
				// can be aligned with what the service is doing.
				startCacheSyncTask();
				
				// An explicit AutoPlayTrack from the launching intent wins over
				// playFirstOnConnect; both are consumed here so a later reconnect does not start
				// playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				}
				else if (playFirstOnConnect) {
					playTrackAt(0);
					playFirstOnConnect = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can recompute the "go to current
			// track" visibility with the service now available.
			Podcast21651.this.supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			Podcast21651.this.serviceBound = false;
		}
	};
	private boolean playFirstOnConnect;
	
	/**
	 * Connection for AudioCacheService; on connect it makes the shared "audio_cache.dat" the
	 * active cache file and merges this screen's "Podcast21651_cache.dat" into it, the same two
	 * calls onStart repeats when already bound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Podcast21651_cache.dat");

			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}
			
			// The adapter needs the cache service to draw each row's download state, so it is
			// handed over as soon as the binding arrives.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheController(cacheService);

			startCacheSyncTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			Podcast21651.this.cacheBound = false;
			Podcast21651.this.cacheController = null;
			
			// The adapter is detached from the cache so rows stop querying a service that is no
			// longer bound.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheController(null);
		}
	};
	private boolean retainingInstance;
	
	private int autoPlayTrack = -1;
	private boolean playlistExpandable;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private CacheController cacheController;

	/**
	 * Handles cache broadcasts: STATUS_CHANGE redraws every row, DELETED toasts when the URI
	 * belongs to this playlist, LOADED for either cache file reruns the sync pass and redraws, and
	 * ERROR toasts a non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED".equals(action) || 
				"com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOf(fromUri);
					}
				}
			}
			else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null && playlist.indexOf(fromUri) != -1) {
						Toast toast = Toast.makeText(Podcast21651.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFilename = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
				// Only the shared cache file and this screen's own file trigger a resync; loads of
				// other cache files are ignored.
				if (cacheFilename != null && (cacheFilename.equals("audio_cache.dat")
					||cacheFilename.equals("Podcast21651_cache.dat"))) {
			
					startCacheSyncTask();
				
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast toast = Toast.makeText(Podcast21651.this, message, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Handles player broadcasts, ignoring all of them unless the service holds a playlist the same
	 * as this screen's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Ignore these if we're not the service player
			if (!isCurrentPlaylistPlaying()) 
				return;
			
			if ("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 0);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0, so a broadcast without it moves the bar and
				// the time label to the start.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(formatPosition(seekPosition));
				}
			}
			else if ("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev391844.app598321.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
				if (message != null) {
					// Goes through showStatusText, so the message is also kept in statusText and
					// restored after recreation.
					Podcast21651.this.showStatusText(message);
				}
			}
		}
	}
	
	/**
	 * Handles playlist manager replies: LOADED and EXPANDED install the manager's current
	 * playlist, NOT_LOADED falls back to expanding from resources, and EXPANDED or an
	 * ERROR_EXPANDING status stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev391844.app598321.Podcast21651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// This must be computed before playlist is replaced below. Otherwise isSamePlaylist
				// would compare the service's list with the new one instead of the list this
				// screen showed.
				boolean switchService = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				
				// A loaded list always gets repeat OFF and the order from getPlaybackOrder,
				// whatever was saved with it.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playOrder = getPlaybackOrder();
				
				Playlist newPlaylist = Podcast21651_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					
					// Lets the service carry its current track and player state into the new list
					// before the adapter is refreshed.
					setCurrentPlaylistState(playlist);
					
					refreshRecyclerAdapter();
					
					// Save the new playlist to disk
					savePlaylistState();
					
					// The service is switched only when it had no playlist or was holding this
					// screen's list, so playback of another screen's list is not taken over.
					if (switchService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev391844.app598321.Podcast21651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev391844.app598321.Podcast21651.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Computed before the playlist field is replaced, for the same reason as in the
				// PLAYLIST_LOADED branch.
				boolean switchService = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playOrder = getPlaybackOrder();
				
				Playlist newPlaylist = Podcast21651_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					
					setCurrentPlaylistState(playlist);
					
					refreshRecyclerAdapter();
					
					if (switchService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
				
				// Runs even when the manager returned no playlist, so the spinner does not stay
				// on.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev391844.app598321.Podcast21651.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev391844.app598321.Podcast21651.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException if the extra is not the name of a
					// PlaylistStatus constant; statuses other than ERROR_EXPANDING cause no
					// action.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
		
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * A value of -1 is ignored, so the previous swatch colour stays in place.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
	    if (swatchColor != -1)
	        toolbarSwatch = swatchColor;
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev391844.app598321.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Records the request and track, then ensures WRITE_EXTERNAL_STORAGE is granted before setting
	 * a ringtone. When missing, a rationale dialog may come first and the system request carries
	 * newRequest as its code, with the answer arriving in onRequestPermissionsResult. When already
	 * granted, the code maps to a RingtoneManager type at once, e.g. REQUEST_ALARM_RINGTONE with
	 * track 5 calls setAsRingtone(5, TYPE_ALARM), and the pending fields are cleared.
	 */
	private void checkStoragePermission(int newRequest, int trackIndex) {
		pendingPermissionRequest = newRequest;
		pendingTrackIndex = trackIndex;
	    
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        	!= PackageManager.PERMISSION_GRANTED) {
                
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	showPermissionRationale(getString(R.string.file_save_permission_request), 
            		new DialogInterface.OnClickListener() {
	    				@Override
	    				public final void onClick(DialogInterface dialog, int which) {
	    					// Any outcome other than the positive button forgets the pending
	    					// request, so a later permission result cannot act on a stale track.
	    					switch (which) {
	    					case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
	    						break;
	    					case DialogInterface.BUTTON_POSITIVE:
							    ActivityCompat.requestPermissions(Podcast21651.this,
							    		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							    		pendingPermissionRequest);
						        break;
	    					default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
	    					}
	    				}
	            		}, 
	            		new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
	            		});
            }
            else {
			    ActivityCompat.requestPermissions(this,
			    		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			    		newRequest);
            }
        }
        else {
        	switch(newRequest) {
        	case REQUEST_PHONE_RINGTONE:
	        	setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
	        	break;
	        	
        	case REQUEST_NOTIFICATION_RINGTONE:
	        	setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
	        	break;
	        	
        	case REQUEST_ALARM_RINGTONE:
	        	setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
	        	break;
	        	
    		default:
        		break;
        	}

        	pendingPermissionRequest = -1;
        	pendingTrackIndex = -1;
    	}
	}
	
	  /**
	   * Asks the playlist manager to load the saved JSON, passing maxOldMillis as the accepted
	   * file age; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	   */
	  private void loadPlaylist(long maxOldMillis) {
	        Intent intent = new Intent("com.mivorio.dev391844.app598321.Podcast21651.PlaylistManager.action.LOAD", null, this, Podcast21651_PlaylistManager.class);
	        intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", "Podcast21651_playlist.json");
	        intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.MAX_AGE_MILLISECS", maxOldMillis);
	        startService(intent);
	    }

	
	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and
	 * with the player's state, returning whether any entry was rewritten so onPostExecute can
	 * redraw the list.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		
		public PlaylistCacheSyncTask() {}
		
		@Override
		protected final Boolean doInBackground(Void... params) {
			// onStop sets the cacheService field to null while a pass may still be running, so it
			// is copied into a local first.
			final AudioCacheService cacheService = Podcast21651.this.cacheService;
			// A load replaces the playlist and onDestroy clears the player service while this pass
			// runs, so each is read once too.
			final Playlist playlist = Podcast21651.this.playlist;
			final AudioService audioService = Podcast21651.this.audioService;
			boolean changed = false;
			
			if (playlist != null && cacheService != null) {
				// Both storage checks are taken once per pass, so every item in this pass is
				// judged against the same state.
				final boolean cacheReadable = ConnectivityUtil.isCacheReadable();
				final boolean autoDownload = ConnectivityUtil.isExternalStorageAvailable();

				// Make sure cached items with filenames genuinely exist, updating those that don't.
				if (audioService != null) {
					// When this is not the service's list, a placeholder item stands in for the
					// current item, so no entry here is treated as the one playing.
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
			
					int numTracks = playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUri = item.url;
							boolean isCurrentItem = item.isSameItem(currentItem);
							if (cacheService.isCached(itemUri)) {
								CacheItem cacheItem = cacheService.getCacheItem(itemUri);
								// An entry marked downloaded whose file is gone or unreadable
								// loses the flag; an entry in state DOWNLOADED without the flag
								// gets the flag if the file exists, or is reset to NONE otherwise.
								if (cacheItem.downloaded) {
									if (!(cacheReadable && isCachedFilePresent(cacheItem.fileName))) {
										cacheService.setItemFlag(itemUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheReadable && isCachedFilePresent(cacheItem.fileName)) {
										cacheService.setItemFlag(itemUri, true);
									}
									else {
										cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
									}
			
									changed = true;
								}
			
								CacheItem.CacheState state = cacheItem.state;
								// With external storage available, QUEUED remote items are
								// resubmitted for download, skipping live streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.downloadAutoplay(item.url, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentItem)) {
									cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// If the item is in the active playlist, update its state
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (audioService.isPaused()) 
									newState = CacheItem.CacheState.PAUSED;
								else 
									continue;
						
								cacheService.setItemState(itemUri, newState);
								
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound player the pass can only check downloaded flags against
					// files; each "continue" skips entries needing no change, so changed is set
					// only for rewritten ones.
					int numTracks = playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUri = item.url;
							if (cacheService.isCached(itemUri)) {
								CacheItem cacheItem = cacheService.getCacheItem(itemUri);
								if (cacheItem.downloaded) {
									if (cacheReadable && isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									cacheService.setItemFlag(itemUri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheReadable && isCachedFilePresent(cacheItem.fileName)) {
										cacheService.setItemFlag(itemUri, true);
									}
									else {
										cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
									}
								}
			
								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			return changed;
		}
		
		@Override
		protected final void onPostExecute(Boolean result) {
			// No redraw after cancellation (onStop cancels the task) or when nothing changed.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Called from both service connections and from the cache LOADED broadcast; each call starts a
	 * new task, and AsyncTask.execute runs them one after another on the default serial executor.
	 */
	private void startCacheSyncTask() {
		cacheTask = new PlaylistCacheSyncTask();
		if (cacheTask != null)
			cacheTask.execute();
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise it checks
	 * the path the cache service builds for the name.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && 
			fileName != null &&
			fileName.length() > 0 && 
			new File(cacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * Clears the fetch bookkeeping and, on the main thread, replaces the progress dialog with the
	 * info dialog. Without metadata the title is the item title alone; with metadata the song
	 * title is appended after a blank line, and listener counts and bitrate go into the shoutcast
	 * section, with "online" shown when streamStatus is non-zero. Artist, album and year are
	 * emptied so onPrepareDialog hides those sections.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Podcast21651.this.removeDialog(TRACK_INFO_PROGRESS);
					
					String second;
					if (metadata == null || metadata == StreamMetadata.empty()) {
						Podcast21651.this.trackInfoTitle = item.title;
						second = "";
					}
					else {
						String newLine = System.getProperty("line.separator");
						Podcast21651.this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
						second = getString((metadata.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ newLine
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
							+ newLine
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
							+ newLine
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
							+ newLine
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					
					Podcast21651.this.trackInfoShoutcast = second;
					Podcast21651.this.trackInfoArtist = "";
					Podcast21651.this.trackInfoAlbum = "";
					Podcast21651.this.trackInfoYear = "";
					Podcast21651.this.trackInfoDescription = item.description;
					
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Podcast21651.this.showDialog(TRACK_INFO_DIALOG);
					
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Static entry points taking the activity as a parameter, used to reach its private members;
	 * each clearing helper returns the value it stored.
	 */
	static void showTrackInfoFor(Podcast21651 podcast, AudioItem item, StreamMetadata metadata) {
		podcast.showTrackInfo(item, metadata);
	}

	static int resetTrackInfoScrollY(Podcast21651 podcast) {
		podcast.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingInfoItem(Podcast21651 podcast) {
		podcast.pendingInfoItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Podcast21651 podcast) {
		podcast.trackInfoTask = null;
		return null;
	}
	
	/**
	 * Applies the mode to the service and the playlist, then stores its name under "REPEAT_MODE"
	 * in the "SoundBoardActivity" preferences file with a synchronous commit. A single toast is
	 * reused, so quick repeated taps replace the text rather than queue several toasts.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String statusMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev391844.app598321.SoundBoardActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefEditor = sharedPreferences.edit();
			if (prefEditor != null) {
				prefEditor.putString("REPEAT_MODE", repeatMode.name());
				prefEditor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			if (statusMessage != null && statusMessage.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(statusMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Hands a new playlist to the service while keeping its place. It returns early without
	 * touching the service if the service plays another playlist. When the service list differs
	 * from the one shown but is the same playlist as the new one, its current index carries over;
	 * if that index no longer points at the service's current item, the item is looked up in the
	 * new list, first as an item and then by url. Example: service index -1 with current item X at
	 * position 4 of the new list makes 4 the new current index.
	 */
	private void setCurrentPlaylistState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.url);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player state is copied, so the context menu can read it from
				// playlist.playerState without querying the service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Both buttons share one click listener told apart by "which"; dismissing with back or outside
	 * the dialog goes to the cancel listener.
	 */
	private void showPermissionRationale(String message, 
		DialogInterface.OnClickListener clickListener, 
		DialogInterface.OnCancelListener cancelListener)  {
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener);
			
        builder.setOnCancelListener(cancelListener);
        
        builder.create().show();
	}
	
	/**
	 * Stores the first fully visible row in the activity's own preferences, falling back to 0 when
	 * no row is fully visible (-1), together with the playlist's player state and current track.
	 * Runs on pause and before a refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisibleListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleListIndex == -1) {
				firstVisibleListIndex = 0;
			}
	
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstVisibleListIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
	
	/**
	 * Scrolls back to the saved row; called after each adapter refresh, defaulting to row 0 when
	 * nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleListIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(firstVisibleListIndex);
		}
	}

	/**
	 * Yields "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Formats a millisecond position for the current-time label through TimeFormatter.
	 */
	private static String formatPosition(int position) {
		return TimeFormatter.formatMillis(position);
	}
	
	/**
	 * Makes the track current in the playlist, then, with a bound service and an item at that
	 * adapter position, gives the service this playlist and sends a play intent for the index. A
	 * saved cache position of 0 or more goes along as SEEK_TO so a cached episode resumes where it
	 * stopped. Without an item or a service only the playlist index changes.
	 */
	private void playTrackAt(int selectedTrack) {
		if (playlist != null) {
			playlist.setCurrentIndex(selectedTrack);
		}
			
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem;
		if (adapter != null)
			audioItem = (AudioItem) adapter.getItem(selectedTrack);
		else
			audioItem = null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", selectedTrack);
			
			// Resume from the saved position of a cached item
			if (cacheService != null) {
				int playOffset = cacheService.getProgress(audioItem.url);
				if (playOffset >= 0) {
					audioIntent.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", playOffset);
				}
			}
			
			startService(audioIntent);
			// Cleared so showStatusText looks the title view up again on its next use.
			trackTitleView = null;
			// A play request can arrive before onStart's binding completes; binding here lets
			// onServiceConnected take over once it does.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Hands the track to SetRingtoneService with the playlist folder and the ringtone type after
	 * checking, in order, mounted storage, a playlist, a valid index, a non-live item and phone
	 * hardware; each failed check shows its own toast. Example: on a device without telephony,
	 * TYPE_RINGTONE is refused while TYPE_NOTIFICATION and TYPE_ALARM proceed.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (Podcast21651.isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName = getRingtoneTypeName(ringtoneType);

						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
					}
					else if (hasPhoneHardware() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(Podcast21651.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else {
						int message = R.string.unable_to_set_ringtone_on_wifi;
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else {
			String typeName = getRingtoneTypeName(ringtoneType);
			
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Ignores negative indices, publishes this playlist through the manager's setCurrentPlaylist
	 * so the episode screen can read it, and opens that screen after AdManager's interstitial
	 * step.
	 */
	@Override
	public final void onEpisodeClick(int index) {
		if (index < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast21651_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast21651_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.runAfterInterstitial(this, new IntentLaunchAction(this, intent));
	}

	/**
	 * Builds the per-episode menu, with the group id naming the action and the item id carrying
	 * the track index for onContextItemSelected. Remote tracks not yet available offline get
	 * download, cancel, stream, pause, stop and rewind entries; local or already available tracks
	 * get play, pause, stop, rewind and delete. Without a bound cache service only the share entry
	 * can be added.
	 */
	@Override
	public final void onCreateEpisodeContextMenu(ContextMenu menu, int selectedTrack) {
		if (playlist != null && playlist.isValidIndex(selectedTrack)) {
			AudioItem audioItem = playlist.getItem(selectedTrack);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (cacheService != null) {
				boolean isCurrentTrack;
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.isAvailable(audioItem.url)) {
					if (downloadOptionsEnabled) {
						CacheItem.CacheState state;
						// Downloading is offered unless the item is queued, downloading,
						// downloaded or playing; "download and play" is also hidden while it
						// streams.
						boolean canDownload = cacheService != null &&
							(state = cacheService.getItemState(audioItem.url)) != CacheItem.CacheState.QUEUED &&
							state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED &&
							state != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (cacheService.getItemState(audioItem.url) != CacheItem.CacheState.STREAMING) {
								menu.add(11, selectedTrack, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, selectedTrack, 0, R.string.audio_context_menu_download);
						}
					}
					
					if (cacheService != null && cacheService.getItemState(audioItem.url) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, selectedTrack, 0, R.string.audio_context_menu_cancel_download);
					}
					
					CacheItem.CacheState streamState;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = cacheService != null &&
						(streamState = cacheService.getItemState(audioItem.url)) != CacheItem.CacheState.STREAMING &&
						streamState != CacheItem.CacheState.DOWNLOADING &&
						streamState != CacheItem.CacheState.DOWNLOADED &&
						streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(14, selectedTrack, 0, R.string.audio_context_menu_stream);
					}
					
					// A track counts as current only when the service holds this playlist and the
					// track is the playlist's current index.
					isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(selectedTrack);
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, selectedTrack, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, selectedTrack, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, selectedTrack, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(audioItem.url) > 0) {
						menu.add(18, selectedTrack, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(selectedTrack);
					// Uses the player state copied into the playlist rather than asking the
					// service, so it reflects the last sync through setCurrentPlaylistState.
					AudioService.PlayerState playerState = playlist.playerState;
					if (!isCurrentTrack || playerState != AudioService.PlayerState.Playing) {
						menu.add(15, selectedTrack, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
							menu.add(16, selectedTrack, 0, R.string.audio_context_menu_pause);
						}
						if (playerState != AudioService.PlayerState.Stopped) {
							menu.add(17, selectedTrack, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, selectedTrack, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(audioItem.url) > 0) {
						menu.add(18, selectedTrack, 0, R.string.audio_context_menu_rewind);
					}
					if (audioItem != null && cacheService.isAvailable(audioItem.url)) {
						menu.add(19, selectedTrack, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			
			if (shareEnabled) {
				menu.add(4, selectedTrack, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21651_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Reads the parent class names from the activity_000_classes string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker with the "material" key.
		return parentPolicy.isReachable(this, "material");
	}

	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Publishes an empty playlist with this screen's id, mode, order, repeat mode and detail
	 * screen through the manager's setCurrentPlaylist, then asks the manager to expand it from the
	 * four track resource arrays and save the result. The reply arrives as PLAYLIST_EXPANDED or an
	 * ERROR broadcast, and the refresh spinner is started, or deferred until the menu exists.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev391844.app598321.Podcast21651.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21651_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		
		// Same id as the list built from resources in onCreate.
		playlistBuilder.id = "Podcast21651/podcast_playlist_11";
		playlistBuilder.mode = Playlist.PlaylistMode.MANUAL;
		playlistBuilder.playOrder = getPlaybackOrder();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.detailActivityClassName = "com.mivorio.dev391844.app598321.Podcast21651_Episode";
		
		Podcast21651_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21651_track_files);
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21651_track_titles);
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21651_track_descriptions);
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21651_track_types);
		
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", "Podcast21651_playlist.json");
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
	}

	/**
	 * Yields SEQUENTIAL; every playlist built, loaded or expanded here takes its play order from
	 * this, as does the shuffle indicator.
	 */
	private Playlist.PlayOrder getPlaybackOrder() {
		Playlist.PlayOrder playOrder;
		playOrder = Playlist.PlayOrder.SEQUENTIAL;
		if (playOrder == null) {
			if (playlist != null)
				playOrder = playlist.playOrder;
			else if (audioService != null)
				playOrder = audioService.getPlayOrder();
			else
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
		}
		return playOrder;
	}

	/**
	 * Creates the adapter on first use with this activity as both row listeners and the current
	 * cache service, which may still be null until the cache connection sets it. Later calls just
	 * swap in the playlist and cache. After restoring the scroll position, pending auto-play
	 * starts only if the service is stopped, or paused on another playlist, so running playback is
	 * not interrupted; the pending request is consumed either way.
	 */
	private void refreshRecyclerAdapter() {
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, 
				this, 
				this, 
				playlist,
				cacheService,
				R.layout.podcast_list_row_podcast21651));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null)
					adapter.setCacheController(cacheService);
			}
		}
		
		restoreListPosition();

		// With no playlist or no service yet, autoPlayTrack stays set for onServiceConnected to
		// use.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else if (playFirstOnConnect) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(0);
				}
			}
			
			playFirstOnConnect = false;
		}
	}
	
	/**
	 * Handles the return from the write-settings screen; the result code is not consulted and
	 * permission is re-read with canWriteSystemSettings, then the pending ringtone request moves
	 * on to the storage check.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_REQUEST_CODE:
			boolean granted = canWriteSystemSettings();
			if (granted) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					checkStoragePermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
			break;
			
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player controls. Previous and next go to the service when it holds this
	 * playlist, and otherwise only move the playlist's cursor and redraw.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The current index is sent, or 0 when there is no playlist.
					intent.putExtra(
						"com.mivorio.dev391844.app598321.extra.TRACK_INDEX", 
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast21651");
				}
				
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
				
			}
			else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.PlayOrder shuffleMode;
				String message;
				
				if (getPlaybackOrder() == Playlist.PlayOrder.SEQUENTIAL) {
					shuffleMode = Playlist.PlayOrder.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycle through the modes.
				Playlist.RepeatMode newMode;
				String message;
				
				// A missing playlist counts as OFF, so the first tap then selects ONE_TRACK; the
				// cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
				Playlist.RepeatMode currRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currRepeatMode) {
				case OFF:
					newMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(newMode, message);
					
					break;
					
				case ONE_TRACK:
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(newMode, message);
					
					break;
				
				case ALL_TRACKS:
					newMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(newMode, message);
					
					break;

				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Decodes the episode menu: the group id picks the action and the item id is the track index
	 * set in onCreateEpisodeContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int selectedTrack;
		String message;
		
		Intent intent;
		int id = item.getItemId();
		// Item id -1 cannot be a track index, so such items go to the base class.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneAllowed) {
				selectedTrack = item.getItemId();
				// Without write-settings access the user is sent to the system screen first, and
				// onActivityResult continues with the storage check for the stored track.
				if (canWriteSystemSettings()) {
					checkStoragePermission(REQUEST_PHONE_RINGTONE, selectedTrack);
				}
				else {
					requestWriteSettings(REQUEST_PHONE_RINGTONE, selectedTrack);
				}
			}
			
			return true;
			
		case 2:
			if (notificationAllowed) {
				selectedTrack = item.getItemId();
				if (canWriteSystemSettings()) {
					checkStoragePermission(REQUEST_NOTIFICATION_RINGTONE, selectedTrack);
				}
				else {
					requestWriteSettings(REQUEST_NOTIFICATION_RINGTONE, selectedTrack);
				}
			}
			return true;
			
		case 3:
			if (alarmAllowed) {
				selectedTrack = item.getItemId();
				if (canWriteSystemSettings()) {
					checkStoragePermission(REQUEST_ALARM_RINGTONE, selectedTrack);
				}
				else {
					requestWriteSettings(REQUEST_ALARM_RINGTONE, selectedTrack);
				}
			}
			return true;
			
		case 4:	
			if (shareEnabled) {
				if (playlist != null) {
					selectedTrack = item.getItemId();
					AudioItem audioItem = playlist.getItem(selectedTrack);
					if (audioItem != null) {
						String textTitle = buildNowPlayingText(audioItem);
						
						if (textTitle.length() == 0) {
							 textTitle = getString(R.string.listening_to, AppInitializer.getAppName(this, themeColor));
						}
						
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, textTitle);
					}
					else {
						intent = null;
						message = getString(R.string.error_could_not_get_selected_item);
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else {
					intent = null;
					message = getString(R.string.error_no_playlist);
					Toast toast = Toast.makeText(Podcast21651.this, message, Toast.LENGTH_LONG);
					toast.show();
				}
				
				if (intent != null)
					startActivity(intent);
			}
			return true;
			
		case 6:
			selectedTrack = item.getItemId();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(selectedTrack);
				if (audioItem != null) {
					// The item is stored before the progress dialog is shown, because
					// onPrepareDialog starts the fetch from pendingInfoItem.
					pendingInfoItem = audioItem;
					Podcast21651.this.showDialog(TRACK_INFO_PROGRESS);
				}
			}
			return true;
			
		case 11:
			selectedTrack = item.getItemId();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(selectedTrack);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					int playIntentId = RequestCodeGenerator.next();
					PendingIntent playIntent = createPlayPendingIntent(this, playlist, selectedTrack, audioItem.title, playIntentId);
					if (playIntent != null) {
						// With the cache service bound, the download goes through it directly;
						// otherwise a DOWNLOAD intent starts the service with the same url,
						// auto-play flag and play intent.
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, true, playIntent);
						}
						else {
							intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			
							intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY_INTENT", playIntent);
							
							startService(intent);
						}
						
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast21651");
					}
					else {
						Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			
			return true;
			
		case 12:
			selectedTrack = item.getItemId();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(selectedTrack);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.downloadAutoplay(audioItem.url, false);
					}
					else {
						intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		
						intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
						
						startService(intent);
					}
				}
			}
			
			return true;
			
		case 13:
			selectedTrack = item.getItemId();
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(selectedTrack);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.url);
				}
			}
			
			return true;
			
		// Both stream and play start playback through playTrackAt; these cases leave the switch by
		// break and reach the final return true.
		case 14: // stream
		case 15: // play
			selectedTrack = item.getItemId();
			playTrackAt(selectedTrack);
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast21651");
			break;
		
		case 16: // pause
			selectedTrack = item.getItemId();
			// Pause and stop act only when the service holds this playlist and the chosen track is
			// its current one.
			if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack)) {
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
				
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			
			return true;
			
		case 17: // stop
			selectedTrack = item.getItemId();
			if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack)) {
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
				
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			
			return true;
			
		case 18: // rewind
			selectedTrack = item.getItemId();
			// The active track is sought to 0 in the service and its stored progress reset; any
			// other track only has its stored progress reset. Rows are redrawn only when one of
			// these happened.
			if (audioService != null && playlist != null) {
				boolean rewind = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack)) {
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setProgress2(playlist.getUri(selectedTrack), 0);
					
					rewind = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress2(playlist.getUri(selectedTrack), 0);
					rewind = true;
				}
				
				if (rewind) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			return true;
		
		case 19: // delete
			selectedTrack = item.getItemId();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(selectedTrack);
				if (audioItem != null) {
					// Without a bound cache service a DELETE intent starts it; the DELETED
					// broadcast later shows the toast for tracks in this playlist.
					if (cacheService == null) {
						intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						
						intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", audioItem.url);
						
						startService(intent);
					}
					else {
						cacheService.deleteCachedFile(audioItem.url);
					}
				}
			}
			
			return true;
		
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Sets up the list, restores dialog and refresh state from the bundle and reads the
	 * AutoPlayTrack extra. If the playlist manager is idle, an expandable list is requested from
	 * it and any other list is built from resources at once; if it is busy, its later broadcast
	 * supplies the list.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    
	    broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast21651_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1)
			themeColor = AppInitializer.getAppNameResId(this);
		
		boolean showingDialog = false;
		if (savedInstanceState != null) {
			showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingDialog;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress at save time counts as a dialog being shown, which also shortens
			// the playlist age limit below.
			if (pendingInfoItem != null) {
				showingDialog = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved error back on the track title view.
			if (statusText != null)
				showStatusText(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play; refreshRecyclerAdapter or onServiceConnected consumes the
			// value.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		playFirstOnConnect = false;
		if (! Podcast21651_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21651_track_types, R.array.Podcast21651_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
	
				// Accept an older saved playlist unless track info is being shown
				long maxOldMillis = showingTrackInfo || showingDialog ? 0 : 24 * 60 * 60 * 1000L;

				// With no dialog the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms; with a dialog 0
				// is passed.
				loadPlaylist(maxOldMillis);
			}
			else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
			
				playlistBuilder.id = "Podcast21651/podcast_playlist_11";
				Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.fromResources(this, 
					R.array.Podcast21651_track_files, 
					R.array.Podcast21651_track_titles, 
					R.array.Podcast21651_track_descriptions, 
					R.array.Podcast21651_track_types);
				loadedBuilder.mode = Playlist.PlaylistMode.MANUAL;
				loadedBuilder.playOrder = getPlaybackOrder();
				loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
				loadedBuilder.detailActivityClassName = "com.mivorio.dev391844.app598321.Podcast21651_Episode";
		
				playlist = loadedBuilder.build();
		
				refreshRecyclerAdapter();
			}
		}
		else {
			// The playlist manager is still working on the list
			if (savedInstanceState == null) {
				// Only on a fresh start; after recreation both flags already came from the bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21651_track_types, R.array.Podcast21651_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Resumes the spinner for an expansion still running; it is deferred if the menu is
			// not built yet.
			if (Podcast21651_PlaylistManager.isExpanding(this)) {
					startRefreshAnimation();
			}
		}
		
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}
	
	/**
	 * Collapsing the refresh action view ends the spinner, and any deferred start is dropped.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false; 
	}
	/**
	 * The spinner is the refresh item's expanded action view; before the menu exists the start is
	 * remembered in startProgressWhenReady and carried out in onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
    /**
     * Below API 23 the write-settings permission is granted at install, so true is returned there.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
	
	  /**
	   * Publishes the playlist through setCurrentPlaylist before sending the SAVE intent for
	   * "Podcast21651_playlist.json", the same hand-off used by expandPlaylist and the episode
	   * screens.
	   */
	  private void savePlaylistState() {
	        Intent intent = new Intent("com.mivorio.dev391844.app598321.Podcast21651.PlaylistManager.action.SAVE", null, this, Podcast21651_PlaylistManager.class);

	        intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", "Podcast21651_playlist.json");

	        Podcast21651_PlaylistManager.setCurrentPlaylist(playlist);

	        startService(intent);
	    }
	
	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
	 * can reach its children; OK or cancel clears showingTrackInfo so the dialog is not restored
	 * later. Cancelling the progress dialog stops a running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		switch(id) {
		case TRACK_INFO_DIALOG:  // Show Track Info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			
			builder.setView(trackInfoView);
			
            builder
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Podcast21651.this.showingTrackInfo = false;
					}
				})
				.setOnCancelListener(
					new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog) {
							Podcast21651.this.showingTrackInfo = false;
						}
						
					});
			return builder.create();
			
		case TRACK_INFO_PROGRESS: // Display "Getting Track Info" progress
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingInfoItem = null;
						Podcast21651.this.removeDialog(TRACK_INFO_PROGRESS);
					}
				}
			});
			return dialog;
			
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Keeps the refresh item only for expandable lists and stores it in refreshMenuItem so the
	 * spinner can be driven; a start deferred by startRefreshAnimation is carried out here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels a running info fetch; clearing audioService leaves a running sync pass unaffected,
	 * since it keeps its own copy.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles toolbar actions; anything marked unhandled, including the shuffle entries, falls
	 * through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.share:
			{
				String textTitle = "";
				// The service's now-playing text is preferred; "no track" is skipped, and the
				// current item's url is appended after a space.
				if (audioService != null && audioService.hasNowPlaying()) {
					String activeTitle = audioService.getNowPlayingText();
					if (activeTitle != null && activeTitle.length() > 0 &&
						!activeTitle.equals(getString(R.string.no_track))) {
						textTitle = getString(R.string.listening_to, activeTitle);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (textTitle.length() > 0)
							textTitle += " ";
						textTitle += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					textTitle = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				if (textTitle.length() == 0) {
					textTitle = getString(R.string.listening_to, AppInitializer.getAppName(this, themeColor));
				}
				
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, textTitle);			
				startActivity(intent);
			}
		    break;
	
	    case R.id.shuffle_mode_off:
			Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
			handled = false;
	        break;
	    	
	    case R.id.shuffle_mode_on:
			playOrder = Playlist.PlayOrder.SHUFFLE;
			handled = false;
	        break;
	    	
	    case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			}
			else {
				handled = false;
			}
	    	break;
	    	
	    case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			}
			else {
				handled = false;
			}
	        break;
	        
	    case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			}
			else {
				handled = false;
			}
	    	break;
	      
	    case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
	    	break;
	    	
	    case R.id.refresh:
	    	{
				// The scroll position is saved first so the rebuilt adapter returns to the same
				// row.
				saveListPosition();
				
		    	expandPlaylist();

		    	getAnalyticsEventName();
		    	getActivityTitleForAnalytics();
		    	Analytics.trackEvent("Podcast", "Refresh", "Podcast21651");
	    	}
	        
	        break;
					
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();

				// The same condition that onPrepareOptionsMenu uses to show this item.
				if (isCurrentPlaylist && currentTrackIndex != -1) {
					Intent intent = new Intent(this, Podcast21651_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrackIndex);

			    	Podcast21651_PlaylistManager.setCurrentPlaylist(playlist);
				
		    		startActivity(intent);
				}
				else {
					Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
			}
			break;
			
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			
			break;
        	
		default:
			handled = false;
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves the scroll row, player state and current track each time the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each optional section (artist, album, year, shoutcast, description) is
	 * shown only when its text is non-empty, with heading, divider and text toggled together. For
	 * the progress dialog, the fetch for pendingInfoItem starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView dialogTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (dialogTextView != null) {
					dialogTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View textView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				dialogTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (textView != null)
						textView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (dialogTextView != null) {
						dialogTextView.setText(trackInfoArtist);
						dialogTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null)
						textView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (dialogTextView != null) {
						dialogTextView.setVisibility(View.GONE);
					}
				}
				
				textView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				dialogTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (textView != null)
						textView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (dialogTextView != null) {
						dialogTextView.setText(trackInfoAlbum);
						dialogTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null)
						textView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (dialogTextView != null) {
						dialogTextView.setVisibility(View.GONE);
					}
				}

				textView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				dialogTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (textView != null)
						textView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (dialogTextView != null) {
						dialogTextView.setText(trackInfoYear);
						dialogTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null)
						textView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (dialogTextView != null) {
						dialogTextView.setVisibility(View.GONE);
					}
				}
				
				textView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				dialogTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (textView != null)
						textView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (dialogTextView != null) {
						dialogTextView.setText(trackInfoShoutcast);
						dialogTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null)
						textView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (dialogTextView != null) {
						dialogTextView.setVisibility(View.GONE);
					}
				}
				
				textView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				dialogTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (textView != null)
						textView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (dialogTextView != null) {
						dialogTextView.setText(trackInfoDescription);
						dialogTextView.setVisibility(View.VISIBLE);

						ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							final ScrollView finalScroller = scroller;
							// Posted so the scroll to the saved offset runs after the description
							// text has been laid out.
							scroller.post(
								new Runnable() {
									@Override
									public final void run() {
										finalScroller.scrollTo(0, trackInfoScrollY);
									}
							});
						}
					}
				}
				else {
					if (textView != null)
						textView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (dialogTextView != null) {
						dialogTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == TRACK_INFO_PROGRESS) {
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				// A live stream gets a metadata fetch unless its URL equals lastBadHtml, in which
				// case the info is shown at once with empty metadata.
				if (item.type.isLiveStream()) {
					// Only try fetching stream metadata once per source
					if (isNewBadHtml(item.url)) {
						pendingInfoItem = item;
						Podcast21651MetadataResultListener metadataListener = new Podcast21651MetadataResultListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(metadataListener);
						trackInfoTask = task;
						task.execute(new String[]{item.url});
					}
					else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else {
					pendingInfoItem = item;
					Podcast21651TrackInfoReceiver taskListener = new Podcast21651TrackInfoReceiver(this, item);
		
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(taskListener);
						trackInfoTask = task;
			
						try {
							String fileName = item.url;
							String folder = playlist.folder;
							// Example: folder "audio" and file "ep1.mp3" give "audio/ep1.mp3"; a
							// null or empty folder leaves "ep1.mp3".
							String fullPath = folder != null && ! "".equals(folder) ? folder + "/" + fileName : fileName;
		
							AssetFileDescriptor afd = getAssets().openFd(fullPath);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							
							trackInfoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Podcast21651ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else {
						LocalTrackInfoTask task = new LocalTrackInfoTask(taskListener);
						trackInfoTask = task;
			
						task.execute(new String[]{item.url});
					}
				}
			}
			else {
				// With no pending item, for example when the dialog is rebuilt without one, the
				// error runnable is posted instead.
				if (handler != null) {
					handler.post(new Podcast21651TrackInfoErrorRunnable(this));
				}
			}
		}
	}
	
	/**
	 * The "go to current track" item is visible only while the service holds this playlist and it
	 * has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();

				if (isCurrentPlaylist && currentTrackIndex != -1) {
					enabled = true;
				}
			}
			
			item.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Resumes the ringtone request with the stored track when the first result is a grant; the
	 * pending fields are cleared afterwards for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
		
	    switch (requestCode) {
	    case REQUEST_PHONE_RINGTONE:
	    	// If the request is cancelled, the result arrays are empty.
	    	if (grantResults.length > 0
	    		&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    		
	    		setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	    	}
	    	break;
	    	
	    case REQUEST_NOTIFICATION_RINGTONE:
	    	if (grantResults.length > 0
	    		&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    		
	    		setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	    	}
	    	break;
	    	
	    case REQUEST_ALARM_RINGTONE:
	    	if (grantResults.length > 0
	    		&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    		
	    		setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	    	}
	    	break;
	        
	    default:
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        break;
	    }
		
    	pendingPermissionRequest = -1;
    	pendingTrackIndex = -1;
	}
	
	/**
	 * For expandable lists the manager's status decides the follow-up: EXPANDED expands again and
	 * SAVED reloads a file up to 86,400,000 ms old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Podcast21651_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Set while the activity is being recreated for a configuration change; onPause sets it back
	 * to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here must match those read in onCreate. The description scroll offset is
	 * taken from the live view only while the info dialog shows; otherwise onCreate's default of 0
	 * applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with a START intent, binding without starting it, and both starts and
	 * binds the cache service so it stays alive after onStop unbinds. When the cache is already
	 * bound it is pointed back at the shared cache file. Then the four local receivers are
	 * registered.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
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
			
	        bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Podcast21651_cache.dat");
		}
	    
	    if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR");
			
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
	    }
	    if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev391844.app598321.broadcast.ERROR");
			
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
	    }
	    if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev391844.app598321.SetRingtoneService.ERROR");
			
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
	    }
	    if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app598321.Podcast21651.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev391844.app598321.Podcast21651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev391844.app598321.Podcast21651.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev391844.app598321.Podcast21651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev391844.app598321.Podcast21651.PlaylistManager.broadcast.ERROR");
			
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
	    }
	}
	
	/**
	 * Order matters here: the playlist is saved unless the manager is already saving, and the sync
	 * task is cancelled before the services go away. The adapter is detached and the cache saved
	 * while cacheService is still set, before the unbind clears it, and then the receivers are
	 * unregistered.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Podcast21651_PlaylistManager.isSaving(this)) {
			savePlaylistState();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	if (adapter != null)
    		adapter.setCacheController(null);
		AudioCacheService.saveCacheIfChanged(this, cacheService);

    	if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
    	if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
    	if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
    	}
    	if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
    	}
    	if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
    	}
    	
    	trackTitleView = null;
    	seekBar = null;
    	
    	stopRefreshAnimation();
	}
	
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each run flips the current-time label between visible and invisible, giving a blink when run
     * repeatedly.
     */
    private DelayedRunnable blinkHelper = new DelayedRunnable(new Runnable() {
        @Override
        public final void run() {
	    	if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
	    	}
        }
    });

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Updates the seek bar and time label from the service, reposting itself through the bar every
	 * 1000 ms while the service plays; a position of -1 shows "0:00". It stops once playback stops
	 * or the bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public final void run() {
			if (audioService != null) {
				SeekBar bar = seekBar;
				if (bar != null) {
					int position = audioService.getPosition();
					if (position != -1)  {
						bar.setProgress(position);
						setCurrentTime(formatPosition(position));
					}
					else {
						bar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						bar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The text is kept in statusText so onSaveInstanceState can store it and onCreate can show it
	 * again.
	 */
	private void showStatusText(String errorString) {
		statusText = errorString;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
        if (trackTitleView != null)
        	trackTitleView.setText(errorString);
    }

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

    /**
     * True whenever the bound service holds a playlist the same as this screen's, whether or not
     * it is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True for a non-null source that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String sourceString) {
        return sourceString != null && !sourceString.equals(lastBadHtml);
    }

    /**
     * A missing TelephonyManager counts as phone hardware; otherwise a phone type other than
     * PHONE_TYPE_NONE is required.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and is treated
     * as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

	/**
	 * Stores the request, then explains why write-settings access is needed. The positive button
	 * opens the system write-settings screen for this package, and the answer comes back through
	 * onActivityResult with WRITE_SETTINGS_REQUEST_CODE; any other outcome clears the pending
	 * request.
	 */
	private void requestWriteSettings(int newRequest, int trackIndex) {
        pendingPermissionRequest = newRequest;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev391844.app598321"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }

                });
	}
}
