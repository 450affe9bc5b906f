/*
 * Presents a podcast episode list and connects it to two bound services: AudioService plays
 * tracks, and AudioCacheService downloads, caches and remembers playback progress. The playlist is
 * built directly from resource arrays, or, when expandable, it is loaded and expanded by
 * Podcast21654_PlaylistManager, which hands it back through a static slot and a local broadcast.
 * onStart binds the services and registers four local receivers, and onStop saves, unbinds and
 * unregisters them in turn. Button taps, options and per-episode context menu choices become
 * intents or calls to the services. CacheSyncTask reconciles cache entries with files on storage
 * and with the player's current item.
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
 * The activity is the click listener for the transport buttons, and refreshList passes it as the
 * first three arguments of the PlaylistAdapter it constructs. Playlist and service references are
 * shared by the receivers, the service callbacks and CacheSyncTask. Most methods null-check them
 * because both services connect asynchronously. The cache reference is cleared in onStop and the
 * player reference in onDestroy.
 */
public class Podcast21654 extends MivorioActivity implements View.OnClickListener, ItemListener.EpisodeClickListener, ItemListener.EpisodeMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
	/**
	 * Preference key under which setRepeatMode stores the chosen RepeatMode's name. It goes into a
	 * preferences file opened by name, not into this activity's own preferences.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Name of the saved playlist file. It is passed to the manager for every load, save and expand
	 * request, and is embedded in the load intent that buildPlayIntent attaches to play requests.
	 */
	static final String PLAYLIST_FILENAME = "Podcast21654_playlist.json";

	/**
	 * Action string of the play intents built by buildPlayIntent; those intents also name
	 * AudioService explicitly as their component.
	 */
	private static final String ACTION_PLAY = "com.mivorio.dev391844.app598321.audio.action.PLAY";
	/**
	 * Secondary cache file that the cache service is told to merge into its current file, on
	 * connect and again on each later onStart while bound. A LOADED broadcast naming either file
	 * triggers a resync of the list.
	 */
	static final String CACHE_FILENAME = "Podcast21654_cache.dat";

	/**
	 * Ids for the managed dialogs. Showing DIALOG_METADATA_PROGRESS starts an info fetch from
	 * onPrepareDialog, and the fetch result replaces it with DIALOG_TRACK_INFO through
	 * showTrackInfoDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_METADATA_PROGRESS = 3;

	/**
	 * Static switch gating the download entries of the episode context menu; as a static it is
	 * shared by every instance of the activity.
	 */
	private static boolean downloadMenuEnabled = true;
	/**
	 * Shared checker consulted by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentPolicy = new MivorioActivity.ParentChecker();
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * -1 means not yet resolved. onCreate fills it from AppInitializer.getAppNameResId, and both
	 * share actions hand it to AppInitializer.getAppName for their fallback text.
	 */
	int defaultPlayerType = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode, so STREAM only holds
	 * before the first onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;

	/**
	 * Remember the ringtone request kind (1 ringtone, 2 notification, 3 alarm) and the track index
	 * while the permission dialogs or the system write-settings screen are open. -1 in either
	 * means nothing is pending. Both are reset once the request is handled, declined or cancelled.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Looked up lazily by setCurrentTimeText and setStatusText. onStop clears titleView and
	 * seekBar, and playTrack clears titleView, so the next use looks them up again.
	 */
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private TextView titleView;
    /**
     * A single Toast reused by setRepeatMode, so repeated taps only change its text.
     */
    private Toast toast = null;

	private int colorA = 0xdfffffff;
	private int colorB = 0xdfffffff;

	/**
	 * serviceBindPending is raised before each bindService call, so onStart and playTrack do not
	 * bind twice while a connection is still outstanding. onStop unbinds when either flag is set
	 * and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and is
	 * unregistered and nulled in onStop, so a null field means not registered.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Holds the latest sync task only. startCacheSync replaces this reference on each call, and
	 * onStop cancels the task it holds.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean audioCacheBound;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info description. It is saved in onSaveInstanceState from the
	 * live ScrollView, reapplied by onPrepareDialog, and reset to 0 whenever a new info dialog is
	 * shown.
	 */
	int scrollYOffset;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The first three flags gate the ringtone, notification and alarm handlers in
	 * onContextItemSelected. shareEnabled gates the share entry of the episode menu, and
	 * shareMenuShown decides whether the toolbar share item stays in the options menu.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	/**
	 * Set to null when the cache service disconnects.
	 */
	private CacheController metadataTask;
	/**
	 * Texts for the track-info dialog, filled by fillTrackInfo and read by onPrepareDialog. They
	 * are saved into and restored from the instance bundle so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched, and the running fetch. pendingInfoItem is set before the
	 * progress dialog is shown and survives recreation under "GettingTrackInfo". Both are cleared
	 * when the result is posted, the fetch is cancelled or the activity is destroyed.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;
	/**
	 * Compared with an item URL by isNewBadHtml to decide whether a live stream's metadata is
	 * fetched. Saved and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Last text given to setStatusText, kept so it can be saved and shown again after recreation.
	 */
	private String statusText;
	/**
	 * Last colour from onToolbarSwatchReady other than -1.
	 */
	private int toolbarColor;
	/**
	 * playlistExpandable is true when the resource arrays describe a playlist the manager must
	 * expand; it decides whether onStop saves the playlist and whether onRestart reloads it.
	 * autoPlayPending means play from track 0 once both playlist and service are present.
	 * retainingInstance is raised in onRetainCustomNonConfigurationInstance and cleared in
	 * onPause.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;

	/**
	 * Set up in onCreate. Several methods and receivers dereference recyclerView without a null
	 * check, so it must stay non-null after onCreate.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * startProgress expands the refresh item's action view as a busy indicator. While the menu is
	 * not built yet, startProgressWhenReady defers that to onCreateOptionsMenu. needRefreshAction
	 * decides whether the refresh item is kept in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be visible. It makes onCreate ask the manager
	 * for a playlist with max age 0, and makes onSaveInstanceState capture the dialog's scroll.
	 */
	boolean showingTrackInfo;

	/**
	 * Raised when onStart starts and binds the cache service, and cleared by onStop, so onStart
	 * does not start it again before the connection arrives.
	 */
	private boolean audioCacheStarted;
	/**
	 * Each run flips the current-time view between visible and invisible, so repeated runs make it
	 * blink. The run returns at once while the view is unset.
	 */
	private DelayedRunnable blinkTimer = new DelayedRunnable(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView == null) {
				return;
			}
			timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});
	private boolean blinkVisible = false;
	/**
	 * The no-argument Handler attaches to the looper of the thread that creates the activity, the
	 * main thread, so runnables posted to it run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
	 * onServiceConnected and refreshList first sees both a playlist and a service consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		// On connect, the activity and the service are made to share one playlist object. If the
		// service already holds a non-empty playlist that isSamePlaylist as ours, the activity
		// adopts the service's instance, with its current index and state, and points the adapter
		// at it. If the service holds none, or an empty one, it receives ours. A non-empty but
		// different service playlist is left in place. A pending explicit track then wins over a
		// pending start from track 0, and the menu is rebuilt so goto_current_track can appear.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Bound to AudioService, get the service instance from the binder
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			isDebugEnabled();

            // The playlist may still be on its way by broadcast; in that case the playlist
            // receiver hands it to the service later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Take over the service's copy when it holds the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(isAutoStartEnabled());
                        isAutoStartEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(isAutoStartEnabled());
                }
                isAutoStartEnabled();
                startCacheSync();

                // Example: launched with AutoPlayTrack 4, playTrack(4) runs and both pending
                // markers are cleared, so refreshList will not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy, so
			// checks for audioService != null still pass.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// On connect the service is pointed at its current cache file and told to merge and remove
		// CACHE_FILENAME. Autoplay is enabled if the player already holds this playlist. The
		// adapter gets the controller before a sync starts, so rows can show cache state.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Bound to AudioCacheService, get the service instance from the binder
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile(CACHE_FILENAME);
            isAutoStartEnabled();
            // isSamePlaylist is called on our playlist with the service's playlist as argument,
            // which may be null.
            if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
			    audioService.setAutoPlay(true);
            }
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheController(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing the adapter's controller stops rows from querying a service that is gone.
			// The audioCacheService field itself is only cleared in onStop.
			audioCacheBound = false;
			metadataTask = null;
			isAutoStartEnabled();
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheController(null);
			}
 		}
	};

	/**
	 * Polls the player position into the seek bar and time text. A position of -1 means none is
	 * available: it is still passed to the seek bar, and the text shows "0:00". While the player
	 * reports playing, the runnable reposts itself on the seek bar every 1000 ms, so it ends by
	 * itself after pause or stop. Nothing happens without a service or a seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int ms = audioService.getPosition();
					if (ms != -1) {
						seekBar.setProgress(ms);
						setCurrentTimeText(formatTime(ms));
					} else {
						seekBar.setProgress(ms);
						setCurrentTimeText("0:00");
					}
					// Keep updating once a second while playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
					return;
				}
				isDebugEnabled();
			}
		}
    };

	/**
	 * Wraps buildPlayIntent in a service PendingIntent. With flags 0, Android returns an existing
	 * PendingIntent for an equal intent and request code without updating its extras. The shown
	 * caller therefore passes a fresh code from RequestCodeGenerator.next() for each
	 * download-and-play request.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int track, String title, int code) {
		Intent serviceIntent = Podcast21654.buildPlayIntent(context, playlist, track, title);

        // Create a PendingIntent for a service
        PendingIntent pendingIntent = PendingIntent.getService(context, code, serviceIntent, 0);

		return(pendingIntent);
    }

	/**
	 * Builds an explicit AudioService intent carrying the track index, the player type, the
	 * playlist id when a playlist is given, the manager's action prefix and the title when
	 * non-empty. It also nests a PendingIntent that starts the manager's load of
	 * PLAYLIST_FILENAME, giving the service a way to have the playlist read from the saved file.
	 * That inner PendingIntent gets its own fresh request code.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int track, String title) {
		Intent serviceIntent = new Intent(Podcast21654.ACTION_PLAY, null, context, AudioService.class);
		serviceIntent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", track);
		serviceIntent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			serviceIntent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYLIST_ID", playlist.id);
        }
		serviceIntent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYLIST_MANAGER_PREFIX", Podcast21654_PlaylistManager.getActionPrefix());
		if ((title != null) && !title.isEmpty()) {
			serviceIntent.putExtra("com.mivorio.dev391844.app598321.extra.TITLE", title);
		}

		Intent loadIntent = Podcast21654_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0);
		serviceIntent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return serviceIntent;
	}

	/**
	 * Builds the share sentence for one item, wrapped in R.string.listening_to. An item without a
	 * title contributes only its URL, or nothing when the URL is empty too, and a null item gives
	 * the wrapper around an empty string. Otherwise the title is followed by the non-empty parts
	 * of artist, album and parsed date in parentheses, then a space and the URL. Example: title
	 * "Ep 1", artist "Host", no album and a date give "Ep 1 (Host, short date) " followed by the
	 * URL.
	 */
	private String describeTrack(AudioItem item) {
		String desc = "";
		if (item != null) {
			// The do/while(false) lets break skip all the formatting below when the item has no
			// title.
			do {
				String title = item.title;
				if ((title == null) || (title.length() == 0)) {
					String uri = item.url;
					if ((uri != null) && (uri.length() > 0)) {
						desc = item.url;
					}
					break;
				}
				String artist = item.artist;
				String album = item.album;
				String timestamp = item.date;

				boolean hasArtist = ((artist != null) && (artist.length() > 0)) ? true : false;
				boolean hasAlbum = ((album != null) && (album.length() > 0)) ? true : false;
				boolean hasDate = ((timestamp != null) && (timestamp.length() > 0)) ? true : false;
				desc = title;
				if (hasArtist || hasAlbum || hasDate) {
					desc = title + " (";
					if (hasArtist) {
						desc += artist;
						if (hasAlbum) {
							desc += ", " + album;
						}
						if (hasDate) {
							Date date = DateParser.parse(timestamp);
							// Only the date is shown, with abbreviated names, formatted for the
							// device locale by DateUtils.
							desc += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						desc += album;
						if (hasDate) {
							Date date = DateParser.parse(timestamp);
							desc += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						Date date = DateParser.parse(timestamp);
						desc += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					desc += ")";
				}
				if (desc.length() > 0) {
					desc += " ";
				}
				desc += item.url;
			} while (false);
		}
		desc = getString(R.string.listening_to, desc);
		return(desc);
	}

	/**
	 * Second step of the ringtone chain, run once write-settings access is known. It records the
	 * request kind and track, then takes one of three paths. If storage write is already granted,
	 * the ringtone is applied at once. If a rationale is due, a dialog is shown whose OK asks for
	 * the permission. Otherwise the permission is requested directly. The kind 1, 2 or 3 doubles
	 * as the permission request code, so onRequestPermissionsResult can map the answer back to a
	 * ringtone type.
	 */
	private void requestStoragePermissionThenRingtone(final int request, int track) {
		pendingPermissionRequest = request;
		pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first, then request the permission from the dialog
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Show the system permission request dialog
								ActivityCompat.requestPermissions(Podcast21654.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				// No explanation necessary, request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
			}
		} else {
			// Permission has already been granted
			switch (request) {
				case 1:
					setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Nothing is pending after the immediate path; a kind outside 1 to 3 falls through the
			// switch and is simply forgotten.
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Shows an explanation and, on OK, opens the system screen where the user can allow this
	 * package to modify system settings. The answer returns through onActivityResult under
	 * REQUEST_CODE_WRITE_SETTINGS, which moves on to the storage step only if write access now
	 * holds. Cancel, back or an outside touch forget the pending request.
	 */
	private void requestWriteSettingsThenRingtone(final int request, int track) {
		pendingPermissionRequest = request;
		pendingPermissionTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Show the system settings write permission request activity
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI names this app, so the settings screen opens on its own
						// entry.
						intent.setData(Uri.parse("package:com.mivorio.dev391844.app598321"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);

						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing maxage as
	 * MAX_AGE_MILLISECS. The answer arrives as a broadcast. PLAYLIST_LOADED makes the receiver
	 * adopt the result, and PLAYLIST_NOT_LOADED makes it expand the playlist from resources
	 * instead.
	 */
	private void loadPlaylistWithMaxAge(long maxage) {
		Intent intent = new Intent("com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.action.LOAD", null, this, Podcast21654_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", Podcast21654.PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
		startService(intent);
	}

	/**
	 * Takes the result of an info fetch. The fetch state is cleared at once, while the dialog
	 * change is posted to the main-thread handler. The posted work removes the progress dialog,
	 * fills the texts, resets the scroll to the top and shows the info dialog.
	 */
	private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_METADATA_PROGRESS);
					fillTrackInfo(item, metadata);
					scrollYOffset = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Fills the dialog texts from the item, and from the stream metadata when it is anything other
	 * than the shared StreamMetadata.empty() instance. With metadata, the title becomes the item
	 * title, two line separators and the song title, when that is non-empty. The status block then
	 * gets five lines: online state, current and unique listeners, peak, maximum and bitrate.
	 * Artist, album and year are always set empty here, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutStatus;
		// The comparison is by identity, so only the shared empty instance skips the metadata
		// branch.
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			String separator = System.getProperty("line.separator");
			trackTitle = (metadata.getSongTitle().length() > 0) ? (item.title + separator + separator + metadata.getSongTitle()) : item.title;
			shoutStatus = "";
			shoutStatus += getString((metadata.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
			shoutStatus += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator;
			shoutStatus += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator;
			shoutStatus += getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator;
			shoutStatus += getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackTitle = item.title;
			shoutStatus = "";
		}
		trackShoutcast = shoutStatus;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Applies a repeat mode to the service and to the in-memory playlist, then stores its name in
	 * preferences with commit, which writes synchronously. A non-empty msg is shown through the
	 * single reused Toast. The options menu passes null and so shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences myPrefs = getSharedPreferences("com.mivorio.dev391844.app598321.SoundBoardActivity", Context.MODE_PRIVATE);
		if (myPrefs != null) {
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
				prefsEditor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			if ((msg != null) && (msg.length() > 0)) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	/**
	 * Both buttons share clickListener and are told apart by its which argument, BUTTON_POSITIVE
	 * or BUTTON_NEGATIVE. Dismissal by back or an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,  DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	static boolean isDebugEnabled() {
		return false;
	}

	/**
	 * False without a bound cache service or with a null or empty name. Otherwise the service
	 * resolves the name to a full path and the file's existence is checked on disk. CacheSyncTask
	 * calls this from its worker thread.
	 */
	private boolean isCachedFilePresent(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * True for any non-null text that differs from lastBadHtml; null text gives false.
	 * onPrepareDialog fetches a live stream's metadata only when this is true for its URL.
	 */
	private boolean isNewBadHtml(String text) {
		return ((text != null) && !text.equals(lastBadHtml));
	}

	static String formatTime(int ms) {
		return TimeFormatter.formatMillis(ms);
	}

	/**
	 * Static bridge to the private showTrackInfoDialog for other classes.
	 */
	static void showTrackInfoFor(Podcast21654 podcast, AudioItem item, StreamMetadata metadata) {
		podcast.showTrackInfoDialog(item, metadata);
	}

	/**
	 * Each of these static helpers clears one field on the given activity and returns the cleared
	 * value, 0 or null.
	 */
	static int resetTrackInfoScrollY(Podcast21654 podcast) {
		podcast.scrollYOffset = 0;
		return 0;
	}

	static AudioItem clearPendingInfoItem(Podcast21654 podcast) {
		podcast.pendingInfoItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Podcast21654 podcast) {
		podcast.infoTask = null;
		return null;
	}

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's place
     * in it. Nothing happens without a service or a list. If the service's list differs from
     * this.playlist and is a different logical playlist from newList, the service keeps its own
     * list. If it is the same logical playlist, the current index carries over. The old index is
     * kept if it still points at the service's current item; otherwise the item is looked up in
     * newList, by item, then by URL. Example: old index 3 no longer matches and the item is found
     * at 5, so newList starts at 5.
     */
    private void applyPlaylistToService(Playlist newList) {
        if ((audioService == null) || (newList == null)) {
            return;
        }

        Playlist oldList = audioService.getPlaylist();
        if (oldList != null) {
            Playlist.checkConsistency();
            // The receivers assign this.playlist = newList before calling, so this compares the
            // service's list with the new one; when they are equal, the index step is skipped.
            if (!oldList.equals((Object) playlist)) {
                boolean refreshed = oldList.isSamePlaylist(newList);
                if (!refreshed) {
                    return;
                }
                // Carry the service's current track over to the new list
                int index = oldList.getCurrentIndex();
                if ((index == -1) || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
                    // If we got a bad index, try to match the track
                    index = -1;
                    AudioItem oldItem = audioService.getCurrentItem();
                    if (oldItem != null) {
                        index = newList.indexOf(oldItem);
                        if (index == -1) {
                            // Fall back to matching by URI
                            index = newList.indexOf(oldItem.url);
                        }
                    }
                }
                // An index of -1 or out of range leaves newList's own current index.
                if (newList.isValidIndex(index)) {
                    newList.setCurrentIndex(index);
                }
            }
            // Copied whenever the service had a list, so the new list reports the same player
            // state the service is in.
            newList.playerState = audioService.getState();
        }
        audioService.setPlaylist(newList);
        audioService.playerType = 2;
    }

	/**
	 * Stores the text for saving across recreation, then shows it in the title view, looked up
	 * once and kept until cleared.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	static boolean isNowPlayingTextEnabled() {
		return false;
	}

	/**
	 * Starts playback of one track. The playlist's current index is set first, and the item is
	 * taken from the adapter, so without an adapter or a service only the index changes. The
	 * service receives the playlist with autoplay, plus a play intent carrying the index. When the
	 * cache service knows a saved position of 0 or more, a SEEK_TO is added to resume there. A
	 * bind is added if the service is not yet bound, and titleView is dropped so the next
	 * setStatusText looks it up again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		} else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				// Resume from the saved position, if any
				int position = audioCacheService.getProgress(item.url);
				if (position >= 0) {
					intent.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", position);
				}
			}
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Hands one track to SetRingtoneService for the given RingtoneManager type, after checks in
	 * this order: external storage mounted, a playlist present, a valid index with an item, not a
	 * live stream, and a telephony radio when the type is TYPE_RINGTONE. The first failing check
	 * shows a long toast and stops. The service gets the item, the playlist folder and the type,
	 * and its answer comes back as a RINGTONE_SET or ERROR broadcast.
	 */
	private void setAsRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// hasTelephony is true when no TelephonyManager is available, so only a device
					// reporting PHONE_TYPE_NONE is refused a ringtone.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	static boolean isAutoStartEnabled() {
		return true;
	}

	static Playlist.RepeatMode defaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Names the three RingtoneManager types for toasts. Any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String ringtoneTypeName(int type) {
		int resId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	static boolean isPlaylistDebugEnabled() {
		return false;
	}

	private static String analyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to build the playlist from the four resource arrays and to save it
	 * afterwards. A playlist built from the builder settings alone (folder, manual mode, play
	 * order, repeat OFF, detail activity) is put in the manager's static slot before the EXPAND
	 * intent is sent. The busy indicator starts here. The receiver stops it on PLAYLIST_EXPANDED,
	 * or on an ERROR with status ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21654_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Podcast21654/podcast_playlist_14";
		builder.mode = Playlist.PlaylistMode.MANUAL;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev391844.app598321.Podcast21654_Episode";
		Podcast21654_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21654_track_files);
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21654_track_titles);
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21654_track_descriptions);
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21654_track_types);
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startProgress();
	}

	/**
	 * Brings the list in line with this.playlist. The adapter is created on the first call; later
	 * calls give it the new playlist and, when bound, the cache controller. The saved scroll
	 * position is then restored. With both playlist and service present, a pending auto-play runs,
	 * an explicit track taking priority over autoPlayPending's track 0. It plays only when the
	 * service is stopped, or paused on a different playlist, and the pending markers are cleared
	 * either way. Example: service paused on this same playlist with AutoPlayTrack 2 gives no
	 * playback, and autoPlayTrack becomes -1.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast21654));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
				boolean inService = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped, or paused and not holding this
				// playlist.
				if (audioService.isStopped() || audioService.isPaused() && !inService) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean inService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !inService) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Supplies the play order for the playlist built in onCreate, for the expand template and for
	 * each playlist adopted from the manager. It starts from SEQUENTIAL, and that is the value it
	 * returns.
	 */
	private Playlist.PlayOrder getShuffleMode() {
		Playlist.PlayOrder mode = Playlist.PlayOrder.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playOrder;
			} else if (audioService != null) {
				mode = audioService.getPlayOrder();
			} else {
				mode = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Scrolls to the "listIndex" stored by saveListPosition in this activity's own preferences, or
	 * to 0 when none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Looks the time view up once and keeps it, so the one-second progress updates avoid repeated
	 * view searches.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Stores the first completely visible row, with -1 (no row fully visible) stored as 0. With a
	 * playlist, it also stores the player state name and the current track. commit writes
	 * synchronously, so the values are on disk before the activity goes further into the
	 * background.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * True only when both references exist and the service holds the same logical playlist. It
	 * gates the player receiver and the prev and next buttons.
	 */
	private boolean isPlaylistInService() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite only exists from API 23; older versions are treated as always
	 * allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Each call starts a fresh task on AsyncTask's executor and replaces the stored reference, so
	 * onStop can cancel only the task this field holds.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute(new Void[0]);
		}
	}

	/**
	 * True for any phone type other than PHONE_TYPE_NONE, and when the manager cannot be obtained.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only or removed card makes setAsRingtone refuse.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the refresh item available, its action view is expanded now. Otherwise the start is
	 * deferred, and onCreateOptionsMenu replays it once the item exists.
	 */
	private void startProgress() {
		boolean startLater;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		} else {
			// The menu isn't ready yet; start once it is created
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	/**
	 * Collapses the indicator if the item exists, and drops any deferred start, so a menu built
	 * later will not expand it.
	 */
	private void stopProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The current playlist goes into the manager's static slot before the SAVE intent is sent; a
	 * null playlist is passed on as it is.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.action.SAVE", null, this, Podcast21654_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast21654_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative indexes are ignored. The detail activity gets the index under "TRACK_INDEX" and
	 * reads the playlist from the manager's static slot, set here. AdManager runs the launch after
	 * an interstitial, and CLEAR_TOP reuses an existing detail activity on the back stack.
	 */
	@Override
	public final void onEpisodeClick(int index) {
		if (index < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast21654_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast21654_PlaylistManager.setLoadedPlaylist(playlist);
		AdManager.runAfterInterstitial(this, new IntentLaunchAction(this, intent));
	}

	/**
	 * Builds the per-episode menu. Every entry's item id is the track index, and its group id
	 * names the action that onContextItemSelected switches on: 11 download and play, 12 download,
	 * 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share.
	 * Nothing is added for an invalid index, and only share is offered without a cache service.
	 * Remote items the cache cannot yet serve get download and stream entries. The others get
	 * play, pause, stop, rewind and delete, driven by playlist.playerState.
	 */
	@Override
	public final void onCreateEpisodeContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				boolean isCurrent = true;
				// This branch covers remote, non-local items that are not yet available in the
				// cache; a null item goes to the other branch.
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isAvailable(item.url)) {
					if (downloadMenuEnabled) {
						String uri = item.url;
						CacheItem.CacheState state;
						boolean canDownload;
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing. Example: state STREAMING allows plain download (12), but the
						// inner check drops download-and-play (11); state NONE gets both.
						if (audioCacheService != null && (state = audioCacheService.getItemState(uri)) != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
							canDownload = true;
						} else {
							canDownload = false;
						}
						if (canDownload) {
							if (audioCacheService.getItemState(item.url) != CacheItem.CacheState.STREAMING) {
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}
					String uri = item.url;
					if (audioCacheService != null && audioCacheService.getItemState(uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}
					String streamUri = item.url;
					CacheItem.CacheState state;
					boolean canStream;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing, so a QUEUED item can still be streamed.
					if (audioCacheService != null && (state = audioCacheService.getItemState(streamUri)) != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
						canStream = true;
					} else {
						canStream = false;
					}
					if (canStream) {
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}
					// isCurrent stays true only when the service holds this logical playlist and
					// this index is its current track.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
						isCurrent = false;
					}
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.url) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
						isCurrent = false;
					}
					// Here the state comes from playlist.playerState, which applyPlaylistToService
					// copies from the service, not from the service directly.
					AudioService.PlayerState state = playlist.playerState;
					if (!isCurrent || state != AudioService.PlayerState.Playing) {
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlayerState.Stopped) {
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.url) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && audioCacheService.isAvailable(item.url)) {
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21654_activity_title);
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
	 * The parent activity candidates come from the activity_000_classes resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Whether parent navigation is available is delegated to the shared checker, with the key
	 * "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentPolicy.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Runs on return from the system write-settings screen. Only if write access now holds and
	 * both pending values are set does the chain continue to the storage permission step;
	 * otherwise the pending request is dropped. Other request codes pass straight to the base
	 * class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					requestStoragePermissionThenRingtone(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and indicator buttons. Play hands this playlist to the service and
	 * starts it at the playlist's current index, while pause and stop just send their actions.
	 * Prev and next go to the service only while it holds this playlist. Otherwise they move the
	 * local current index and redraw, or show a toast when there is no playlist. The repeat
	 * indicator cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, treating a missing mode as OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the index sent is 0.
					intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast21654");
					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			} else {
				if (id == R.id.prev) {
					if (isPlaylistInService()) {
						startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.next) {
					if (isPlaylistInService()) {
						startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.indicator_shuffle) {
					if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
						Playlist.PlayOrder mode = Playlist.PlayOrder.SHUFFLE;
						getString(R.string.audio_shuffle_is_on);
						return;
					}
					Playlist.PlayOrder mode = Playlist.PlayOrder.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
					return;
				}
				if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (mode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Dispatches the episode menu by group id, with the item id as track index. An id of -1 does
	 * not come from the episode menu and goes to the base class. Group 6 shows the progress
	 * dialog, whose onPrepareDialog starts the info fetch. Groups 1 to 3 start the ringtone chain
	 * only when their flag is on: write-settings access first where needed, then storage
	 * permission, then SetRingtoneService. Unknown groups go to the base class; all handled ones
	 * return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					pendingInfoItem = selected;
					showDialog(DIALOG_METADATA_PROGRESS);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenRingtone(1, itemId);
					} else {
						requestWriteSettingsThenRingtone(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenRingtone(2, itemId);
					} else {
						requestWriteSettingsThenRingtone(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenRingtone(3, itemId);
					} else {
						requestWriteSettingsThenRingtone(3, itemId);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							String desc = describeTrack(selected);
							// When the description is empty, the text falls back to listening_to
							// with the app name.
							String text = desc.length() == 0 ? getString(R.string.listening_to, AppInitializer.getAppName(this, defaultPlayerType)) : desc;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Download and play: the play request is wrapped in a PendingIntent and handed over
			// with the download, for remote tracks that are not live streams. With a bound service
			// the call is direct. Otherwise a DOWNLOAD intent carries the same URI, the autoplay
			// flag and the play intent.
			case 11:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
						int code = RequestCodeGenerator.next();
						PendingIntent playIntent = buildPlayPendingIntent(this, playlist, itemId, selected.title, code);
						if (playIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(selected.url, false, true, playIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", selected.url);
								downloadIntent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast21654");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download, with autoplay false, through the bound service or a DOWNLOAD intent
			// when unbound.
			case 12:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", selected.url);
							downloadIntent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadAutoplay(selected.url, false);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						audioCacheService.cancelDownload(selected.url);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast21654");
				break;
			// Pause and stop act only when the service holds this playlist and the chosen track is
			// its current one. Otherwise the choice is ignored, but still returns true.
			case 16:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// For the playing track, rewind seeks the player to 0 and clears the saved position.
			// For any other track, only the saved position is cleared, which needs the cache
			// service. The list is redrawn only when one of these happened.
			case 18:
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// The cached file is deleted through the bound service, or through a DELETE intent
			// when unbound. The DELETED broadcast that follows may show a toast.
			case 19:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", selected.url);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCachedFile(selected.url);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the list, restores dialog and progress state from the bundle, then obtains a
	 * playlist in one of three ways. The bundle is read before the load decision, because
	 * showingTrackInfo or a restored pending item changes the max age passed to the manager. The
	 * auto-play track is read before any refreshList call can look at it. Ads load and the display
	 * rotation is recorded last.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast21654_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Only resolved when still -1.
		if (defaultPlayerType == -1) {
			defaultPlayerType = AppInitializer.getAppNameResId(this);
		}
		boolean restoringTrackInfo;
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// A restored pending fetch also counts as restoring track info, so the playlist is
			// then loaded with max age 0.
			if (pendingInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackTitle = bundle.getString("TrackInfoTitle");
			trackAlbum = bundle.getString("TrackInfoAlbum");
			trackArtist = bundle.getString("TrackInfoArtist");
			trackYear = bundle.getString("TrackInfoYear");
			trackShoutcast = bundle.getString("TrackInfoShoutcast");
			trackDescription = bundle.getString("TrackInfoDescription");
			scrollYOffset = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// autoPlayPending is always false after onCreate.
		autoPlayPending = false;
		// If the manager is not loading, an expandable playlist is loaded from the manager's
		// saved file and later arrives by broadcast. A fixed playlist is built directly from the
		// resource arrays. If a load is under way, only the busy indicator is restored.
		if (!Podcast21654_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21654_track_types, R.array.Podcast21654_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Use a cached playlist up to a day old unless track info is being restored
				loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Podcast21654/podcast_playlist_14";
				Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Podcast21654_track_files,
						R.array.Podcast21654_track_titles,
						R.array.Podcast21654_track_descriptions,
						R.array.Podcast21654_track_types);
				loaded.mode = Playlist.PlaylistMode.MANUAL;
				loaded.playOrder = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.detailActivityClassName = "com.mivorio.dev391844.app598321.Podcast21654_Episode";
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// With a load in progress and no saved state, the flags are derived from the resources
			// here; with saved state, the values restored above are kept.
			if (bundle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21654_track_types, R.array.Podcast21654_track_files);
			}
			if (Podcast21654_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}
		// AudioManager.STREAM_MUSIC
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Display rotation recorded for later comparison.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
	}

	/**
	 * The track-info view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState can
	 * reach its children. Both OK and cancel clear showingTrackInfo. Cancelling the progress
	 * dialog stops a running fetch with interruption, clears the fetch state and removes the
	 * dialog. If no fetch is running, the cancel does nothing further.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_METADATA_PROGRESS:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingInfoItem = null;
								removeDialog(DIALOG_METADATA_PROGRESS);
							}
						}
					});
					break;
				}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item, when shown, is pinned to the toolbar with its icon; otherwise it is removed.
	 * The refresh item is kept only while needRefreshAction is set, and a deferred startProgress
	 * runs now that the item exists. The base class's three-argument variant finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A running info fetch is cancelled with interruption, and the player reference is dropped.
	 * The services themselves are unbound in onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the toolbar menu. goto_current_track opens the detail activity for the service's
	 * current track, or toasts when there is none. refresh saves the scroll position, then
	 * expands. The repeat entries need a playlist. share prefers the service's now-playing text,
	 * then the playlist's current item, then the app name. stop sends the stop action. Items that
	 * return false here go on to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				{
					if (playlist != null && audioService != null) {
						boolean inService = playlist.isSamePlaylist(audioService.getPlaylist());
						int current = playlist.getCurrentIndex();
						if (inService && current != -1) {
							Intent intent = new Intent(this, Podcast21654_Episode.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("TRACK_INDEX", current);
							Podcast21654_PlaylistManager.setLoadedPlaylist(playlist);
							startActivity(intent);
							handled = true;
							break;
						}
					}
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
					break;
				}
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			case R.id.refresh:
				// The position is saved before expanding, so refreshList, run when the expanded
				// playlist arrives, can scroll back there.
				saveListPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast21654");
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				{
					String desc = "";
					// Example: now-playing text "Song" with a current item gives
					// listening_to("Song"), a space and the item's URL. A text equal to no_track
					// is skipped, leaving just the URL.
					if (audioService != null && audioService.hasNowPlaying()) {
						String nowPlaying = audioService.getNowPlayingText();
						if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
							desc = getString(R.string.listening_to, nowPlaying);
						}
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							if (desc.length() > 0) {
								desc = desc + " ";
							}
							desc = desc + current.url;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						desc = describeTrack(playlist.getCurrentItem());
					}
					String text = desc.length() == 0 ? getString(R.string.listening_to, AppInitializer.getAppName(this, defaultPlayerType)) : desc;
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(shareIntent);
					handled = true;
					break;
				}
			case R.id.shuffle_mode_off:
				{
					Playlist.PlayOrder mode = Playlist.PlayOrder.SEQUENTIAL;
					handled = false;
					break;
				}
			case R.id.shuffle_mode_on:
				{
					Playlist.PlayOrder mode = Playlist.PlayOrder.SHUFFLE;
					handled = false;
					break;
				}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position on every pause, so restoreListPosition finds it when the list is
	 * next refreshed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Prepares both dialogs each time they are shown. Track info shows each section with its text
	 * when non-empty, and hides its heading, divider and text otherwise; the description also
	 * restores scrollYOffset after layout. The progress dialog picks a fetcher by item kind. Live
	 * streams use MetadataFetchTask on the URL unless it equals lastBadHtml. Assets use
	 * AssetInfoTask on a file descriptor. Everything else uses LocalTrackInfoTask on the URL. With
	 * no pending item, an error runnable is posted.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title falls back to track_has_no_title.
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the layout is done
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, scrollYOffset);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_METADATA_PROGRESS) {
			AudioItem pending = pendingInfoItem;
			if (pending != null) {
				if (pending.type.isLiveStream()) {
					if (isNewBadHtml(pending.url)) {
						pendingInfoItem = pending;
						Podcast21654MetadataResultListener callback = new Podcast21654MetadataResultListener(this, pending);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						infoTask = task;
						task.execute(new String[]{pending.url});
						return;
					}
					// A live stream whose URL equals lastBadHtml skips the fetch, and the dialog
					// is shown with StreamMetadata.empty(), which fillTrackInfo turns into no
					// status block.
					showTrackInfoDialog(pending, StreamMetadata.empty());
					return;
				}
				pendingInfoItem = pending;
				Podcast21654TrackInfoReceiver callback = new Podcast21654TrackInfoReceiver(this, pending);
				if (pending.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					infoTask = task;
					try {
						String uri = pending.url;
						String folder = playlist.folder;
						// Assets sit under the playlist folder when one is set. Example: folder
						// "Podcast21654/podcast_playlist_14" and URL "ep1.mp3" open
						// "Podcast21654/podcast_playlist_14/ep1.mp3"; an empty or null folder
						// opens the URL as given.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the fetch state is cleared, and a
						// runnable for the item is posted to the handler in place of a fetch.
						e.printStackTrace();
						infoTask = null;
						pendingInfoItem = null;
						if (handler != null) {
							handler.post(new Podcast21654ShowTrackInfoRunnable(this, pending));
						}
						return;
					}
				}
				LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
				infoTask = task;
				task.execute(new String[]{pending.url});
				return;
			}
			if (handler != null) {
				handler.post(new Podcast21654TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * goto_current_track is visible only while the service holds this playlist and it has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			Playlist current = this.playlist;
			boolean visible = false;
			if (current != null && audioService != null) {
				boolean inService = this.playlist.isSamePlaylist(audioService.getPlaylist());
				int index = this.playlist.getCurrentIndex();
				if (inService && index != -1) {
					visible = true;
				}
			}
			gotoItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the ringtone kinds used as request codes. A grant applies that kind to the
	 * remembered track. A denial, or an empty result from an interrupted request, does nothing.
	 * The pending values are cleared for every code, including those handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * Only for an expandable playlist, the manager's stored status decides the reload. EXPANDED
	 * re-expands from resources, and SAVED loads the saved file with a one-day limit. Any other
	 * status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Podcast21654_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys here must match those read in onCreate. The scroll offset is read from the live dialog
	 * view only while the dialog is shown. Otherwise "TrackInfoScrollY" is not written, and
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollYOffset = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", scrollYOffset);
			}
		}
		bundle.putString("TrackInfoTitle", trackTitle);
		bundle.putString("TrackInfoAlbum", trackAlbum);
		bundle.putString("TrackInfoArtist", trackArtist);
		bundle.putString("TrackInfoYear", trackYear);
		bundle.putString("TrackInfoShoutcast", trackShoutcast);
		bundle.putString("TrackInfoDescription", trackDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Rebinds and re-registers everything that onStop tore down. The player service is bound with
	 * a START intent unless it is bound or a bind is pending. The cache service is started and
	 * bound once, or re-pointed at its files when already bound. Each receiver is registered only
	 * while its field is null.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the cache service before binding keeps it running after onStop unbinds.
			// BIND_IMPORTANT asks the system to treat the bound service as important to this
			// client.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile(CACHE_FILENAME);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR");
			// All four receivers go through LocalBroadcastManager, so only broadcasts sent through
			// it within this process arrive.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev391844.app598321.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev391844.app598321.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * An expandable playlist is written out, unless the manager is already saving, before the
	 * services are unbound.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast21654_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// The sync task is cancelled first. Its loop checks isCancelled between items, and a
		// cancelled AsyncTask does not reach onPostExecute.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindPending) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		// The adapter drops its controller before the cache service is unbound, so rows stop
		// querying it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheController(null);
		}
		// The cache is saved while audioCacheService still refers to the bound service; the field
		// is set to null just below.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);
		if (audioCacheBound || audioCacheStarted) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Views are dropped so the next start looks them up afresh, and stopProgress collapses the
		// indicator and clears any deferred start.
		titleView = null;
		seekBar = null;
		stopProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		// A colour of -1 is ignored and leaves the last colour in place.
		if (color != -1) {
			this.toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev391844.app598321.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the manager's broadcasts. LOADED and EXPANDED both take the playlist from the
	 * manager's static slot, give it the default repeat mode and play order, pass it through
	 * applyPlaylistToService and refreshList, and rebuild the menu. LOADED also saves it again,
	 * and EXPANDED stops the busy indicator. NOT_LOADED falls back to expanding from resources.
	 * ERROR stops the indicator only for status ERROR_EXPANDING, and SAVED needs no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean applyToService = true;
			if (loaded) {
				// Decided against the playlist shown before the swap below. The service is set
				// again only when it exists and holds either no playlist or the same logical one.
				// Precedence reads: no service, or (a service list that is not the same playlist).
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					applyToService = false;
				}
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				Playlist newList = Podcast21654_PlaylistManager.getLoadedPlaylist();
				// A null result from the slot leaves the current playlist and menu untouched.
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					applyPlaylistToService(playlist);
					refreshList();
					savePlaylist();
					if (applyToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isPlaylistDebugEnabled();
					isDebugEnabled();
					isAutoStartEnabled();
					supportInvalidateOptionsMenu();
				}
				return;
			}
			if ("com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					applyToService = false;
				}
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				Playlist newList = Podcast21654_PlaylistManager.getLoadedPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					applyPlaylistToService(playlist);
					refreshList();
					if (applyToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isAutoStartEnabled();
					supportInvalidateOptionsMenu();
				}
				stopProgress();
				return;
			}
			if (!"com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev391844.app598321.Podcast21654.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status string is not a PlaylistStatus name.
					// Only ERROR_EXPANDING stops the progress indicator.
					PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
					switch (managerStatus) {
						case ERROR_EXPANDING:
							stopProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Keeps the list in step with cache events. STATUS_CHANGE redraws the rows. DELETED shows a
	 * toast only when the URI belongs to this playlist. LOADED for either cache file name restarts
	 * the sync and redraws. ERROR shows its message when non-empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoStartEnabled();
			String action = intent.getAction();
			if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if (!"com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED".equals(action)
					&& !"com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED".equals(action)) {
					String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
					if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOf(uri) != -1) {
						Toast.makeText(Podcast21654.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
					return;
				}
				if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED".equals(action)) {
					String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
					if (filename != null && (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILENAME))) {
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					return;
				}
				if (!"com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED".equals(action)
						&& "com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						Toast.makeText(Podcast21654.this, message, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && playlist != null) {
				playlist.indexOf(uri);
			}
		}
	}

	/**
	 * Ignores every player broadcast unless the service holds this playlist. STATE_CHANGED redraws
	 * the rows. POSITION_CHANGED moves the seek bar and time text when the seek bar exists. ERROR
	 * puts its message into the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistInService()) {
				return;
			}
			if ("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev391844.app598321.extra.STATE");
				intent.getIntExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					return;
				}
				isDebugEnabled();
				return;
			}
			if ("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				return;
			}
			if (!"com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev391844.app598321.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

    /**
     * Reconciles cache entries for the playlist's items on a worker thread and reports whether
     * anything changed. For each cached item, a downloaded flag whose file is missing or
     * unreadable is cleared. A DOWNLOADED state without the flag gets the flag when the file
     * exists, or goes back to NONE when it does not. With a player service, queued remote non-live
     * items are also handed to the downloader when storage allows. PLAYING or STREAMING entries
     * that are not the player's current item become STOPPED, and the current item gets STREAMING,
     * PLAYING or PAUSED from the player.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        public CacheSyncTask() {}

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist current = playlist;
            // The loop stays on these copies while a load replaces the playlist and onStop and
            // onDestroy clear the services.
            Playlist playlist = current;
            AudioCacheService audioCacheService = Podcast21654.this.audioCacheService;
            AudioService audioService = Podcast21654.this.audioService;
            boolean changed = false;
            // Without a cache service nothing is checked, and the task reports false.
            if (current != null && audioCacheService != null) {
                boolean storageAvailable = ConnectivityUtil.isCacheReadable();
                boolean canDownload = ConnectivityUtil.isExternalStorageAvailable();
                if (audioService != null) {
                    boolean inService = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty(), and the current-item update further down is skipped
                    // because inService is false.
                    AudioItem serviceItem = inService ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so onStop's cancel ends the loop
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isServiceItem = item.isSameItem(serviceItem);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && isCachedFilePresent(cacheItem.fileName))) {
                                        audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are only resumed when external storage is
                                // available, and only for remote items that are not live streams.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadAutoplay(item.url, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!inService || !isServiceItem)) {
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (inService && isServiceItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        // A stopped player leaves the current item's state
                                        // untouched and does not count as a change.
                                        continue;
                                    }
                                    service = audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // changed arrives autoboxed as a Boolean. The redraw also needs the task not cancelled
            // and the list still present.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
