/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, a player service and a cache service. onStart picks the playlist and
 * the track (a kept index first, else the intent's TRACK_INDEX), binds both services and registers
 * three app-local broadcast receivers. onStop saves the cache, unbinds and unregisters everything,
 * so service references are only usable between those two calls. Commands go out as direct calls
 * on a bound service or, when it is not bound, as startService intents with action strings.
 * Results come back as broadcasts that update the status line, seek bar, play/pause buttons,
 * download bar and menu visibility. trackIndex is the episode on screen and may differ from the
 * player's track, so most checks compare playlist identity and the service's currentTrackIndex.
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

import com.mivorio.dev391844.app598321.AudioService.PlayerState;
import com.mivorio.dev391844.app598321.CacheItem.CacheState;

import java.util.Date;

public class Podcast21653_Episode extends MivorioActivity {

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
	 * passing the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Read by onCreateContextMenu and onPrepareOptionsMenu to decide whether download entries are
	 * offered at all.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Phase of the elapsed-time blink: the blinker shows the time text when this is true, hides it
	 * when false, and flips it on every run.
	 */
	private boolean timeBlinkOn;

	/**
	 * Looked up once in onCreate while still -1, then used to name this screen in the Show Track
	 * analytics event.
	 */
	int themeId = -1;
	/**
	 * Last swatch color that was not -1; painted onto the controls bar and the episode header.
	 */
	private int toolbarColor;
	/**
	 * Index into playlist of the episode on screen; stays -1 until loadTrack accepts an index, and
	 * is saved across recreation under the key "Track".
	 */
	private int trackIndex = -1;
	
	/**
	 * May be swapped for the player service's own instance in onServiceConnected when both
	 * describe the same playlist, so both sides share one current index.
	 */
	private Playlist playlist;
	private LocalBroadcastManager broadcastManager;
	private boolean showShareItem = true;
	/**
	 * Options items are kept so their visibility can change outside onPrepareOptionsMenu; they
	 * stay null until onCreateOptionsMenu runs, hence the null checks wherever they are used.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	/**
	 * serviceConnected turns true only after the binder delivered a player; the two request flags
	 * are set as soon as bindService is called, so onStop unbinds even before a connection arrives
	 * and onStart never binds twice.
	 */
	private boolean serviceConnected;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private boolean playerBindRequested;
	/**
	 * Both are null before their connection arrives, after a disconnect and after onStop; every
	 * use checks for null first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Overwritten from preferences in each onStart; used by the Play button and by context item
	 * 15.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Created and registered in onStart, unregistered and nulled in onStop; null means the
	 * receiver is not registered.
	 */
	private FileDownloaderReceiver downloadReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Cached lookup; onStop nulls it and setupSeekBar looks it up again.
	 */
	private SeekBar seekBar;
	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Starting ARGB tint for the play and pause icons and the control texts until
	 * applyToolbarColor replaces it.
	 */
	private int toolbarIconColor = 0xdfffffff;

	/**
	 * Looks the view up only while the cached reference is null, so callers test the returned
	 * value rather than the field.
	 */
	private SeekBar getSeekBar() {
		
		if (seekBar == null) 
			//we haven't queried for the component yet
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		return seekBar;

	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int iconColor) {

		// -1 means no swatch color; the icon color below is applied either way.
		if (color != -1) {
			
			toolbarColor = color;
			
			//paints the controls bar and the episode header with the toolbar color
			for (int j = 0; j < 2; j++) {
				// The first pass takes the controls bar and the second the episode header; a view
				// missing from the layout is skipped.
				LinearLayout tmpLayout = (LinearLayout)findViewById(j == 0 ? R.id.music_controls : R.id.episode_header);
				if (tmpLayout != null) {
					tmpLayout.setBackgroundColor(toolbarColor);
				}
			}
			
		}
		
		// An iconColor of -1 makes applyToolbarColor fall back to the toolbar theme.
		applyToolbarColor(iconColor);

	}

	/**
	 * Builds the long-press menu of the playback controls from the episode's cache state and
	 * whether the player is on it. Ids 11 to 19 are the ones onContextItemSelected handles, and
	 * addMenuItemIfMissing keeps an id from being added twice.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// With no cache service or no playlist only the header title is shown.
		if (this.cacheService == null || this.playlist == null)
			return;

		AudioItem item = null;

		boolean isEnclosure = false;
		item = this.playlist.getItem(this.trackIndex);
		if (item != null) 
			isEnclosure = item.isRemote();

		// An item that is not remote counts as in cache, so local files and assets take the second
		// branch, which offers Play instead of download or stream entries.
		boolean isInCache = !isEnclosure || this.cacheService.isAvailable(getCurrentFileName());
		if (!isInCache) {
			if (downloadsEnabled) {
				if (canStartDownload(getCurrentFileName())) {
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
			}
			if (isQueuedOrDownloading(getCurrentFileName())) {
				addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			boolean canStream = false;
			String fileName = getCurrentFileName();
			if (this.cacheService != null) {
				CacheItem.CacheState state = this.cacheService.getItemState(fileName);
				// Stream is offered only when the cache reports none of streaming, downloading,
				// downloaded, playing or paused; for example QUEUED or NONE allow it.
				canStream = state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED;
			}
			if (canStream) {
				addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
			}
			// isPlayingCurrentTrack is false while the player is unbound, so audioService is
			// dereferenced only after that check passes.
			if (isPlayingCurrentTrack() && this.audioService.isPlaying()) {
				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			}
		} else {
			// without a bound player service only Play is offered
			if (!isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
				// Id 15 plays in the preferred mode; Pause and Stop appear only while the player
				// is on this episode.
				addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
			}
			
			if (isPlayingCurrentTrack() && this.audioService.isPlaying()) {
				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
			}
			
			if (isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			}
		}

		// Reads the field rather than getSeekBar, so Rewind stays hidden until the seek bar has
		// been looked up and shows progress above zero.
		if (this.seekBar != null && this.seekBar.getProgress() > 0) {
			addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
		}

		// cacheService is non-null here because of the early return above.
		if (this.cacheService.isAvailable(getCurrentFileName())) {
			addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
		}

	}

	/**
	 * Carries out the context items 11 to 19 and passes any other id to the superclass. Each
	 * handled branch returns true even when it does nothing because the playlist or a service is
	 * missing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		Intent intent;

		switch (item.getItemId()) {

		case 11: {

			if (this.playlist == null)
				return true;

			AudioItem ai = this.playlist.getItem(this.trackIndex);
			if (ai == null)
				return true;

			// A fresh request code keeps this PendingIntent from being matched with one made
			// earlier for another track, since Android reuses a PendingIntent whose request code
			// and intent are equal.
			int requestCode = RequestCodeGenerator.next();
			PendingIntent pi = Podcast21653.createPlayPendingIntent(this, this.playlist, this.trackIndex, ai.title, requestCode);

			// A bound cache service is called directly; otherwise the same download with autoplay
			// goes out as a started-service intent carrying the URL and the PendingIntent to fire
			// afterwards.
			if (this.cacheService != null) {
				this.cacheService.download(getCurrentFileName(), false, true, pi);
			} else {
				intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentFileName());
				intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", true);
				intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY_INTENT", pi);
				startService(intent);
			}

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast21653");

			return true;
		}
		case 12: {
			// Download without autoplay, with the same bound and unbound split as item 11.
			if (this.cacheService != null) {
				this.cacheService.downloadAutoplay(getCurrentFileName(), false);
			} else {
				intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentFileName());
				intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}
		case 13: {
			// Cancelling needs the bound service; with none, nothing is sent.
			if (this.cacheService != null) {
				this.cacheService.cancelDownload(getCurrentFileName());
			}
			return true;

		}

		case 14:
		case 15:
			// Item 15 plays in the preferred mode while item 14 forces streaming.
			playWithMode(item.getItemId() == 15 ? this.playerMode : PlayerType.STREAM);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast21653");

			return true;
		case 16: {
			// pausePlayback repeats this check and acts only when the player is on this episode.
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;
		}
		case 17: {
			// Stop is sent whenever the player uses this playlist, whatever track it is on.
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev391844.app598321.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		}
		case 18: {
			// Rewinds the player's own track, which may not be the one on screen: progress 0 is
			// saved for the playlist's current item, and the seek bar resets only when the player
			// is on this episode.
			if (isPlaylistActive()) {
				this.audioService.seekTo(0);
				if (this.cacheService != null) {
					if (this.playlist != null) {
						AudioItem current = this.playlist.getCurrentItem();
						if (current != null) 
							this.cacheService.setProgress2(current.url, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		}
		case 19: {
			// Works bound or unbound; unbound, a DELETE intent starts the cache service with the
			// URL.
			if (this.cacheService != null) {
				this.cacheService.deleteCachedFile(getCurrentFileName());
			} else {
				intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DELETE", null, getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentFileName());
				startService(intent);
			}
			return true;
		}

		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Handles the toolbar menu; the download, cancel, delete, stop and rewind branches mirror
	 * context items 12, 13, 19, 17 and 18.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.download: {
			if (this.cacheService != null) {
				this.cacheService.downloadAutoplay(getCurrentFileName(), false);
			} else {
				Intent intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentFileName());
				intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		}
		case R.id.cancel_download: {
			if (this.cacheService != null) {
				this.cacheService.cancelDownload(getCurrentFileName());
			}
			return true;

		}
		case R.id.delete: {
			if (this.cacheService != null) {
				this.cacheService.deleteCachedFile(getCurrentFileName());
			} else {
				Intent intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DELETE", null, getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentFileName());
				startService(intent);
			}
			return true;

		}
		case R.id.stop: {
			if (isPlaylistActive()) {
				Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		}
		case R.id.goto_current_track: {
			// Ends as one of the two error strings whenever no track can be loaded.
			int resMsg = -1;
			if (this.playlist != null) {
				int index = this.playlist.getCurrentIndex();
				if (index != -1) {
					// Shows the player's current track on this screen; the Toast below is skipped.
					this.loadTrack(index);
					return true;
				} else {
					resMsg = R.string.no_current_track;
				}
			} else {
				resMsg = R.string.error_no_playlist;
			}
			Toast.makeText(this, resMsg, Toast.LENGTH_LONG).show();
			return true;

		}
		case R.id.rewind: {
			if (isPlaylistActive()) {
				this.audioService.seekTo(0);
				if (this.cacheService != null) {
					if (this.playlist != null) {
						AudioItem current = this.playlist.getCurrentItem();
						if (current != null) 
							this.cacheService.setProgress2(current.url, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		}
		case R.id.preferences: {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

		}
		case R.id.share: {

			Intent shareIntent = null;
			// Without a playlist the shared text falls back to the activity title.
			String shareLink = getTitle().toString();

			if (this.playlist != null) {

				// With a playlist but no item at trackIndex the shared text starts empty.
				shareLink = "";
				AudioItem audioItem = this.playlist.getItem(this.trackIndex);
				if (audioItem != null) {
					String title = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;

					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;

					// Builds "title (artist, album, date) url", leaving out parts that are
					// missing; for example title "Episode 5", artist "Host", no album and a
					// parsable date give "Episode 5 (Host, <short date>) <url>". A date DateParser
					// cannot parse is left out.
					shareLink = title;
					if (hasArtist || hasAlbum || hasDate) {
						shareLink += " (";
						if (hasArtist) {
							shareLink += artist;
							if (hasAlbum) {
								shareLink += ", " + album;
							}
							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									shareLink += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasAlbum) {
							shareLink += album;
							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									shareLink += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasDate) {
							Date d = DateParser.parse(date);
							if (d != null) {
								shareLink += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						shareLink += ")";
					}

					shareLink += " ";
					shareLink += audioItem.url;

				}
			}

			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// The text is wrapped in the listening_to string and offered to any app that accepts
			// text/plain.
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareLink));
			startActivity(shareIntent);
			return true;

		}

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Inflates the menu, keeps the four items whose visibility changes later, and either pins
	 * Share to the toolbar with its icon or removes it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater mi = getMenuInflater();

		mi.inflate(R.menu.podcast_episode_options_menu, menu);

		this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		if (showShareItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(mi, menu, true);
	}

	/**
	 * Recomputes visibility each time the menu is prepared. Goto track shows when the player uses
	 * this playlist, has a current index and that index is not the one on screen; for example
	 * player on 3 and screen on 5 shows it, both on 5 hides it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (this.gotoTrackItem != null) {
			if (this.playlist != null && this.audioService != null) {
				boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int index = this.playlist.getCurrentIndex();
				this.gotoTrackItem.setVisible(isSamePlaylist && index != -1 && index != this.trackIndex);
			} else {
				this.gotoTrackItem.setVisible(false);
			}
		}

		// Download entries need downloads enabled, a bound cache service and a playlist; otherwise
		// all three items are hidden.
		if (downloadsEnabled && this.cacheService != null && this.playlist != null) {
			String fileName = getCurrentFileName();

			boolean canDownload = false;
			AudioItem item = this.playlist.getItem(this.trackIndex);
			// Only remote items not yet in the cache can be downloaded; for other items
			// canDownload stays false, which hides both download and cancel.
			if (item != null && item.isRemote())
				canDownload = !this.cacheService.isAvailable(fileName);
	
			if (this.downloadItem != null) {
				boolean canStartDownload = canDownload && canStartDownload(fileName);
				this.downloadItem.setVisible(canStartDownload);
			}
			if (this.cancelDownloadItem != null) {
				// Cancel shows for a queued as well as a running download.
				boolean isDownloading = canDownload && isQueuedOrDownloading(fileName);
				this.cancelDownloadItem.setVisible(isDownloading);
			}
			if (this.deleteItem != null) {
				boolean canDelete = item != null && item.isRemote() && this.cacheService.isAvailable(getCurrentFileName());
				this.deleteItem.setVisible(canDelete);
			}
		} else {
			if (this.downloadItem != null) 
				this.downloadItem.setVisible(false);
			if (this.cancelDownloadItem != null) 
				this.cancelDownloadItem.setVisible(false);
			if (this.deleteItem != null) 
				this.deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Adds the item only when its id is absent, so rebuilding the menu never duplicates an entry.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int title) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(0, id, 0, title);
		}
	}

	/**
	 * Prepares the layout, the controls and their listeners; playlist and services are normally
	 * attached later in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast21653_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from episode_controls instead
			// of taking the stub's.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) 
				stub.setVisibility(View.GONE);
		}

		if (this.playButton == null)
			this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this.playListener);
			// Registering for a context menu makes a long press on play, pause or the buttons area
			// open the menu built in onCreateContextMenu.
			registerForContextMenu(this.playButton);
		}

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseListener);
			registerForContextMenu(this.pauseButton);
		}

		if (this.buttonsView == null)
			this.buttonsView = (View)findViewById(R.id.buttons);
		if (this.buttonsView != null) 
			registerForContextMenu(this.buttonsView);



		if (this.themeId == -1) {
			// Index of this screen's entry, looked up by its class name string.
			this.themeId = AppInitializer.getActivityIndex(this, "com.mivorio.dev391844.app598321.Podcast21653");
		}

		if (savedInstanceState != null) {
			// Restores the shown track index; loadTrack runs here only if a playlist is already
			// attached.
			this.trackIndex = savedInstanceState.getInt("Track");
			if (this.playlist != null) {
				if (this.trackIndex != -1) {
					loadTrack(this.trackIndex);
				}
			}
		}
		
		if (this.playlist != null) 
			if (this.trackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					this.playlist = Podcast21653_PlaylistManager.getCurrentPlaylist();
					loadTrack(trackIndex);
				}							
			}

		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);

		// The same container is loaded again in onDelayedAdLoad.
		AdManager.loadAd(this, adView);

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 takes the icon color from the toolbar theme until a swatch arrives.
		applyToolbarColor(-1);

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
			
	/**
	 * Acts only when the player uses this playlist and is on this track: marks the file PAUSED in
	 * the cache first, then sends the PAUSE action to the player service.
	 */
	private void pausePlayback() {
		if (this.audioService != null && this.playlist != null)
			if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
				if (this.cacheService != null) {
					this.cacheService.setItemState(getCurrentFileName(), CacheState.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
				
			}
	}

	
	
	/**
	 * One instance of each listener is kept; updatePlayButtons swaps them on the buttons area.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}	
	
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			// Plays in the mode read from preferences in onStart.
			playWithMode(playerMode);
			
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast21653");
		}
	}
	
	/**
	 * Returns the cache's state for the file, or dflt when the service is unbound or reports NONE;
	 * for example DOWNLOADED is shown as DOWNLOADED while playing, and NONE with dflt PLAYING
	 * shows PLAYING.
	 */
	private CacheItem.CacheState getCacheStateOr(String fileName, CacheItem.CacheState dflt) {
		
		CacheItem.CacheState audioCacheState = null;
		
		if (this.cacheService != null) {
			audioCacheState = this.cacheService.getItemState(fileName);
		} else {
			audioCacheState = CacheState.NONE;
		}
		
		if (audioCacheState != CacheState.NONE) 
			return audioCacheState;
		else
			return dflt;
		
	}

	/**
	 * True when the player uses the same playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}
	
	/**
	 * Compares with the playlist's own current index, not with the service's currentTrackIndex.
	 */
	private boolean isCurrentTrack() {
		return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;		
	}	
	
	/**
	 * The item URL doubles as the cache key and as the file name in broadcasts; the empty string
	 * is returned when there is no playlist or item.
	 */
	private String getCurrentFileName() {
		if (this.playlist != null) {
			AudioItem item = this.playlist.getItem(this.trackIndex);
			if (item != null) 
				return item.url;
		}
		return "";
	}
	
	/**
	 * NONE while the cache service is unbound.
	 */
	private CacheState getCacheState(String fileName) {
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		
		if (this.cacheService != null) {
			state = this.cacheService.getItemState(fileName);
		
		}
		
		return state;
	}

	/**
	 * Null and empty names never match, so broadcasts without a file are ignored.
	 */
	private boolean isCurrentFile(String fileName) {
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName());
	}

	private boolean isQueuedOrDownloading(String fileName) {
		if (this.cacheService == null)
			return false;
		CacheState streamerState = this.cacheService.getItemState(fileName);
		return streamerState == CacheState.QUEUED || streamerState == CacheState.DOWNLOADING;
	}

	private boolean isDownloading(String fileName) {
		if (this.cacheService == null)
			return false;
		CacheState streamerState = this.cacheService.getItemState(fileName);
		return streamerState == CacheState.DOWNLOADING;
	}

	/**
	 * A download may start unless the file is queued, downloading, downloaded or playing; false
	 * without the cache service.
	 */
	private boolean canStartDownload(String fileName) {
		if (this.cacheService == null)
			return false;
		CacheState streamerState = this.cacheService.getItemState(fileName);
		return streamerState != CacheState.QUEUED && streamerState != CacheState.DOWNLOADING
				&& streamerState != CacheState.DOWNLOADED && streamerState != CacheState.PLAYING;
	}

	/**
	 * True only when the player uses this playlist and is on the episode on screen.
	 */
	private boolean isPlayingCurrentTrack() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
	}

	/**
	 * Attaches playlist and track, binds both services, registers the receivers and refreshes the
	 * seek bar; everything set up here is undone in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		
		// Takes the manager's playlist only when none is held, since onNewIntent or the service
		// connection may already have set one.
		if (this.playlist == null) 
			this.playlist = Podcast21653_PlaylistManager.getCurrentPlaylist();

		if (this.playlist != null) {
			int trackIndex = -1;
			// A kept track index from saved state or an earlier start wins over the intent extra.
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						loadTrack(trackIndex);
				}
			}
		}

		this.playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with the START action and player type 2; the request flag keeps a second onStart
		// from binding again before the connection arrives.
		if (!this.serviceConnected && !this.playerBindRequested) {
			this.playerBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheBound) {
			if (!this.cacheBindRequested) {
				this.cacheBindRequested = true;
				Intent intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.START", null, getApplicationContext(),
						AudioCacheService.class);
				// The cache service is started as well as bound, so it keeps running after onStop
				// unbinds.
				startService(intent);
				int bindFlags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
				bindService(intent, this.cacheConnection, bindFlags);
			}
		} else if (this.cacheService != null) {
			// Already bound: repeats the file setup that onServiceConnected does on a fresh bind.
			this.cacheService.setCurrentFile("audio_cache.dat");
			this.cacheService.mergeAndDeleteFile("Podcast21653_cache.dat");
		}

		// Each receiver is registered with the app-local broadcast manager only while its field is
		// null, so repeated starts never register twice.
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev391844.app598321.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null)
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
		}

		if (this.downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloadReceiver = new FileDownloaderReceiver();
			if (this.downloadReceiver != null)
				this.broadcastManager.registerReceiver(this.downloadReceiver, filter);
		}

		if (this.cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = new AudioCacheServiceReceiver();
			if (this.cacheReceiver != null)
				this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
		}

		// While the player is unbound this only looks up the seek bar.
		setupSeekBar();

	}
		
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}	

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
		
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Replaces the stored intent so later onStart calls read the new extra; the manager's
			// playlist is taken only when it has one.
			setIntent(intent);
			Playlist newPlaylist = Podcast21653_PlaylistManager.getCurrentPlaylist();
			
			if (newPlaylist != null)
				this.playlist = newPlaylist;
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				loadTrack(trackIndex);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate.
		outState.putInt("Track", this.trackIndex);
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// Has to run before the cache service reference is cleared below.
		AudioCacheService.saveCacheIfChanged(this, this.cacheService);

		// Ends any blink with the elapsed time left visible.
		if (this.blinker != null)
			this.blinker.stop();
		if (this.timeCurrentText != null)
			this.timeCurrentText.setVisibility(View.VISIBLE);

		// Unbinds also when only a request is pending, so no binding outlives this stop.
		if (this.serviceConnected || this.playerBindRequested) {
			unbindService(this.audioConnection);
			this.serviceConnected = false;
			this.playerBindRequested = false;
			this.audioService = null;
		}
		if (this.cacheBound || this.cacheBindRequested) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheBindRequested = false;
			this.cacheService = null;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.downloadReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.downloadReceiver);
			this.downloadReceiver = null;
		}
		if (this.cacheReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		// Forces fresh view lookups after a restart.
		this.statusText = null;
		this.seekBar = null;

	}

	
	private ProgressBar getDownloadProgress() {
		if (this.downloadProgress == null) 
			this.downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		return this.downloadProgress;
	}

	
	/**
	 * Shows the episode at trackIndex and refreshes status, saved progress, seek bar, menu items
	 * and player state for it. An index the playlist has no item for is ignored and the current
	 * trackIndex is kept.
	 */
	private void loadTrack(int trackIndex) {
		if (this.playlist == null)
			return;
		
		AudioItem item = this.playlist.getItem(trackIndex);
		if (item == null)
			return;

		this.trackIndex = trackIndex;

		String title = item.title;
		String body = item.description;

		String date = "";
		if (item.date != null && item.date.length() > 0) {
			Date d = DateParser.parse(item.date);
			Date now = new Date();
			if (d != null) {
				// Relative to now with minute resolution and abbreviated units; a date that cannot
				// be parsed is shown as given.
				date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = item.date;
			}
		}	

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(title);

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (this.trackIndex == -1 || this.playlist == null) {
			if (trackText != null)
				trackText.setVisibility(View.GONE);
		} else {
			// One-based position; for example index 0 in a 12-item playlist passes 1 and 12.
			String trackText_txt = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
			if (trackText != null) {
				trackText.setText(trackText_txt);
				trackText.setVisibility(View.VISIBLE);
			}
		}			

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) 
				dateText.setVisibility(View.GONE);
		}

		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null)
			descriptionText.setText(body == null ? getString(R.string.no_description) : body);

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistDivider = (View)findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);

		String artist = "";
		if (artist != null && artist.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);

			if (artistDivider != null) 
				artistDivider.setVisibility(View.VISIBLE);
			
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);

			if (artistDivider != null) 
				artistDivider.setVisibility(View.GONE);
			
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		updateStatus(item.url);

		CacheState cacheState = getCacheState(item.url);
		// Hides the download bar unless this file is downloading; progress broadcasts show it
		// again.
		if (cacheState != CacheState.DOWNLOADING)
			hideDownloadProgress();

		// gets the saved progress for the item
		restoreProgress(item.url);

		// initialize seekbar
		if (item.duration > 0) {
			// The item's duration is in seconds and the seek bar counts milliseconds; for example
			// 1800 gives a maximum of 1,800,000.
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) 
				this.seekBar.setMax(item.duration * 1000);
		}

		updateGotoItem();
		updateMenuItems();

		// Player state applied here overrides the status and buttons set from the cache above.
		syncWithService();

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppInitializer.getActivityName(this, this.themeId) + ")", "Show Track", title);

	}


	private void hideDownloadProgress() {
		getDownloadProgress();
		if (this.downloadProgress != null)
			this.downloadProgress.setVisibility(View.GONE);
	}

	private void restoreProgress(String fileName) {
		if (this.cacheService != null) {
			int progress = this.cacheService.getProgress(fileName);
			if (progress > 0) {
				if (getSeekBar() != null) {
					this.seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	/**
	 * Changes Goto track only when its visibility must flip, then rebuilds the menu; it shows when
	 * the player uses this playlist and its current index differs from the screen's.
	 */
	private void updateGotoItem() {
		if (this.gotoTrackItem != null) {
			boolean shouldBeVisible = this.audioService != null && this.trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (this.gotoTrackItem.isVisible() != shouldBeVisible) {
				this.gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String time) {
		
		if (this.timeTotalText == null)
			this.timeTotalText = (TextView)findViewById(R.id.time_total);
		if (this.timeTotalText != null) {
			this.timeTotalText.setText(time);
		}
	}	
	
	/**
	 * Applies the download, cancel and delete rules of onPrepareOptionsMenu without checking
	 * downloadsEnabled, and shows cancel only while DOWNLOADING; the menu is rebuilt once and only
	 * if some item changed.
	 */
	private void updateMenuItems() {
		boolean invalidateMenu = false;
		
		if (this.cacheService != null && this.playlist != null) {
			String file = getCurrentFileName();
				
			boolean canDownload = false;
			AudioItem item = this.playlist.getItem(this.trackIndex);
			if (item != null && item.isRemote())
				canDownload = !this.cacheService.isAvailable(file);
	
			if (this.downloadItem != null) {
				boolean isVisible = this.downloadItem.isVisible();
				boolean shouldBeVisible = canDownload && canStartDownload(file);
				if (isVisible != shouldBeVisible) {
					this.downloadItem.setVisible(shouldBeVisible);
					invalidateMenu = true;
				}
			}
			if (this.cancelDownloadItem != null) {
				boolean isVisible = this.cancelDownloadItem.isVisible();
				boolean shouldBeVisible = canDownload && isDownloading(file);
				if (isVisible != shouldBeVisible) {
					this.cancelDownloadItem.setVisible(shouldBeVisible);
					invalidateMenu = true;
				}
			}
			if (this.deleteItem != null) {
				boolean isVisible = this.deleteItem.isVisible();
				boolean shouldBeVisible = item != null && item.isRemote() && this.cacheService.isAvailable(getCurrentFileName());
				if (isVisible != shouldBeVisible) {
					this.deleteItem.setVisible(shouldBeVisible);
					invalidateMenu = true;
				}
			}
		} else {
			if (this.downloadItem != null && this.downloadItem.isVisible()) {
				this.downloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
				this.cancelDownloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (this.deleteItem != null && this.deleteItem.isVisible()) {
				this.deleteItem.setVisible(false);
				invalidateMenu = true;
			}
		}
		
		if (invalidateMenu)
			supportInvalidateOptionsMenu();
		
	}

	
	private void setCurrentTime(String time) {
		if (this.timeCurrentText == null)
			this.timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (this.timeCurrentText != null)
			this.timeCurrentText.setText(time);
		
	}


	/**
	 * Mirrors the player's state on the buttons, blink and status line; nothing happens while the
	 * player is unbound.
	 */
	private void syncWithService() {
		
		if (this.audioService != null) {
			
			updatePlayButtons(this.audioService.isPlaying());
			
			PlayerState state = this.audioService.getState();
			if (state == PlayerState.Playing) {
				setupSeekBar();
				stopBlink();
				
				String fileName = getCurrentFileName();
				// A cache state such as DOWNLOADED or STREAMING takes precedence over the generic
				// PLAYING label.
				setStatusState(getCacheStateOr(fileName, CacheItem.CacheState.PLAYING));

			} else if (state == PlayerState.Paused) {
				startBlink();
				setStatusState(CacheItem.CacheState.PAUSED);

			} else if (state == PlayerState.Stopped) {
				resetProgress();
				stopBlink();
				
				String fileName = getCurrentFileName();
				setStatusState(getCacheStateOr(fileName, CacheItem.CacheState.STOPPED));
				
			} else if (state == PlayerState.Preparing) {
				stopBlink();
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(this.trackIndex);
					// Buffering appears only for remote items that are not in the cache.
					if (item != null && item.isRemote())
						if (this.cacheService == null || !this.cacheService.isAvailable(item.url)) {
							String status = getString(R.string.buffering);
							setStatusMessage(status);
						}
				}
			}

			
		}
		
	}

	private void setStatusMessage(String status) {
		if (this.statusText == null)
			this.statusText = (TextView)findViewById(R.id.status_text);
		if (this.statusText != null) 
			this.statusText.setText(status);
	}

	
	private void resetProgress() {
		
		if (this.seekBar == null)
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null)
			this.seekBar.setProgress(0);
		// Zeroes the seek bar and the elapsed time.
		setCurrentTime("0:00");
		
	}

	/**
	 * Starts the episode on screen by route: local files and assets play directly, a cached remote
	 * item plays from cache, an uncached one streams in STREAM mode or is downloaded with autoplay
	 * in any other mode. Live streams start nothing here. The seek position is saved in the cache
	 * before each start so playback and later visits resume there.
	 */
	private void playWithMode(PlayerType playMode) {

		if (this.playlist != null) {
			// An index outside the playlist does nothing.
			if (!this.playlist.isValidIndex(this.trackIndex))
				return;


			// Hands this playlist to the player before the PLAY intent, so the intent's track
			// index refers to it.
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 2;
				this.audioService.setAutoPlay(true);
			}

			Intent intent = null;

			int trackIndex = this.trackIndex;
			AudioItem item = this.playlist.getItem(trackIndex);
			if (item != null) {

				if (item.isLocalFile() || item.isAsset()) {

					intent = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null, getApplicationContext(),
							AudioService.class);
					intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", this.trackIndex);
					intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
					int seekPos = getSeekPosition();
					intent.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", seekPos);
					if (this.cacheService != null)
						this.cacheService.setProgress2(item.url, seekPos);
					setStatusState(CacheItem.CacheState.PLAYING);
					startAudioService(intent);

				} else if (!item.isLiveStream()) {

					// Items that are neither local, asset nor remote start nothing.
					if (item.isRemote()) {

						if (this.cacheService != null) {
							if (this.cacheService.isAvailable(item.url)) {

								
								intent = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null, getApplicationContext(),
										AudioService.class);
								intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", this.trackIndex);
								intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
								int seekPos = getSeekPosition();
								intent.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", seekPos);
								this.cacheService.setProgress2(item.url, seekPos);
								// Labelled PLAYING unless the player is already on this file and
								// streaming it.
								CacheItem.CacheState streamState = CacheItem.CacheState.PLAYING;
								if (this.audioService != null) {
									AudioItem current = this.audioService.getCurrentItem();
									if (isCurrentFile(current.url))
										if (this.audioService.isStreaming()) {
											streamState = CacheItem.CacheState.STREAMING;
										}
								}
								setStatusState(streamState);
								startAudioService(intent);
								
							} else {

								// Not cached and in streaming mode, the player fetches the URL;
								// the label is STREAMING unless the player already plays this file
								// from cache.
								if (playMode == PlayerType.STREAM) {
									intent = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null, getApplicationContext(),
											AudioService.class);
									intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", this.trackIndex);
									intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
									int seekPos = getSeekPosition();
									intent.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", seekPos);
									this.cacheService.setProgress2(item.url, seekPos);
									CacheItem.CacheState streamState = CacheItem.CacheState.STREAMING;
									if (this.audioService != null) {
										AudioItem current = this.audioService.getCurrentItem();
										if (isCurrentFile(current.url))
											if (this.audioService.isPlayingFromCache()) {
												streamState = CacheItem.CacheState.PLAYING;
											}
									}
									setStatusState(streamState);
									startAudioService(intent);
									
								} else {
									// Download mode queues a download that starts playback when it
									// finishes, only if canStartDownload allows it and external
									// storage is available; failures show a Toast.
									if (canStartDownload(item.url)) {
										String url = item.url;
										if (url != null && url.length() > 0) {
											String filename = url;
											if (ConnectivityUtil.isExternalStorageAvailable()) {
												
												this.cacheService.setProgress2(item.url, getSeekPosition());
												boolean started = this.cacheService.downloadAutoplay(filename, true);
												if (!started)
													Toast.makeText(this, R.string.error_unable_to_start_download,
															Toast.LENGTH_LONG).show();
												
											} else {
												Toast.makeText(this, R.string.error_external_storage_not_available,
														Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							}
						} else {
							// Remote items need the cache service in every mode.
							Toast.makeText(this, R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG).show();
						}
						
					}

				}
			}

		}
	}

	/**
	 * Seek bar progress in milliseconds, or 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		
		int seekPos = 0;

		if (getSeekBar() != null) 
			seekPos = this.seekBar.getProgress();
		
		return seekPos;
		
	}

	private void startAudioService(Intent intent) {
		
		// Starting the service keeps the player running beyond this screen; binding follows only
		// when not yet connected, otherwise the seek bar is refreshed now because no new
		// connection callback will come.
		startService(intent);
		
		if (!this.serviceConnected) {
			this.playerBindRequested = true;
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);			
		} else
			setupSeekBar();


	}

	/**
	 * Used when a state change concerns another track, so this screen shows as stopped.
	 */
	private void serviceIsStopping() {
		resetProgress();
		updatePlayButtons(false);
		stopBlink();
	}
	
	/**
	 * Exactly one of play and pause is visible, and a tap on the buttons area does what the
	 * visible button does.
	 */
	private void updatePlayButtons(boolean playing) {
		
		if (this.playButton == null)
			this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if (this.buttonsView == null)
			this.buttonsView = (View)findViewById(R.id.buttons);
		
		if (this.buttonsView != null)
			this.buttonsView.setOnClickListener(playing ? this.pauseListener : this.playListener);
		if (this.playButton != null)
			this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (this.pauseButton != null)
			this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		
	}

	private final PlayClickListener playListener = new PlayClickListener();
	private final PauseClickListener pauseListener = new PauseClickListener();	
	
	private void applyToolbarColor(int color) {

		// -1 means take the color from the toolbar theme; if that attribute resolves to 0 the
		// previous color is kept.
		if (color == -1) {
			//no color given: take it from the toolbar theme, if there is one
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.toolbarIconColor = ThemeUtils.getThemeColor(this, toolbarTheme);
				this.toolbarIconColor = ThemeUtils.toIconColor(this.toolbarIconColor);	
			}
		} else
			this.toolbarIconColor = color;
	 			
		ImageView imgView = (ImageView)findViewById(R.id.play);
		if (imgView != null)
			imgView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
		imgView = (ImageView)findViewById(R.id.pause);
		if (imgView != null)
			imgView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.toolbarIconColor);
		
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(this.toolbarIconColor);
		
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.toolbarIconColor);

		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(this.toolbarIconColor);

		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(this.toolbarIconColor);

	}

	/**
	 * Re-finds the seek bar and, with the player bound, fills it from the live player when it is
	 * prepared on this episode, else from progress saved in the cache. It then installs the drag
	 * listener and sets the buttons; nothing happens while the player is unbound.
	 */
	private void setupSeekBar() {
		
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null && this.audioService != null) {

			boolean isSamePlaylist = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
			boolean isSameTrack = isSamePlaylist && this.audioService.currentTrackIndex == trackIndex;
			
			if (this.audioService.isPrepared() && isSameTrack) {
				
				this.seekBar.setMax(this.audioService.getDuration());
				int position = this.audioService.getPosition();
				if (position > 0) {
					this.seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int total = this.audioService.getDuration();
				setTotalTime(total > 0 ? TimeFormatter.formatMillis(total) : "0:00");

				// Starts the once-a-second poll only while playing.
				if (this.audioService.isPlaying()) 
					this.seekBar.postDelayed(this.progressUpdater, 1000);
				
			} else {
				
				AudioItem item = null;
				if (this.playlist != null) 
					item = this.playlist.getItem(this.trackIndex);
				
				if (this.cacheService != null && item != null) {
					int position = this.cacheService.getProgress(item.url);
					if (position > 0) {
						this.seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					this.seekBar.setProgress(0);
				}
				
			}
			
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				/**
				 * When the user changes the seekbar manually it sets the time
				 */
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

					// Programmatic setProgress calls pass fromUser false and are ignored here.
					if (fromUser && Podcast21653_Episode.this.audioService != null) {

						boolean isSamePlaylist = Podcast21653_Episode.this.playlist != null && Podcast21653_Episode.this.playlist.isSamePlaylist(Podcast21653_Episode.this.audioService.getPlaylist());
						boolean isSameTrack = isSamePlaylist && Podcast21653_Episode.this.audioService.currentTrackIndex == Podcast21653_Episode.this.trackIndex;
						
						// Dragging while the player is on another track only moves this screen's
						// time and saves it for the next play.
						if (isSameTrack)
							Podcast21653_Episode.this.audioService.seekTo(progress);
						Podcast21653_Episode.this.setCurrentTime(TimeFormatter.formatMillis(progress));
						
						if (Podcast21653_Episode.this.cacheService != null) {
							String fileName = getCurrentFileName();
							Podcast21653_Episode.this.cacheService.setProgress2(fileName, progress);
						}

					}
				}
			});
			
			
			// Pause shows only while the player is playing this very episode.
			updatePlayButtons(this.audioService.isPlaying() && isSameTrack);
			
		}
	}
	
	/**
	 * Started by startBlink and stopped by stopBlink and onStop.
	 */
	private DelayedRunnable blinker = new DelayedRunnable(new Runnable() {
		@Override
		public final void run() {
			if (Podcast21653_Episode.this.timeCurrentText != null) {
				Podcast21653_Episode.this.timeCurrentText.setVisibility(Podcast21653_Episode.this.timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				Podcast21653_Episode.this.timeBlinkOn = !Podcast21653_Episode.this.timeBlinkOn;
			}
		}
	});

	private void startBlink() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}
	private void stopBlink() {
		// Leaves the elapsed time visible so the blink never stops in its hidden phase.
		if (this.blinker != null && this.timeCurrentText != null) {
			this.blinker.stop();
			this.timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * On connect, reconciles this screen's playlist with the player's and refreshes the seek bar,
	 * menu and blink; on disconnect only clears the reference.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Podcast21653_Episode.this.serviceConnected = false;
			Podcast21653_Episode.this.audioService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			AudioService tmpAudioService = (AudioService) binder.serviceRef.get();
			Podcast21653_Episode.this.audioService = tmpAudioService;
			// A binder without a service leaves serviceConnected false.
			if (Podcast21653_Episode.this.audioService == null)
				return;

			Podcast21653_Episode.this.serviceConnected = true;

			setupSeekBar();

			if (Podcast21653_Episode.this.playlist != null) {
				Playlist servicePlaylist = Podcast21653_Episode.this.audioService.getPlaylist();
				// A player with no playlist or an empty one gets this screen's playlist.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					Podcast21653_Episode.this.audioService.setPlaylist(Podcast21653_Episode.this.playlist);
					Podcast21653_Episode.this.audioService.playerType = 2;
				} else {					
					if (Podcast21653_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
						// Same playlist: adopt the service's instance so both share the current
						// index and state.
						Podcast21653_Episode.this.playlist = servicePlaylist;
					} else {
						// A different playlist is replaced only while the player is idle, so
						// playback of another playlist continues.
						boolean audioServiceActive = servicePlaylist.playerState == PlayerState.Preparing 
														|| servicePlaylist.playerState == PlayerState.Playing 
														|| servicePlaylist.playerState == PlayerState.Paused;
						if (!audioServiceActive) {
							Podcast21653_Episode.this.audioService.setPlaylist(Podcast21653_Episode.this.playlist);
							Podcast21653_Episode.this.audioService.playerType = 2;
						}
					}
				}
				// Rebuilds the menu so Goto track reflects the newly bound player.
				supportInvalidateOptionsMenu();

				if (Podcast21653_Episode.this.audioService != null) {
					if (Podcast21653_Episode.this.playlist.getCurrentIndex() == Podcast21653_Episode.this.trackIndex) {
						// Resumes the blink for a paused episode that is shown on screen.
						if (Podcast21653_Episode.this.audioService.state == PlayerState.Paused) {
							AudioItem current = Podcast21653_Episode.this.playlist.getCurrentItem();
							if (current != null) 
								if (current.isSameItem(Podcast21653_Episode.this.audioService.getCurrentItem())) {
									startBlink();
								}
						}
					}
				}
			} else {
				// Without a playlist of its own, adopts the player's when it runs player type 2
				// and this class name equals the playlist's detail class name or contains its id,
				// then shows its current track.
				Playlist servicePlaylist = Podcast21653_Episode.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (Podcast21653_Episode.this.audioService.getPlayerType() == 2) {
						String timelineClassName = Podcast21653_Episode.this.getClass().getName();
						if ((timelineClassName.equals(servicePlaylist.detailActivityClassName) 
								|| timelineClassName.contains(servicePlaylist.id))) {
							Podcast21653_Episode.this.playlist = servicePlaylist;
							loadTrack(Podcast21653_Episode.this.playlist.getCurrentIndex());
						}
					}
				}
			}
		}
	};

	/**
	 * On connect, sets up the cache file, refreshes status and menu and restores saved progress;
	 * on disconnect clears the reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			Podcast21653_Episode.this.cacheBound = false;
			Podcast21653_Episode.this.cacheService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			AudioCacheService tmpAudioService = (AudioCacheService) binder.serviceRef.get();
			Podcast21653_Episode.this.cacheService = tmpAudioService;
			Podcast21653_Episode.this.cacheBound = true;

			if (Podcast21653_Episode.this.cacheService != null) {
				
				// Makes audio_cache.dat the current file and merges in, then deletes,
				// Podcast21653_cache.dat.
				Podcast21653_Episode.this.cacheService.setCurrentFile("audio_cache.dat");
				Podcast21653_Episode.this.cacheService.mergeAndDeleteFile("Podcast21653_cache.dat");

				if (Podcast21653_Episode.this.playlist != null) {
					AudioItem item = Podcast21653_Episode.this.playlist.getItem(Podcast21653_Episode.this.trackIndex);
					if (item != null) {
						updateStatus(item.url);
								
						// When the player is on this track its live position comes from
						// setupSeekBar instead.
						boolean readingAudioService = Podcast21653_Episode.this.audioService != null 
																&& Podcast21653_Episode.this.playlist.isSamePlaylist(Podcast21653_Episode.this.audioService.getPlaylist()) 
																&& Podcast21653_Episode.this.audioService.currentTrackIndex == Podcast21653_Episode.this.trackIndex;
						if (!readingAudioService)
							//residual progress from persistent storage
							restoreProgress(item.url);
					}
					updateMenuItems();
				}
			}
		}
	};
	
	/**
	 * Shows the cache's state for the file; nothing while unbound.
	 */
	private void updateStatus(String fileName) {
		if (this.cacheService != null) {
			this.setStatusState(cacheService.getItemState(fileName));
		}
	}	
	
	/**
	 * Polls the player every 1000 ms while it plays this playlist; when paused it updates once and
	 * stops rescheduling itself.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (Podcast21653_Episode.this.seekBar != null) {
				if (Podcast21653_Episode.this.audioService != null) {
					if (Podcast21653_Episode.this.audioService.isPlaying() || Podcast21653_Episode.this.audioService.isPaused()) {

						boolean isSamePlaylist = Podcast21653_Episode.this.playlist != null && Podcast21653_Episode.this.playlist.isSamePlaylist(Podcast21653_Episode.this.audioService.getPlaylist());
						boolean isSameTrack = isSamePlaylist && Podcast21653_Episode.this.audioService.currentTrackIndex == Podcast21653_Episode.this.trackIndex;
						
						if (isSameTrack) {
							
							int position = Podcast21653_Episode.this.audioService.getPosition();
							if (position > 0) {
								Podcast21653_Episode.this.seekBar.setProgress(position);
								setCurrentTime(TimeFormatter.formatMillis(position));
							} else {
								Podcast21653_Episode.this.seekBar.setProgress(0);
								setCurrentTime("0:00");
							}
							
						}
						
						if (Podcast21653_Episode.this.audioService.isPlaying()) 
							Podcast21653_Episode.this.seekBar.postDelayed(Podcast21653_Episode.this.progressUpdater, 1000);
						
					}
				}
			}
		}
	};

	
	/**
	 * Reacts to downloader progress, cancel and error broadcasts only for the file on screen.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFileName())) {
						long downloadedSoFar = intent.getLongExtra("com.mivorio.dev391844.app598321.extra.PROGRESS_BYTES", 0);
						long fileSize = intent.getLongExtra("com.mivorio.dev391844.app598321.extra.TOTAL_BYTES", 0);
						// With a known size both text and bar are updated, and the bar hides once
						// progress reaches its maximum; a size of 0 shows only the bytes received.
						if (fileSize > 0) {
							String info = TimeFormatter.formatProgress(context, downloadedSoFar, fileSize, 
									context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(info);

							// Both byte counts go through the same conversion before becoming max
							// and progress.
							int currentProgress = TimeFormatter.toProgressValue(downloadedSoFar);
							int maxProgress = TimeFormatter.toProgressValue(fileSize);

							ProgressBar progress = getDownloadProgress();
							if (progress != null) {
								progress.setMax(maxProgress);
								progress.setProgress(currentProgress);
								progress.setVisibility(currentProgress < maxProgress ? View.VISIBLE : View.GONE);
							}
						} else {
							String info = TimeFormatter.formatSize(context, downloadedSoFar,
									context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(info);
						}
						updateMenuItems();
					}
					
				}
			} else if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) 
					if (fileName.equals(getCurrentFileName())) {
						setStatusState(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
			} else if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) 
					if (fileName.equals(getCurrentFileName())) {
						String error = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
						// A message from the downloader replaces the generic ERROR label.
						if (error != null && error.length() > 0) {
							error = context.getString(R.string.error_message, error);
							setStatusMessage(error);
						} else {
							setStatusState(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
			}

		}

	}

	/**
	 * Reacts to player broadcasts: state changes, positions, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev391844.app598321.extra.CURRENT_ITEM");

				// Applies the state only when it comes from player type 2 and concerns the
				// playlist's current item, which must also be the one on screen; any other state
				// change resets this screen through serviceIsStopping.
				if (playerType == 2 
						&& Podcast21653_Episode.this.playlist != null
						&& item != null 
						&& Podcast21653_Episode.this.playlist.getCurrentIndex() == Podcast21653_Episode.this.trackIndex
						&& item.isSameItem(Podcast21653_Episode.this.playlist.getCurrentItem())) {
					
					// valueOf throws when the extra names no constant or is null.
					PlayerState stt = PlayerState.valueOf(state);
					
					updatePlayButtons(stt == PlayerState.Playing);
					
					if (stt == PlayerState.Playing) {

						setupSeekBar();
						stopBlink();

						String fileName = getCurrentFileName();
						setStatusState(getCacheStateOr(fileName, CacheItem.CacheState.PLAYING));

					} else if (stt == PlayerState.Paused) {
						
						startBlink();
						setStatusState(CacheItem.CacheState.PAUSED);
						
					} else if (stt == PlayerState.Stopped) {
						
						resetProgress();
						stopBlink();

						String fileName = getCurrentFileName();
						setStatusState(getCacheStateOr(fileName, CacheItem.CacheState.STOPPED));
						
					} else if (stt == PlayerState.Preparing) {
						stopBlink();
						if (Podcast21653_Episode.this.playlist != null) {
							item = Podcast21653_Episode.this.playlist.getItem(Podcast21653_Episode.this.trackIndex);
							if (item != null && item.isRemote())
								if (Podcast21653_Episode.this.cacheService == null || !Podcast21653_Episode.this.cacheService.isAvailable(item.url)) {
									String status = getString(R.string.buffering);
									setStatusMessage(status);
								}
						}
					}
					
					if (stt == PlayerState.Playing) 
						updateGotoItem();
					
					
				} else {
					serviceIsStopping();
				}

			} else if ("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILE");
				// Only the file on screen moves the seek bar; the position is also saved so the
				// next visit resumes there.
				if (isCurrentFile(fileName)) {
					int position = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						Podcast21653_Episode.this.seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (Podcast21653_Episode.this.cacheService != null) {
						Podcast21653_Episode.this.cacheService.setProgress2(fileName, position);
					}
				}
			} else if ("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// the episode screen does not show the now-playing text
			} else if ("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", -1);
				// Follows the player to its new track only while it uses this playlist.
				if (isPlaylistActive() && trackIndex != Podcast21653_Episode.this.trackIndex) 
					loadTrack(trackIndex);

			} else if ("com.mivorio.dev391844.app598321.broadcast.ERROR".equals(action)) {
				if (Podcast21653_Episode.this.audioService != null) {
					setStatusState(CacheItem.CacheState.ERROR);
				}
			}

		}

	};

	/**
	 * STOPPED and READY clear the status line; any other state shows its label.
	 */
	private void setStatusState(CacheItem.CacheState state) {
		
		if (this.statusText == null)
			this.statusText = (TextView)findViewById(R.id.status_text);
		if (this.statusText != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) 
				this.statusText.setText("");
			else
				this.statusText.setText(state.getLabel(this));
		}
		
	}	
	
	/**
	 * Reacts to cache broadcasts; apart from LOADED each one matters only for the file on screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
				if (fileName != null)
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast21653_cache.dat")) {
						updateMenuItems();
					}
			} else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFileName())) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFileName())) {
						// A finished download and a file already present lead to the same
						// DOWNLOADED display and stored state.
						hideDownloadProgress();
						updateMenuItems();
						setStatusState(CacheItem.CacheState.DOWNLOADED);
						
						if (Podcast21653_Episode.this.cacheService != null) {
							if (Podcast21653_Episode.this.playlist != null) {
								
								// -1 marks "player not on this episode". In that case only the state is
								// stored and the saved progress is kept.
								int pos = -1;
								if (isPlayingCurrentTrack()) 
									pos = Podcast21653_Episode.this.audioService.getPosition();
								if (pos != -1) 
									Podcast21653_Episode.this.cacheService.setProgressAndState(fileName, pos, CacheState.DOWNLOADED);
								else
									Podcast21653_Episode.this.cacheService.setItemState(fileName, CacheState.DOWNLOADED);
								
							}
						}

					}
				}
			} else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFileName())) {
						
						// The deleted message stays for 4500 ms, then the status is recomputed: a
						// playing or paused player wins, otherwise the cache state is shown.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (Podcast21653_Episode.this.handler != null) {
							Podcast21653_Episode.this.handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (Podcast21653_Episode.this.audioService != null) {
										if (Podcast21653_Episode.this.audioService.isPlaying()) {
											setStatusState(CacheItem.CacheState.PLAYING);
										} else if (Podcast21653_Episode.this.audioService.isPaused()) {
											setStatusState(CacheItem.CacheState.PAUSED);
										} else {
											if (Podcast21653_Episode.this.cacheService != null) 
												setStatusState(Podcast21653_Episode.this.cacheService.getItemState(getCurrentFileName()));
										}
									} else {
										if (Podcast21653_Episode.this.cacheService != null) 
											setStatusState(Podcast21653_Episode.this.cacheService.getItemState(getCurrentFileName()));
									}
									updateMenuItems();
								}

							}, 4500);
						}
						Toast.makeText(Podcast21653_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFileName())) {
						setStatusState(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFileName())) {
						String error = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							error = context.getString(R.string.error_message, error);
							setStatusMessage(error);
						} else {
							setStatusState(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILE");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFileName())) {
						String status = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.STATUS");
						if (status != null) {
							// valueOf throws when the status names no constant.
							CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
							setStatusState(state);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
	    // Category name used for this screen's analytics events.
	    return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21653_activity_title);		
	}
	
}
