/*
 * Shows one podcast episode from a shared playlist and controls its playback through a bound
 * AudioService and its download caching through a bound AudioCacheService. onStart resolves the
 * playlist and selected track, binds both services and registers three local broadcast receivers;
 * onStop saves the cache, unbinds and unregisters. Because of that, every service-dependent path
 * has to cope with audioService or cacheService being null. The selected track (trackIndex) is not
 * necessarily the track the service has loaded, so most methods compare this playlist and
 * trackIndex with the service's playlist and currentTrackIndex before moving the seek bar or
 * sending commands. Broadcasts are matched against the selected item's URL and drive the status
 * text, download progress, seek bar and menu visibility.
 */
package com.mivorio.dev391844.app598321;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast21654_Episode extends MivorioActivity {

	/**
	 * Background colour last applied to the controls and header; it is written only by
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Starts at -1 and is looked up once in onCreate; loadTrack uses it to build the analytics
	 * category name.
	 */
	int episodeId = -1;

	/**
	 * Registered in onStart for STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
	 * TRACK_CHANGED and ERROR, and unregistered in onStop, so it only runs while the activity is
	 * started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		// handles messages from the audio service

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED".equals(action)) {

				// track the playback state of the shared audio service

				String state = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.STATE");
				// A missing extra reads as 0, which fails the player type 2 test below and falls
				// into the reset branch.
				int playerType = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent
						.getParcelableExtra("com.mivorio.dev391844.app598321.extra.CURRENT_ITEM");

				// All four checks must pass: the broadcast comes from player type 2 (the value
				// playTrack and onStart send), this activity has a playlist, the selected track is
				// the playlist's current index, and the broadcast item matches that current item.
				// If any check fails, the else branch resets the controls. For example, while the
				// user browses track 3 and track 1 plays, the controls show play and zero
				// progress.
				if (playerType == 2 && playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameItem(playlist.getCurrentItem())) {

					// the item that changed state is of the same type and name
					// as the one displayed in the current activity and playlist

					AudioService.PlayerState newState = AudioService.PlayerState
							.valueOf(state);
					// Only Playing shows the pause button; Paused, Stopped and Preparing all show
					// the play button.
					updatePlayPauseButtons(newState == AudioService.PlayerState.Playing);

					// On Playing, the seek bar is resynced from the service, which also starts the
					// one-second progressUpdater. The status comes from the cache, with PLAYING
					// used only when the cache has no state of its own.
					if (newState == AudioService.PlayerState.Playing) {
						updateSeekBar();
						startBlink();
						String url = getCurrentUrl();
						// Example: if the cache reports DOWNLOADED for this URL, that text is
						// shown instead of PLAYING.
						CacheItem.CacheState itemState = resolveCacheState(url, CacheItem.CacheState.PLAYING);
						showCacheStatus(itemState);
					} else if (newState == AudioService.PlayerState.Paused) {
						// stopBlink only halts the timer, so the time text keeps whatever
						// visibility the last blink tick gave it.
						stopBlink();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					} else if (newState == AudioService.PlayerState.Stopped) {
						// On Stopped, the seek bar and time text go back to zero and the time text
						// blinks again.
						resetProgress();
						startBlink();
						String url = getCurrentUrl();
						CacheItem.CacheState itemState = resolveCacheState(url, CacheItem.CacheState.STOPPED);
						showCacheStatus(itemState);
					} else if (newState == AudioService.PlayerState.Preparing) {
						// On Preparing, "buffering" is shown only for a remote item that has no
						// cached copy, or when the cache service is unbound; local or cached files
						// show no buffering text.
						startBlink();
						// update the status to buffer text if it is not a file that
						// is available in the cache
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								if (cacheService == null
										|| cacheService != null
										&& !cacheService.isAvailable(item.url)) {
									showStatus(getString(R.string.buffering));
								}
							}
						}
					}

					// The state string is parsed again here. The goto-track menu item is only
					// re-evaluated when playback actually starts.
					if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
						updateGotoTrackVisibility();
					}

				} else {
					// The broadcast concerns another player type, item or track, so the controls
					// fall back to a neutral not-playing look.
					resetProgress();
					updatePlayPauseButtons(false);
					startBlink();
				}
			} else if ("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED".equals(action)) {
				// update the progress seek bar from the service
				String file = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILE");
				// isCurrentFile rejects null or empty names and anything other than the selected
				// track's URL, so position updates for other tracks are ignored.
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra(
							"com.mivorio.dev391844.app598321.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						// The position is in milliseconds, matching the seek bar max, which is set
						// either from the service duration or from the item duration times 1000.
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.formatMillis(position));
					}
					// update the stored cache progress
					if (cacheService != null) {
						// Stores the live position for this URL. restoreCachedProgress and
						// updateSeekBar read it back later so the track can resume from there.
						cacheService.setProgress2(file, position);
					}
				}
			} else if ("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update for now playing text changes
			} else if ("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED".equals(action)) {
				// the current track has been changed from playing to another
				// track in the same playlist
				int loadedTrackIndex = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", -1);

				// Reloading only on a real change avoids running loadTrack again, with its
				// analytics event and menu invalidation, for the track already shown. A missing
				// extra gives -1, which loadTrack ignores when the playlist has no item at that
				// index.
				if (loadedTrackIndex != trackIndex && isPlaylistActive()) {

					loadTrack(loadedTrackIndex);
				}
			} else if ("com.mivorio.dev391844.app598321.broadcast.ERROR".equals(action)) {
				// an error occurred during playback
				if (audioService != null) {
					// The error status is shown only while the audio service is bound, and
					// whatever track is selected at the time gets it.
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * A single static checker is shared by all instances; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Static and never changed in this class. It gates the Download and Download-and-play context
	 * items and the download options items in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Initial tint used until applyAccentColor replaces it with a swatch or theme accent.
	 */
	private int accentColor = 0xdfffffff;

	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes the
	 * item.
	 */
	private boolean showShareOption = true;
	private Playlist playlist;
	/**
	 * -1 means no track is selected. The value is saved under "Track" in onSaveInstanceState and
	 * restored in onCreate.
	 */
	private int trackIndex = -1; // The selected track on the activity - could
									// be the current track or a previous/next

	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Created on the thread that builds the activity, so the delayed status-restore runnable
	 * posted from the DELETED broadcast runs on that thread.
	 */
	private final Handler handler = new Handler();

	private AudioServiceReceiver audioReceiver;

	/**
	 * audioConnected becomes true only in onServiceConnected with a non-null service.
	 * audioBindPending is set before bindService so that onStart and startAndBind do not bind
	 * twice. onStop resets both flags after unbinding.
	 */
	private boolean audioConnected = false;
	private boolean audioBindPending = false;

	/**
	 * Obtained in onCreate; onStart and onStop register and unregister all three receivers through
	 * it, so onCreate must run first, which the activity lifecycle ensures.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The shared cache file that the cache service is pointed at.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * This podcast's own cache file. It is merged into CACHE_FILENAME and then deleted each time
	 * the cache service connects or onStart finds it already bound.
	 */
	private static final String CURRENT_FILENAME = "Podcast21654_cache.dat";

	// context menu item ids
	private static final int contextMenuDownloadAndPlayItemID = 11;
	/**
	 * These ids must stay distinct: onContextItemSelected switches on them, and addContextMenuItem
	 * uses them to skip items that are already present.
	 */
	private static final int contextMenuDownloadItemID = 12;
	private static final int contextMenuCancelDownloadItemID = 13;
	private static final int contextMenuStreamItemID = 14;
	private static final int contextMenuPlayItemID = 15;
	private static final int contextMenuPauseItemID = 16;
	private static final int contextMenuStopItemID = 17;
	private static final int contextMenuRewindItemID = 18;
	private static final int contextMenuDeleteItemID = 19;

	/**
	 * Set by audioConnection and cleared on disconnect and in onStop; every use is preceded by a
	 * null check or a helper that performs one.
	 */
	private AudioService audioService;

	/**
	 * Set by cacheConnection and cleared on disconnect and in onStop. Helpers such as canDownload
	 * and getCacheState return false or NONE while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound = false;
	private boolean cacheBindPending = false;

	/**
	 * The view fields are looked up lazily on first use. onStop clears statusText and seekBar so
	 * they are fetched again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * The visibility the next blink tick will apply; the tick then flips it.
	 */
	private boolean blinkVisible;
	private SeekBar seekBar;

	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, which is why every updater
	 * checks them for null.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// get a reference to the seek bar - we need to reset it to zero when
	// playback is stopped
	private SeekBar getSeekBar() {
		// Lazy lookup; after onStop has cleared the field, the next call finds the view again.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * A value of 0xffffffff is treated as "no accent given" and replaced by the toolbar theme's
	 * accent. If the theme attribute does not resolve, accentColor keeps its previous value,
	 * initially 0xdfffffff. The chosen colour then tints the play and pause icons and colours the
	 * five text views.
	 */
	private void applyAccentColor(int accent) {

		if (accent == 0xffffffff) {
			// no accent color given, use the color of the toolbar theme if there is one
			int toolbarTheme = ThemeUtils.resolveAttribute(this,
					R.attr.toolbar_theme);

			// ThemeUtils.resolveAttribute returns 0 when no toolbar theme is set, and in that case
			// accentColor is left unchanged.
			if (toolbarTheme != 0) {
				accent = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, toolbarTheme));
				accentColor = accent;
			}
		} else {
			accentColor = accent;
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			// SRC_IN paints the accent colour only where the icon has pixels, so the icon keeps
			// its shape.
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(accentColor);
		}
		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(accentColor);
		}
		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(accentColor);
		}
		TextView track = (TextView) findViewById(R.id.track_text);
		if (track != null) {
			track.setTextColor(accentColor);
		}
		TextView date = (TextView) findViewById(R.id.date_text);
		if (date != null) {
			date.setTextColor(accentColor);
		}
	}

	/**
	 * startService keeps the audio service running independently of this activity's binding. It
	 * binds only when not yet connected, and onServiceConnected then syncs the seek bar; when
	 * already connected, the seek bar is synced right away.
	 */
	private void startAndBind(Intent intentPlay) {
		startService(intentPlay);
		// bind to the service if not connected yet, otherwise update the seek bar
		if (!audioConnected) {
			// The pending flag is set before binding so that onStart does not issue a second
			// bindService while this one is in flight.
			audioBindPending = true;
			bindService(intentPlay, audioConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * onCreateContextMenu can reach the same id from more than one branch, so an id already in the
	 * menu is not added twice; all items use group 0 and order 0.
	 */
	private static void addContextMenuItem(ContextMenu menu,
			int id, int textId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, textId);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21654_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	// show the formatted current time
	private void showCurrentTime(String time) {
		// The view is cached after the first successful lookup; if it is missing, the call does
		// nothing.
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}
	// show the text of the current state of caching for the current track
	private void showCacheStatus(CacheItem.CacheState state) {

		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		// STOPPED and READY clear the text; every other state shows its own display text from
		// getLabel.
		if (statusText != null) {
			// no status text for stopped or ready tracks
			if (state == CacheItem.CacheState.STOPPED
					|| state == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	// show text of the total time
	private void showTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	// show status text updates when downloading the file
	private void showStatus(String text) {

		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	// reset the play/pause toggle buttons and determine which of the two
	// buttons should be shown
	private void updatePlayPauseButtons(boolean playing) {

		// Both buttons and their container are looked up lazily. The container's click listener is
		// swapped so that a tap anywhere on it pauses while playing and plays otherwise.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView
					.setOnClickListener(playing ? pauseClickListener
							: playClickListener);
		}
		// Exactly one of the two buttons is visible at a time; GONE also removes the hidden one
		// from the layout.
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	// toggles the current time text on and off
	private DelayedRunnable blinkTimer = new DelayedRunnable(
			new Runnable() {
				@Override
				public void run() {
					// A tick does nothing, and blinkVisible is not flipped, until currentTimeText
					// has been looked up by showCurrentTime.
					if (currentTimeText != null) {
						currentTimeText
								.setVisibility(blinkVisible ? View.VISIBLE
										: View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Does nothing until currentTimeText has been looked up. After starting, it forces the text
	 * visible so the blink always begins from a shown state.
	 */
	private void startBlink() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only stops the timer; the time text's visibility is not restored here.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	private void resetProgress() {
		// check that the seek bar has been created first (called from the audio
		// service connection)
		if (seekBar == null) {
			// This path can run from the audio service connection before any other code has
			// fetched the seek bar, so the lookup happens here too.
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		showCurrentTime("0:00");
	}

	// test if the item is being downloading
	private boolean isDownloading(String itemId) {
		// Counts only DOWNLOADING, not QUEUED; compare isQueuedOrDownloading. Returns false while
		// the cache service is unbound.
		if (cacheService == null) {
			return false;
		}
		return cacheService.getItemState(itemId) == CacheItem.CacheState.DOWNLOADING;
	}

	// a download is currently in progress or queued
	private boolean isQueuedOrDownloading(String itemId) {
		// Returns false while unbound, so the cancel-download options stay hidden until the cache
		// service connects.
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState state = cacheService.getItemState(itemId);
		return state == CacheItem.CacheState.QUEUED
				|| state == CacheItem.CacheState.DOWNLOADING;

	}

	// check if the item can be downloaded to the cache - true if it is not
	// queued, downloading, downloaded or playing
	private boolean canDownload(String itemId) {
		// Returns false while unbound. Otherwise any state except QUEUED, DOWNLOADING, DOWNLOADED
		// and PLAYING allows a download, for example NONE, CANCELLED, ERROR or STREAMING.
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState state = cacheService.getItemState(itemId);
		return state != CacheItem.CacheState.QUEUED
				&& state != CacheItem.CacheState.DOWNLOADING
				&& state != CacheItem.CacheState.DOWNLOADED
				&& state != CacheItem.CacheState.PLAYING;
	}

	// get the cache state of the item, or none if the cache service isn't bound
	private CacheItem.CacheState getCacheState(String itemId) {
		// NONE stands in for "unknown" while unbound; loadTrack then hides the download progress
		// because NONE is not DOWNLOADING.
		if (cacheService != null) {
			return cacheService.getItemState(itemId);
		}
		return CacheItem.CacheState.NONE;
	}

	// reset the cache status associated with the track to show the current
	// status (e.g. downloaded, downloading etc)
	private void updateCacheStatus(String currentUrl) {
		// Does nothing while unbound; cacheConnection calls this again for the selected item once
		// the service connects.
		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getItemState(currentUrl);
			showCacheStatus(state);
		}
	}

	// download has completed, hide any progress indicator
	private void hideDownloadProgress() {
		// Lazy lookup of the download progress bar; GONE frees its space in the layout.
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	// show the last stored progress for the file
	private void restoreCachedProgress(String fileIdentifier) {

		// Only a positive stored position moves the bar. Zero or a missing record leaves the seek
		// bar and time text as they are; for example, a stored 90000 moves the bar to 90000 ms and
		// shows that formatted time.
		if (cacheService != null) {
			int seekProgress = cacheService.getProgress(fileIdentifier);
			if (seekProgress > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekProgress);
				showCurrentTime(TimeFormatter.formatMillis(seekProgress));
			}
		}
	}

	// play the selected track - if from the cache just play the local file -
	// otherwise download and store in the cache or stream from the server
	// depending on the play mode
	private void playTrack(PlayerType mode) {

		// Returns without a playlist or with an out-of-range trackIndex, before the service is
		// touched.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			// playlist not initialised so can't play anything anyway
			return;
		}

		// The playlist goes to the service before the PLAY intent so that TRACK_INDEX refers to
		// this playlist. playerType 2 makes the later STATE_CHANGED broadcasts pass the check in
		// AudioServiceReceiver, and auto-advance lets the service move on to the next track.
		if (audioService != null) {
			// give the playlist to the audio service
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}

		AudioItem selectedItem = playlist.getItem(trackIndex);
		if (selectedItem == null) {
			return;
		}

		// Local files and assets always play directly, whatever the play mode.
		if (selectedItem.isLocalFile() || selectedItem.isAsset()) {

			// play file from local storage
			Intent intentPlay = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intentPlay.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);
			intentPlay.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
			// allow resuming from the last position for this track
			int seekPosition = getSeekProgress();
			// The resume point is whatever the seek bar currently shows, either the live position
			// or the restored cached progress. It is also written to the cache so the stored
			// progress matches.
			intentPlay.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", seekPosition);
			if (cacheService != null) {
				cacheService.setProgress2(selectedItem.url, seekPosition);
			}
			// update the cache status to say that the track is playing
			showCacheStatus(CacheItem.CacheState.PLAYING);

			startAndBind(intentPlay);

			return;
		}

		// stream from server or download to local storage
		if (!selectedItem.isLiveStream() && selectedItem.isRemote()) {
			// Remote, non-live items depend on the cache service; live or other item kinds fall
			// through and nothing happens.
			if (cacheService != null) {
				String itemId = selectedItem.url;
				// A cached copy is always played locally, even in STREAM mode.
				if (cacheService.isAvailable(itemId)) {
					// play file from local storage
					Intent intentPlay = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intentPlay.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);
					intentPlay.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
					// allow resuming from the last position for this track
					int seekPosition = getSeekProgress();
					intentPlay.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", seekPosition);
					cacheService.setProgress2(itemId, seekPosition);
					// The status stays STREAMING when the service is already streaming this same
					// URL; otherwise it shows PLAYING for the local copy.
					if (audioService != null
							&& isCurrentFile(audioService.getCurrentItem().url)
							&& audioService.isStreaming()) {
						showCacheStatus(CacheItem.CacheState.STREAMING);
					} else {
						// update the cache status to say that the track is
						// playing
						showCacheStatus(CacheItem.CacheState.PLAYING);
					}
					startAndBind(intentPlay);
					return;
				}
				// In STREAM mode the remote URL is played; PLAYING is shown instead of STREAMING
				// only if the service is already playing this URL from the cache.
				if (mode == PlayerType.STREAM) {
					// play the url from the server
					Intent intentPlay = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intentPlay.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);
					intentPlay.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
					// allow resuming from the last position for this track
					int seekPosition = getSeekProgress();
					intentPlay.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", seekPosition);
					cacheService.setProgress2(itemId, seekPosition);
					if (audioService != null
							&& isCurrentFile(audioService.getCurrentItem().url)
							&& audioService.isPlayingFromCache()) {
						showCacheStatus(CacheItem.CacheState.PLAYING);
					} else {
						// update the cache status to say that the track is
						// streaming
						showCacheStatus(CacheItem.CacheState.STREAMING);
					}
					startAndBind(intentPlay);
					return;
				}

				// In download mode, a download starts only when canDownload allows it; an item
				// that is queued, downloading, downloaded or playing returns here with no action.
				if (canDownload(itemId)) {
					// download the url to local storage then play

					String fromUri = selectedItem.url;
					// Null or empty URLs are skipped silently, with no toast.
					if (fromUri != null && fromUri.length() > 0) {
						if (ConnectivityUtil.isExternalStorageAvailable()) {
							// Stores the seek bar position for the URL before asking the cache
							// service to download it.
							cacheService.setProgress2
									(selectedItem.url,
									getSeekProgress());
							// have external storage available
							// start the download

							if (!cacheService.downloadAutoplay(fromUri, true)) {
								// downloadAutoplay is passed true here, whereas the plain Download
								// menu actions pass false; a false result is reported with a
								// toast.
								Toast.makeText(
										this,
										R.string.error_unable_to_start_download,
										Toast.LENGTH_LONG).show();
							}
						} else {
							// With no external storage available the download is not attempted and
							// the user is told.
							Toast.makeText(
									this,
									R.string.error_external_storage_not_available,
									Toast.LENGTH_LONG).show();
						}
					}
					return;
				}
			} else {
				// Without a bound cache service, remote items can neither stream nor download from
				// this method; only the toast is shown.
				Toast.makeText(this,
						R.string.error_unable_to_access_cache,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// Uses playMode, which onStart reloads from PodcastPreferences each time the activity
			// starts.
			playTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast21654");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Like the pause menu items, this goes through pausePlayback, which ignores the tap
			// unless the selected track is the one loaded in the service.
			pausePlayback();
		}
	}

	private void pausePlayback() {
		// Pausing is sent only when the service has this playlist loaded at the selected track.
		// PAUSED is recorded in the cache before the PAUSE intent goes through startService.
		if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex) {
			// only pause the player if the selected track is
			// the same as the currently loaded file in the
			// media player
			if (cacheService != null) {
				// remember that the track was paused
				cacheService.setItemState(getCurrentUrl(),
						CacheItem.CacheState.PAUSED);
			}
			Intent intentPause = new Intent("com.mivorio.dev391844.app598321.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intentPause);
		}
	}

	// get the seek bar progress for the current track - allows continuing
	// playback from the last position
	private int getSeekProgress() {
		// Returns 0 when the seek bar view does not exist, so playback then starts from the
		// beginning.
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	// use the cached state of the item if it has one, otherwise the given
	// default state
	private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState defaultState) {
		// NONE from the cache counts as "no state", so it is replaced by defaultState; the same
		// default is used when the service is unbound.
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (cacheService != null) {
			state = cacheService.getItemState(url);
		}
		if (state != CacheItem.CacheState.NONE) {
			return state;
		}
		return defaultState;
	}

	// get the current url relating to the selected track in the playlist
	private String getCurrentUrl() {
		// Returns an empty string when there is no playlist or no item at trackIndex.
		// isCurrentFile rejects empty names, so broadcasts then never match.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.url;
			}
		}
		return "";
	}

	// is the currently loaded audio file for the selected track?
	private boolean isCurrentFile(String fileIdentifier) {
		// Null and empty identifiers never count as current, even though getCurrentUrl can itself
		// return an empty string.
		return fileIdentifier != null && fileIdentifier.length() > 0
				&& fileIdentifier.equals(getCurrentUrl());
	}

	// is the currently selected track the one loaded in the player?
	private boolean isPlayingCurrentTrack() {
		// True when the service has this playlist with the selected track loaded, whatever the
		// player state.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	// is the current track the selected track in the player interface?
	private boolean isCurrentTrack() {
		// Compares against the playlist's own current index rather than the service's
		// currentTrackIndex.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	// is the playlist of this activity the one loaded in the audio service?
	private boolean isPlaylistActive() {
		// Requires a bound service; when the service is null this is false, and stop and rewind
		// then do nothing.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// update the goto track menu item if its visibility has changed
	private void updateGotoTrackVisibility() {
		// Nothing happens before the options menu is created. The item is shown when the service
		// is bound, a track is selected, this playlist is active in the service and the selected
		// track is not the playlist's current track, which lets the user jump back to it.
		if (gotoTrackItem != null) {

			boolean oldVisible = gotoTrackItem.isVisible();
			boolean newVisible = audioService != null
					&& trackIndex != -1
					&& isPlaylistActive()
					&& !isCurrentTrack();
			// The menu is invalidated only when visibility actually changes, which avoids
			// rebuilding the toolbar on every STATE_CHANGED broadcast.
			if (oldVisible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				// update the toolbar
				supportInvalidateOptionsMenu();
			}
		}
	}

	// update the directly accessible toolbar menu items and overflow menu items
	// for downloading and deleting cached files
	private void updateMenuItems() {
		// Collects every visibility change and invalidates the options menu at most once at the
		// end.
		boolean refreshMenu = false;
		// Without the cache service or a playlist, download state cannot be checked, so all three
		// actions are hidden.
		if (cacheService == null || playlist == null) {
			// can't select download or delete - hide actions if the menu may
			// still be visible
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refreshMenu = true;
			}
			if (cancelDownloadItem != null
					&& cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refreshMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refreshMenu = true;
			}
		} else {
			// may have a selected item that is downloadable so set download and
			// delete visible if appropriate
			String itemUrl = getCurrentUrl();
			// enable the option if the item is downloadable and not
			// already downloaded
			AudioItem selectedItem = playlist.getItem(trackIndex);
			// Downloadable means a remote item that is not yet available in the cache.
			boolean isDownloadable = selectedItem != null
					&& selectedItem.isRemote()
					&& !cacheService.isAvailable(itemUrl);
			if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				// Download is offered only for a downloadable item whose cache state also allows a
				// download.
				boolean newVisible = isDownloadable && canDownload(itemUrl);
				if (oldVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					refreshMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				// Cancel is offered only while the item is actively DOWNLOADING, not while it is
				// merely queued.
				boolean newVisible = isDownloadable && isDownloading(itemUrl);
				if (oldVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					refreshMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible = selectedItem != null && selectedItem.isRemote()
						&& cacheService
								.isAvailable(getCurrentUrl());
				if (oldVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					refreshMenu = true;
				}
			}
		}
		if (refreshMenu) {
			// Update the toolbar menu if visibility has changed
			supportInvalidateOptionsMenu();
		}
	}

	// load the track information from the selection in the playlist - this
	// is not necessarily the track that is currently loaded or playing
	private void loadTrack(int newTrackIndex) {

		// Without a playlist, or when the index has no item, trackIndex and every view stay
		// unchanged.
		if (playlist == null) {
			// no playlist found
			return;
		}
		AudioItem item = playlist.getItem(newTrackIndex);
		if (item == null) {
			return;
		}

		// trackIndex must be set before the updates below, because getCurrentUrl, updateMenuItems
		// and syncPlaybackState all read it.
		trackIndex = newTrackIndex;

		String title = item.title;
		String description = item.description;

		// date is shown relative to now
		String relativeDateString = "";
		// A parseable date is shown as an abbreviated span relative to now, with minute
		// resolution; an unparseable string is shown as-is, and an empty or missing date hides the
		// date view.
		if (item.date != null && item.date.length() > 0) {
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if (date != null) {
				relativeDateString = DateUtils.getRelativeTimeSpanString(
						date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE
								| DateUtils.FORMAT_ABBREV_MONTH).toString();

			} else {
				relativeDateString = item.date;
			}
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		// set the visibility of the track index display
		String trackText;

		TextView trackT = (TextView) findViewById(R.id.track_text);

		if (trackIndex != -1 && playlist != null) {
			// The position is shown 1-based; for example, trackIndex 0 in a 12-item playlist
			// passes 1 and 12 to the x_of_y string.
			trackText = getString(R.string.x_of_y, trackIndex + 1,
					playlist.size());
			if (trackT != null) {
				trackT.setText(trackText);
				trackT.setVisibility(View.VISIBLE);
			}

		} else {
			if (trackT != null) {
				trackT.setVisibility(View.GONE);
			}
		}

		TextView dateT = (TextView) findViewById(R.id.date_text);
		if (relativeDateString != null && relativeDateString.length() > 0) {
			if (dateT != null) {
				dateT.setText(relativeDateString);
				dateT.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateT != null) {
				dateT.setVisibility(View.GONE);
			}
		}

		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			// A null description shows the no_description string, while an empty one is shown
			// as-is.
			descriptionText.setText(description == null ? getString(R.string.no_description)
					: description);
		}

		TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);

		// show or hide the artist details
		String artist = "";
		if (artist.length() > 0) {
			if (artistHeadingText != null) {
				artistHeadingText.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingText != null) {
				artistHeadingText.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		// update the cache status to show if the current track selected has
		// been downloaded
		updateCacheStatus(item.url);
		// hide any existing download progress indicator if the current track is
		// not being downloaded
		if (getCacheState(item.url) != CacheItem.CacheState.DOWNLOADING) {
			// The progress bar is left visible only while this item is downloading, so progress
			// from the previously selected track does not linger.
			hideDownloadProgress();
		}

		// Shows the stored position for the newly selected track; the live position is applied
		// later by syncPlaybackState when the service is playing.
		restoreCachedProgress(item.url);

		int duration = item.duration;
		// The item duration is in seconds and the seek bar works in milliseconds; for example,
		// 1800 s gives a max of 1,800,000. Zero or negative durations leave the total time and max
		// unchanged.
		if (duration > 0) {
			showTotalTime(TimeFormatter.formatSeconds(duration));
			// set the length of the playback seekbar to the length of the
			// selected track in milliseconds
			if (getSeekBar() != null) {
				seekBar.setMax(duration * 1000);
			}
		}
		// since the track has been changed the goto track menu item may need to
		// be shown
		updateGotoTrackVisibility();

		// update the download and delete options if a new track has been
		// selected
		updateMenuItems();

		// refresh the progress bar and update controls
		syncPlaybackState();
		getActivityTitleForAnalytics();
		// The analytics category includes the activity name looked up by episodeId, and the label
		// is the track title.
		Analytics.trackEvent("Podcast (" + AppInitializer.getActivityName(this, this.episodeId) + ")",
				"Show Track", title);
	}

	// set the buttons to the play or paused state according to the playback
	// state of the audio service
	private void syncPlaybackState() {

		// Mirrors the STATE_CHANGED handling, but reads the state directly from the service, and
		// without the same-item check: the service's state is applied to whichever track is
		// selected.
		if (audioService == null) {
			// audio service has not been loaded
			return;
		}

		// Sets the play/pause buttons from isPlaying before the state branches adjust the seek bar
		// and status.
		updatePlayPauseButtons(audioService.isPlaying());
		// check on the playback state of the playlist to show details
		AudioService.PlayerState playerState = audioService.getState();
		if (playerState == AudioService.PlayerState.Playing) {
			updateSeekBar();
			startBlink();
			// getCurrentUrl is the selected track's URL, so the cache state shown belongs to the
			// selected track.
			CacheItem.CacheState itemState = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
			showCacheStatus(itemState);

		} else if (playerState == AudioService.PlayerState.Paused) {
			stopBlink();
			showCacheStatus(CacheItem.CacheState.PAUSED);

		} else if (playerState == AudioService.PlayerState.Stopped) {
			resetProgress();
			startBlink();

			CacheItem.CacheState itemState = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);

			showCacheStatus(itemState);

		} else if (playerState == AudioService.PlayerState.Preparing) {

			startBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote()) {
					// Same rule as the Preparing broadcast: "buffering" appears only for remote
					// items without a cached copy, or when the cache service is unbound.
					if (cacheService == null
							|| cacheService != null
							&& !cacheService.isAvailable(item.url)) {
						showStatus(getString(R.string.buffering));
					}
				}
			}
		}
	}

	// update the seek bar to the current time for the currently loaded track
	private void updateSeekBar() {
		// Always looks the view up again, unlike getSeekBar, so a stale reference after the layout
		// changes is replaced.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			// seek bar or audio service not initialised yet
			return;
		}

		// True only when the service has this playlist loaded at the selected track; the seek bar
		// then follows the service rather than the cache.
		boolean playlistLoaded = playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
		// The service reports its duration and position in milliseconds, so its duration becomes
		// the seek bar max directly.
		if (audioService.isPrepared() && playlistLoaded) {
			// song has been loaded in the service
			seekBar.setMax(audioService.getDuration());

			int progress = audioService.getPosition();
			String formatted;
			// A position of 0 or below shows "0:00" rather than formatting the raw value.
			if (progress > 0) {
				// got the same track loaded in the service - so move the seek
				// bar to the service position
				seekBar.setProgress(progress);
				// update the time text
				formatted = TimeFormatter.formatMillis(progress);
			} else {
				seekBar.setProgress(0);
				formatted = "0:00";
			}
			// update the text
			showCurrentTime(formatted);
			int duration = audioService.getDuration();
			showTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration)
					: "0:00");
			// if the track is playing keep updating the progress bar
			if (audioService.isPlaying()) {
				// Starts the once-per-second refresh; progressUpdater keeps rescheduling itself
				// while the service is playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}

		} else {
			// show the cached position of the selected track and not the
			// currently loaded track
			AudioItem selectedItem = null;
			// When the selected track is not the one in the player, the bar shows that track's
			// stored resume point.
			if (playlist != null) {
				selectedItem = playlist.getItem(trackIndex);
			}

			if (cacheService != null && selectedItem != null) {
				int seekProgress = cacheService
						.getProgress(selectedItem.url);
				if (seekProgress > 0) {
					// move the seek bar and current time text to the track's
					// cached position
					String formatted = TimeFormatter
							.formatMillis(seekProgress);

					seekBar.setProgress(seekProgress);
					showCurrentTime(formatted);
				} else {
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
			} else {
				// Without a cache service or an item, only the bar is reset; the time text keeps
				// its previous value.
				seekBar.setProgress(0);
			}
		}

		// The listener is replaced on every call, so only one is ever attached.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// no action needed or supported
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// no action needed or supported
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Programmatic setProgress calls report fromUser as false, so updates coming from
				// the service are never sent back as seeks.
				if (fromUser && audioService != null) {
					boolean playlistLoaded = playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.currentTrackIndex == trackIndex;
					// A drag seeks the player only when the selected track is loaded. Otherwise it
					// just moves the stored resume point, which playTrack later reads through
					// getSeekProgress.
					if (playlistLoaded) {
						// attached to the currently playing track so issue the
						// seek command
						audioService.seekTo(progress);
					}
					// update the current position
					showCurrentTime(TimeFormatter.formatMillis(progress));

					// track the last progress update for the user
					if (cacheService != null) {
						String uniqueFileId = getCurrentUrl();
						cacheService.setProgress2(uniqueFileId, progress);
					}
				}
			}
		});

		// only show the pause button if this track is playing
		updatePlayPauseButtons(audioService.isPlaying()
				&& playlistLoaded);
	}

	/**
	 * Reschedules itself one second later only while the service is playing. A paused service gets
	 * one final refresh and then the chain stops. The chain also ends once onStop clears seekBar
	 * or the service reference.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			if (seekBar != null && audioService != null) {

				if (audioService.isPlaying()
						|| (audioService.isPaused())) {

					boolean playlistLoaded = playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.currentTrackIndex == trackIndex;

					// The progress is applied only when the service's loaded track is the selected
					// one, so browsing another track leaves its bar alone.
					if (playlistLoaded) {
						int progress = audioService.getPosition();

						String formatted;
						if (progress > 0) {
							seekBar.setProgress(progress);
							formatted = TimeFormatter.formatMillis(progress);
						} else {
							seekBar.setProgress(0);
							formatted = "0:00";
						}
						// update the time text
						showCurrentTime(formatted);
					}

					if (audioService.isPlaying()) {
						// after delay check to see if we should update again
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// set a listener to bind to the audio service so the playlist can be
	// shared
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// passed service connection
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			// If the binder's reference yields null, the method returns early and audioConnected
			// stays false.
			if (audioService == null) {
				return;
			}

			// The seek bar sync runs first, so the controls reflect the service before the
			// playlist is reconciled below.
			audioConnected = true;

			// update the seek bar now that the service is connected
			updateSeekBar();

			// Reconciles playlists: an empty service playlist takes this one; an equal one
			// replaces this activity's copy so both share the same instance and its current index;
			// a different one is handled below.
			if (playlist != null) {
				// this activity already has a playlist - allow the service
				// to use it
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// service does not currently have a playlist so allow
					// the activity playlist to be used
					audioService.setPlaylist(playlist);

					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// the service has the same playlist loaded as the activity
					playlist = servicePlaylist;
				} else {

					// A service that is preparing, playing or paused with another playlist is left
					// alone; otherwise this activity's playlist and player type 2 take over.
					if (servicePlaylist.playerState == AudioService.PlayerState.Preparing
							|| servicePlaylist.playerState == AudioService.PlayerState.Playing
							|| servicePlaylist.playerState == AudioService.PlayerState.Paused) {
						// the service is busy with a different playlist - leave
						// it

					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// Asks for the options menu to be re-prepared now that the service is bound, so
				// onPrepareOptionsMenu can decide on goto-track.
				supportInvalidateOptionsMenu();

				if (audioService != null
						&& playlist
								.getCurrentIndex() == trackIndex) {
					// When the service is paused on this very item, blinking stops.
					if (audioService.state == AudioService.PlayerState.Paused) {
						AudioItem playItem = playlist.getCurrentItem();
						if (playItem != null) {
							if (playItem
									.isSameItem(audioService
											.getCurrentItem())) {
								stopBlink();
							}
						}
					}
				}

			} else if (playlist == null) {
				// the activity does not have the playlist set so will need to
				// try and load from the shared service if possible
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no playlist of its own, the activity adopts the service's playlist only for
				// player type 2 and only when the owner class name matches exactly or the class
				// name contains the playlist id. It then shows the playlist's current track.
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						// check that the current activity is the one that
						// originated the service playlist
						String currentName = getClass().getName();
						if (currentName.equals(servicePlaylist.detailActivityClassName)
								|| currentName.contains(servicePlaylist.id)) {
							// take the playlist from the audio service
							playlist = servicePlaylist;

							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes every null-checked path skip service calls until a new
			// connection arrives.
			audioConnected = false;
			audioService = null;
		}
	};

	/**
	 * Acts on the PROGRESS, CANCELLED and ERROR broadcasts from the file downloader, and only for
	 * the selected track's URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		// handles messages from the file downloader

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String itemId = intent
						.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
				// Null or empty URLs, and URLs of tracks other than the selected one, are ignored.
				if (itemId != null && itemId.length() > 0) {
					if (itemId.equals(getCurrentUrl())) {
						long bytesRead = intent.getLongExtra(
								"com.mivorio.dev391844.app598321.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra(
								"com.mivorio.dev391844.app598321.extra.TOTAL_BYTES", 0);
						// With a known total size, the text shows read-of-total bytes and the bar
						// is driven by toProgressValue of both counts. The bar hides once the read
						// value reaches the total.
						if (totalBytes > 0) {
							showStatus(TimeFormatter
									.formatProgress(
											context,
											bytesRead,
											totalBytes,
											context.getString(R.string.downloading_x_of_y_bytesize)));
							int seconds = TimeFormatter.toProgressValue(bytesRead);
							int totalSeconds = TimeFormatter
									.toProgressValue(totalBytes);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalSeconds);
								downloadProgress.setProgress(seconds);
								downloadProgress
										.setVisibility(seconds < totalSeconds ? View.VISIBLE
												: View.GONE);
							}

						} else {
							// A total of 0 means the size is unknown, so only the bytes read so
							// far are shown and the progress bar is left alone.
							showStatus(TimeFormatter
									.formatSize(
											context,
											bytesRead,
											context.getString(R.string.downloading_x_bytesize)));
						}
						// check visibility of menu items - cancel download
						// could need to be made visible
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				String itemId = intent
						.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
				if (itemId != null && itemId.length() > 0) {
					if (itemId.equals(getCurrentUrl())) {
						// A cancelled download clears the progress bar and refreshes the menu so
						// download becomes available again.
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.ERROR".equals(action)) {
				String itemId = intent
						.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
				if (itemId != null && itemId.length() > 0) {
					if (itemId.equals(getCurrentUrl())) {
						String errorMessage = intent
								.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
						// A non-empty error message from the broadcast is shown inside the
						// error_message string; otherwise the generic ERROR state text is used.
						if (errorMessage != null && errorMessage.length() > 0) {
							showStatus(context.getString(R.string.error_message,
									errorMessage));
						} else {
							showCacheStatus(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache-service broadcasts about the selected track's URL, or about this activity's
	 * cache files, and keeps the status text and menu items in step.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		// handles messages from the audio cache service

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
				// Only loads of the shared cache file or this podcast's own file refresh the menu.
				if (filename != null
						&& (filename.equals(CACHE_FILENAME) || filename
								.equals(CURRENT_FILENAME))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADING"
					.equals(action)) {
				// is this the current file being downloaded?
				String url = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
				if (url != null && url.length() > 0) {

					if (url.equals(getCurrentUrl())) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String itemId = intent
						.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
				if (itemId != null && itemId.length() > 0) {
					if (itemId.equals(getCurrentUrl())) {
						hideDownloadProgress();
						updateMenuItems();
						// DOWNLOADED and ALREADY_IN_CACHE are handled the same way: progress
						// hidden, menu refreshed and "downloaded" shown.
						showCacheStatus(CacheItem.CacheState.DOWNLOADED);

						// store the current playback position with the
						// downloaded state
						if (cacheService != null && playlist != null) {
							// -1 marks "no service position"; the state is then stored without
							// touching the saved progress.
							int currentSeekPosition = -1;
							if (isPlayingCurrentTrack() && audioService.isPrepared()) {
								currentSeekPosition = audioService.getPosition();
							}
							// Example: with the service at 42000 ms, the URL is stored with
							// progress 42000 and state DOWNLOADED in one call.
							if (currentSeekPosition != -1) {
								cacheService.setProgressAndState(itemId,
										currentSeekPosition,
										CacheItem.CacheState.DOWNLOADED);
							} else {
								cacheService.setItemState(itemId,
										CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				String itemId = intent
						.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
				if (itemId != null && itemId.length() > 0) {
					if (itemId.equals(getCurrentUrl())) {
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR".equals(action)) {
				String itemId = intent
						.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
				if (itemId != null && itemId.length() > 0) {
					if (itemId.equals(getCurrentUrl())) {
						String errorMessage = intent
								.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							showStatus(context.getString(R.string.error_message,
									errorMessage));
						} else {
							showCacheStatus(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED".equals(action)) {
				String itemId = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
				if (itemId != null && itemId.length() > 0) {
					if (itemId.equals(getCurrentUrl())) {
						// The deleted text stays for 4500 ms. Then the status is rebuilt from the
						// current playback or cache state and the menu is refreshed. The runnable
						// reads the fields when it runs, so services unbound in the meantime are
						// simply skipped.
						showStatus(context.getString(R.string.status_deleted));
						// replace the deleted status after 4.5 seconds
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {

									if (audioService != null) {

										// Playback state takes priority: playing, then paused, and
										// only then the cache state of the selected URL.
										if (audioService.isPlaying()) {
											showCacheStatus(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											showCacheStatus(CacheItem.CacheState.PAUSED);
										} else {
											if (cacheService != null) {
												CacheItem.CacheState state = cacheService
														.getItemState(getCurrentUrl());
												showCacheStatus(state);
											}
										}
									} else if (cacheService != null) {
										CacheItem.CacheState state = cacheService
												.getItemState(getCurrentUrl());
										showCacheStatus(state);
									}
									// update the menu status
									updateMenuItems();
								}
							}, 4500);
						}

						Toast.makeText(
								Podcast21654_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				String itemId = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILE");
				if (itemId != null && itemId.length() > 0) {
					if (itemId.equals(getCurrentUrl())) {
						// The STATUS extra must be a CacheState constant name, because it is
						// parsed with valueOf; a missing extra is ignored.
						String stateString = intent
								.getStringExtra("com.mivorio.dev391844.app598321.extra.STATUS");
						if (stateString != null) {
							CacheItem.CacheState state = CacheItem.CacheState
									.valueOf(stateString);
							showCacheStatus(state);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Both stay null while unregistered; onStart creates and registers them only when null, and
	 * onStop nulls them again.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;

	// bind to the cache service and load the current file if available
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			// cacheBound is set before the null check, so onStop unbinds even when the reference
			// yields null.
			cacheBound = true;
			// The shared cache file is selected first, and only then is this podcast's file merged
			// into it and deleted.
			if (cacheService != null) {
				// set the shared cache file and merge in the podcast's own
				// cache file
				cacheService.setCurrentFile(CACHE_FILENAME);
				cacheService.mergeAndDeleteFile(CURRENT_FILENAME);

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.url);
						// The stored progress is restored only when the selected track is not the
						// one loaded in the player; otherwise updateSeekBar already shows the live
						// position.
						if (audioService == null
								|| !playlist.isSamePlaylist(audioService.getPlaylist())
								|| audioService.currentTrackIndex != trackIndex) {
							// the track isn't loaded in the player - show the
							// cached progress instead
							restoreCachedProgress(item.url);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * The same two listener instances serve the play and pause buttons and the buttons container,
	 * which updatePlayPauseButtons switches between them.
	 */
	private View.OnClickListener playClickListener = new PlayClickListener();
	private View.OnClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected void onToolbarSwatchReady(int bgColor, int bgSwatch) {

		// A background of 0xffffffff is skipped; the swatch is then applied through
		// applyAccentColor, which treats the same value as "use the theme accent".
		if (bgColor != 0xffffffff) {
			toolbarColor = bgColor;
			LinearLayout audioControlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (audioControlLayout != null) {
				audioControlLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyAccentColor(bgSwatch);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtain application context broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		int titleId = R.string.Podcast21654_activity_title;
        setToolbarTitle(titleId);

		// The playback controls are inflated from episode_controls into this stub. With NO_ID as
		// inflated id, the inflated root keeps the id from its own layout.
		ViewStub audioControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (audioControlStub != null) {
			audioControlStub.setLayoutResource(R.layout.episode_controls);
			audioControlStub.setInflatedId(View.NO_ID);
			if (audioControlStub.inflate() == null) {
				// can't inflate the audio controls, hide them
				audioControlStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			// Long-pressing the play button, the pause button or their container opens the menu
			// built in onCreateContextMenu.
			playButton.setOnClickListener(playClickListener);
			// register the button for a context menu
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			// register the button for a context menu
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The activity index is looked up only once, because episodeId keeps its value for the
		// instance's lifetime.
		if (episodeId == -1) {
            episodeId = AppInitializer.getActivityIndex(this, "com.mivorio.dev391844.app598321.Podcast21654");
		}

		if (savedInstanceState != null) {

			// The restored track is loaded here only if a playlist is already set; otherwise
			// onStart fetches the playlist and loads trackIndex.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {

				loadTrack(trackIndex);
			}
		}

		// The launching intent's TRACK_INDEX is used only when no track was restored; onStart
		// repeats this after fetching the playlist.
		if (playlist != null) {
			if (trackIndex == -1) {
				// get the track from the intent passed into the activity

				Intent intent = getIntent();

				if (intent != null) {

					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast21654_PlaylistManager.getLoadedPlaylist();

					loadTrack(newTrackIndex);
				}
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadAd(this, adLayout);

		// While this activity is in front, the volume keys adjust the music stream rather than the
		// ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Called with the "no accent" value, so the toolbar theme's accent is applied at creation
		// until a swatch arrives.
		applyAccentColor(0xffffffff);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		// Without a bound cache service and a playlist, the menu shows only its header.
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			// check if the selected audioItem is available in the cache
			AudioItem selectedItem = playlist.getItem(trackIndex);

			boolean isDownloadable = selectedItem != null
					&& selectedItem.isRemote()
					&& !cacheService.isAvailable(getCurrentUrl());

			// For a remote item without a cached copy, download, cancel and stream are offered;
			// for a cached or local item, the play, pause and stop commands are offered.
			if (isDownloadable) {
				// no file in cache so allow stream and download if enabled
				if (downloadEnabled && canDownload(getCurrentUrl())) {
					// not being downloaded so allow the play and download menu
					addContextMenuItem(menu,
							contextMenuDownloadAndPlayItemID,
							R.string.audio_context_menu_download_and_play);

					addContextMenuItem(menu,
							contextMenuDownloadItemID,
							R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUrl())) {

					addContextMenuItem(menu,
							contextMenuCancelDownloadItemID,
							R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheState currentState = cacheService.getItemState(getCurrentUrl());
				// Stream is offered only when the item is not already streaming, downloading,
				// downloaded, playing or paused.
				if (currentState != CacheItem.CacheState.STREAMING
						&& currentState != CacheItem.CacheState.DOWNLOADING
						&& currentState != CacheItem.CacheState.DOWNLOADED
						&& currentState != CacheItem.CacheState.PLAYING
						&& currentState != CacheItem.CacheState.PAUSED) {
					// offer the stream option if the file isn't already
					// streaming, downloading, downloaded, playing or paused
					addContextMenuItem(menu,
							contextMenuStreamItemID,
							R.string.audio_context_menu_stream);
				}
				// isPlayingCurrentTrack is checked first, so audioService is non-null before
				// isPlaying is called.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addContextMenuItem(menu,
							contextMenuPauseItemID,
							R.string.audio_context_menu_pause);
				}

				// Stop is offered for both playing and paused, but only for the selected track as
				// loaded in the service.
				if (isPlayingCurrentTrack()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addContextMenuItem(menu,
							contextMenuStopItemID,
							R.string.audio_context_menu_stop);
				}

			} else {
				// cached file is available
				if (audioService == null) {
					// With no service, isPlayingCurrentTrack is false, so the condition
					// short-circuits to true and Play is added without touching audioService.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						// not playing current file - show the play command
						addContextMenuItem(menu,
								contextMenuPlayItemID,
								R.string.audio_context_menu_play);
					}
				} else {
					// Play and Pause exclude each other: Pause appears only when this track is
					// loaded and playing.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						// not playing current file - show the play command
						addContextMenuItem(menu,
								contextMenuPlayItemID,
								R.string.audio_context_menu_play);
					} else {
						if (isPlayingCurrentTrack() && audioService.isPlaying()) {
							addContextMenuItem(menu,
									contextMenuPauseItemID,
									R.string.audio_context_menu_pause);
						}
					}
					if (isPlayingCurrentTrack()
							&& (audioService.isPlaying() || audioService.isPaused())) {
						addContextMenuItem(menu,
								contextMenuStopItemID,
								R.string.audio_context_menu_stop);

					}

				}
			}

			// only show the rewind command if the progress bar is not zero
			if (seekBar != null && seekBar.getProgress() > 0) {

				// Rewind is offered only when the seek bar shows progress above zero; it reads the
				// seekBar field directly, which is null after onStop until it is fetched again.
				addContextMenuItem(menu,
						contextMenuRewindItemID,
						R.string.audio_context_menu_rewind);
			}

			// Delete is offered whenever the selected URL has a cached copy.
			if (cacheService.isAvailable(getCurrentUrl())) {

				addContextMenuItem(menu,
						contextMenuDeleteItemID,
						R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Intent intent = null;

		switch (item.getItemId()) {
		case contextMenuPlayItemID:
			// Play uses the preferred mode; Stream forces STREAM, yet playTrack still plays a
			// cached copy first if one exists.
			playTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast21654");
			return true;
		case contextMenuStreamItemID:

			playTrack(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast21654");
			return true;

		// Cancel works only while the cache service is bound; there is no intent route, unlike
		// download and delete.
		case contextMenuCancelDownloadItemID:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUrl());
			}

			return true;

		// Download without autoplay. When the cache service is unbound, an AudioCacheService
		// DOWNLOAD intent carries the URL and AUTOPLAY set to false.
		case contextMenuDownloadItemID:

			if (cacheService != null) {
				cacheService.downloadAutoplay(getCurrentUrl(), false);

			} else {
				intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentUrl());
				intent.putExtra(
						"com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
				startService(intent);
			}

			return true;

		case contextMenuDownloadAndPlayItemID:

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// A fresh request code keeps this PendingIntent from replacing an earlier one,
					// because PendingIntents that differ only in their extras count as equal.
					int requestCode = RequestCodeGenerator
							.next();

					PendingIntent pendingIntent = com.mivorio.dev391844.app598321.Podcast21654
							.buildPlayPendingIntent(
									this, playlist, trackIndex,
									audioItem.title, requestCode);

					// download the selected file and play it when done

					if (cacheService != null) {
						// The pending intent goes along with the download; with the service
						// unbound, the same intent travels as the AUTOPLAY_INTENT extra with
						// AUTOPLAY true.
						cacheService.download(getCurrentUrl(), false, true, pendingIntent);
					} else {

						intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra(
								"com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentUrl());
						intent.putExtra(
								"com.mivorio.dev391844.app598321.extra.AUTOPLAY", true);
						intent.putExtra(
								"com.mivorio.dev391844.app598321.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast21654");
					return true;
				}
			}

			// Also consumes the selection when there is no playlist or item, so nothing is passed
			// on to the superclass.
			return true;

		// playback commands
		case contextMenuStopItemID:
			// Stop is sent only when this activity's playlist is the one loaded in the service.
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev391844.app598321.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case contextMenuDeleteItemID:
			// delete the selected file from the cache and from disk
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentUrl());

			} else {

				intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}

			return true;

		case contextMenuPauseItemID:
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;
		case contextMenuRewindItemID:
			// Seeks the service to 0, resets the stored progress of the playlist's current item,
			// and zeroes the visible bar only when the selected track is the loaded one.
			if (isPlaylistActive()) {
				audioService.seekTo(0);

				if (cacheService != null) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							// reset the stored play point
							cacheService.setProgress2(
									audioItem.url, 0);
						}
					}

				}
				if (getSeekBar() != null) {
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * No extra cleanup is done here; the bindings and receivers are already released in onStop.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Loads the ad into contentAdLayout again when the base class signals a delayed load, as
	 * onCreate does at startup.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadAd(this, adLayout);
	}

	@Override
	public void onNewIntent(Intent intent) {

		// show the selected track
		if (intent != null) {

			// Replacing the stored intent lets onStart's later getIntent read the new TRACK_INDEX.
			setIntent(intent);

			final Playlist newPlaylist = Podcast21654_PlaylistManager
					.getLoadedPlaylist();
			// A null loaded playlist keeps the current one; a missing TRACK_INDEX of -1 leaves the
			// display unchanged.
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate menu using the included menu resource
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are kept so updateMenuItems and updateGotoTrackVisibility can toggle them
		// without waiting for the menu to be rebuilt.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareOption) {
			// always show the share item in the toolbar
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// use the share icon from the app resources
				if (shareItem != null) {
					// Repeats the show-as-action setting and also swaps in the share icon from the
					// app resources.
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// remove the share menu option
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;

		switch (item.getItemId()) {
		case R.id.stop:
			// Same rule as the stop context item: the command goes out only when this playlist is
			// active in the service.
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev391844.app598321.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case R.id.rewind:
			// Rewind resets the service position, the stored progress of the playlist's current
			// item, and the visible bar only for the loaded track.
			if (isPlaylistActive()) {
				audioService.seekTo(0);

				if (cacheService != null) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							// reset the stored play point
							cacheService.setProgress2(
									audioItem.url, 0);
						}
					}

				}
				if (getSeekBar() != null) {

					// only update the seek bar with the progress if the current
					// track is playing
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
			}
			return true;

		case R.id.preferences:
			// show the app options preferences
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);

			return true;

		// Delete goes through the bound cache service when there is one; otherwise a DELETE intent
		// carrying the URL starts AudioCacheService.
		case R.id.delete:
			// delete the selected file from the cache and from disk
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentUrl());

			} else {

				intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}

			return true;

		// Jumps to the playlist's current track. -1 shows no_current_track, and a missing playlist
		// shows error_no_playlist.
		case R.id.goto_current_track: {

			int message = 0;
			if (playlist != null) {
				int newTrackIndex = playlist.getCurrentIndex();
				if (newTrackIndex != -1) {
					loadTrack(newTrackIndex);
				} else {
					// no current track set
					message = R.string.no_current_track;
				}
			} else {
				// no current playlist from an activity
				message = R.string.error_no_playlist;
			}
			if (message != 0) {
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
			return true;
		}

		case R.id.download:

			if (cacheService != null) {
				cacheService.downloadAutoplay(getCurrentUrl(), false);

			} else {
				intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentUrl());
				intent.putExtra(
						"com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
				startService(intent);
			}

			return true;

		// Cancel only acts when the cache service is bound; otherwise the selection is still
		// consumed.
		case R.id.cancel_download:

			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUrl());

			}

			return true;

		// Builds "title (artist, album, date) url" from whichever parts exist, e.g. "Title
		// (Artist, date) url" when there is no album, or "Title url" when none exist. Without a
		// playlist, the window title is shared instead.
		case R.id.share: {
			String shareString = "";

			// share the activity title unless a playlist is loaded
			String appTitle = getTitle().toString();

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String s1 = audioItem.title;
					String s2 = audioItem.artist;
					String s3 = audioItem.album;

					String date = audioItem.date;
					boolean hasArtist = s2 != null
							&& s2.length() > 0;
					boolean hasAlbum = s3 != null
							&& s3.length() > 0;
					boolean hasDate = date != null
							&& date.length() > 0;

					if (hasArtist || hasAlbum || hasDate) {
						String details = s1 + " (";
						if (hasArtist) {
							details += s2;
							if (hasAlbum) {
								details += ", " + s3;
							}
						} else if (hasAlbum) {
							details += s3;
						}
						// add the date if it can be parsed
						if (hasDate) {
							Date newDate = DateParser.parse(date);
							if (newDate != null) {
								// The separator comes before the date only when an artist or album
								// was already added.
								if (hasArtist || hasAlbum) {
									details += ", ";
								}
								details += DateUtils.formatDateTime(this,
										newDate.getTime(), DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						s1 = details + ")";
					}
					shareString = s1 + " " + audioItem.url;
				}
				// With a playlist but no item at trackIndex, shareString is still empty, so the
				// shared text has no title.
				appTitle = shareString;
			}

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			// The text goes out as a plain-text ACTION_SEND, wrapped in the listening_to string.
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, appTitle));
			startActivity(sendIntent);
			// break falls through to the final return true, which consumes the item.
			break;
		}
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// only update go to if the menu has been initialised
		if (gotoTrackItem != null) {
			// Goto is visible only when the service holds this playlist, the playlist has a
			// current index, and that index differs from the selected track.
			if (playlist != null && audioService != null) {
				// check to see if the loaded playlist is active
				boolean show = playlist.isSamePlaylist(audioService.getPlaylist());

				// hide or show the option if the current track is not the
				// selected track in the player
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(show && currentTrack != -1
						&& currentTrack != trackIndex);
			} else {
				// no current playlist so hide the menu option
				gotoTrackItem.setVisible(false);
			}
		}

		// Download, cancel and delete need downloads enabled, a bound cache service and a
		// playlist; otherwise all three are hidden.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String url = getCurrentUrl();
			// enable the option if the item is downloadable and not
			// already downloaded
			AudioItem selectedItem = playlist.getItem(trackIndex);
			boolean isDownloadable = selectedItem != null
					&& selectedItem.isRemote()
					&& !cacheService.isAvailable(url);
			if (downloadItem != null) {
				// only enable download if the selected item is not already
				// downloaded or in the process of being downloaded
				downloadItem.setVisible(isDownloadable && canDownload(url));
			}
			// Unlike updateMenuItems, this also shows cancel for queued items, not only for ones
			// actively downloading.
			if (cancelDownloadItem != null) {
				// can cancel only if the file is queued or being downloaded
				cancelDownloadItem.setVisible(isDownloadable
						&& isQueuedOrDownloading(url));
			}
			if (deleteItem != null) {
				// can delete only if the file is in the cache
				deleteItem.setVisible(selectedItem != null && selectedItem.isRemote()
						&& cacheService.isAvailable(getCurrentUrl()));
			}
		} else {

			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}

		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The superclass saves the view hierarchy first; "Track" is then added and read back in
		// onCreate.
		super.onSaveInstanceState(savedInstanceState);

		// save the selected track
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		// A fresh instance picks up the statically loaded playlist before any track is loaded.
		if (playlist == null) {
			// try and assign the static list
			playlist = Podcast21654_PlaylistManager
					.getLoadedPlaylist();
		}
		if (playlist != null) {
			// A restored or already chosen track wins over the intent; the intent's TRACK_INDEX is
			// used only when none is set and when it is not -1.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				// get the track from the intent passed into the activity
				Intent intent = getIntent();

				if (intent != null) {

					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						loadTrack(newTrackIndex);
					}
				}
			}
		}

		// get the default playback mode - stream or download and play
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started, so it runs only through this binding
		// until playTrack calls startService. Player type 2 goes with the START action.
		if (!audioConnected && !audioBindPending) {
			audioBindPending = true;

			Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, with BIND_IMPORTANT. When it is already
		// bound, only the shared file and the merge are applied again.
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;

			Intent intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);

			startService(intent);
			bindService(intent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

		} else if (cacheBound && cacheService != null) {
			// set the shared cache file and merge in the podcast's own cache
			// file
			cacheService.setCurrentFile(CACHE_FILENAME);
			cacheService.mergeAndDeleteFile(CURRENT_FILENAME);
		}

		// start the notifications from the audio service
		if (audioReceiver == null) {
			// The filter covers every action AudioServiceReceiver handles; creation and
			// registration happen only when no receiver exists yet, so a restart does not register
			// twice.
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED");

			intentFilter.addAction("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED");

			// when the current track has changed in a playlist
			intentFilter.addAction("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED");

			// when an error occurs during playback
			intentFilter.addAction("com.mivorio.dev391844.app598321.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver,
						intentFilter);
			}
		}

		// start receiving file downloader broadcasts
		if (downloadReceiver == null) {
			// DOWNLOADED is included in the filter, but FileDownloaderReceiver only handles
			// PROGRESS, CANCELLED and ERROR.
			IntentFilter fileIntentFilter = new IntentFilter(
					"com.mivorio.dev391844.app598321.FileDownloader.broadcast.DOWNLOADED");
			fileIntentFilter
					.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.PROGRESS");
			fileIntentFilter
					.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.CANCELLED");
			fileIntentFilter
					.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.ERROR");
			fileIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				localBroadcastManager.registerReceiver(downloadReceiver,
						fileIntentFilter);
			}

		}

		// start receiving cache service broadcasts
		if (cacheReceiver == null) {
			// Cache broadcasts for DOWNLOADED, STATUS_CHANGE, ALREADY_IN_CACHE, DELETED, CANCELLED,
			// ERROR, LOADED and DOWNLOADING reach AudioCacheServiceReceiver while the activity is
			// started.
			IntentFilter cacheIntentFilter = new IntentFilter(
					"com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter
					.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter
					.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter
					.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED");
			cacheIntentFilter
					.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADING");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver,
						cacheIntentFilter);
			}
		}

		// sync the seek bar and buttons with the audio service
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// unbind the audio and cache services

		AudioCacheService.saveCacheIfChanged(this, cacheService);
		stopBlink();

		// The cache was saved just above, while cacheService still pointed at the bound service.
		// Each unbind also clears its pending flag so that onStart binds again next time.
		if (audioConnected || audioBindPending) {
			unbindService(audioConnection);
			audioConnected = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		// Unregistering and nulling each receiver lets onStart create and register a fresh one,
		// and stops broadcasts from updating views while the activity is stopped.
		if (audioReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing these makes showStatus, getSeekBar and updateSeekBar look the views up again
		// after the next start.
		statusText = null;
		seekBar = null;
	}
}
