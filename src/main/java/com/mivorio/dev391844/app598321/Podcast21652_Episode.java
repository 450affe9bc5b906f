/*
 * Shows one episode of a podcast playlist (title, date, description, position in the list and
 * playback time) and controls its playback through a bound AudioService and its download through a
 * bound AudioCacheService. onStart loads the shared playlist, shows the selected track, binds both
 * services and registers three local broadcast receivers. onStop saves the cache, unbinds both
 * services and unregisters the receivers, so any code that touches a service must cope with it
 * being null. Play requests go from the click listeners and menus into playTrack, which chooses
 * direct play, cached play, streaming or a download; service broadcasts come back through the
 * receivers to refresh the buttons, seek bar, status text and menu items. The playlist and
 * trackIndex fields are the shared state from which every helper derives the current URL.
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

/**
 * The two service connections, the blink timer and the progress runnable are instance fields
 * created along with the activity, so they capture this instance; the three inner receivers are
 * created in onStart and dropped in onStop.
 */
@SuppressWarnings("unused")
public class Podcast21652_Episode extends MivorioActivity {

    /**
     * Static, so every instance shares one value; it gates the download entries in both the
     * context menu and the options menu, next to the per-state checks.
     */
    private static boolean downloadEnabled = true;
    /**
     * Stays -1 until onCreate looks it up with AppInitializer by the activity name string; it is
     * used only to label the analytics event sent from showTrack.
     */
    int podcastId = -1;
    private int toolbarColor;
    /**
     * -1 means no track is shown yet; showTrack assigns it only when the playlist has an item at
     * that index, and onSaveInstanceState stores it under the key "Track".
     */
    private int trackIndex = -1;
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    /**
     * Starts as the shared playlist from Podcast21652_PlaylistManager, but onServiceConnected
     * swaps in the audio service's own instance when both describe the same playlist, so
     * current-index reads then follow the service.
     */
    private Playlist playlist;
    private MenuItem gotoCurrentTrackItem;
    private boolean showShareOption = true;
    /**
     * The STREAM default applies only until onStart reads the preference; the play button and the
     * "play" context entry pass this mode to playTrack, while the "stream" entry forces STREAM.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Flipped on every tick of blinkTimer, which alternates the current-time text between visible
     * and invisible.
     */
    private boolean blinkOn;
    private ProgressBar downloadProgress;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private AudioService audioService;
    /**
     * The Connected flag is set in onServiceConnected; the BindRequested flag is set just before
     * bindService. onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind that is still pending is released as well.
     */
    private boolean audioServiceConnected;
    private boolean audioBindRequested;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * A no-argument Handler uses the looper of the thread that constructs the activity; it runs
     * the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    private AudioCacheService cacheService;
    private boolean cacheServiceConnected;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Starting accent colour; applyAccentColor replaces it with the theme accent or with the
     * colour passed from onToolbarSwatchReady before tinting the controls.
     */
    private int accentColor = -536870913;
    /**
     * One instance of each listener is kept so that setPlayPauseVisible can swap which one the
     * buttons container uses without allocating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Looks the view up lazily and caches it; onStop clears the field, so after a restart the next
     * call finds the view again.
     */
    @SuppressWarnings({"ConstantConditions", "unused"})
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Asks the cache for the URL's state and keeps it unless it is NONE, in which case the
     * caller's default wins. For example, with the cache reporting DOWNLOADED and a default of
     * PLAYING the result is DOWNLOADED; with NONE, or with no cache service bound, the result is
     * PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = cacheService != null ? cacheService.getItemState(url) : CacheItem.CacheState.NONE;
        return (state != CacheItem.CacheState.NONE ? state : defaultState);
    }

    /**
     * A value of -1 means "take the accent from the toolbar_theme attribute"; if that attribute
     * resolves to 0 the previous accentColor stays. Each view is null-checked because the inflated
     * controls may not contain all of them.
     */
    private void applyAccentColor(final int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, toolbarTheme));
            }
        } else {
            this.accentColor = accentColor;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps the icon's alpha shape but fills it entirely with the accent colour.
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.accentColor);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }

        TextView trackTextview = (TextView) findViewById(R.id.track_text);
        if (trackTextview != null) {
            trackTextview.setTextColor(this.accentColor);
        }
        TextView dateTextview = (TextView) findViewById(R.id.date_text);
        if (dateTextview != null) {
            dateTextview.setTextColor(this.accentColor);
        }
    }

    /**
     * Called with the colours picked for the toolbar; a toolbar colour of -1 leaves the control
     * and header backgrounds as they are, and the accent is handed on unchanged, where -1 again
     * means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
            // The same variable is reused for the episode header, which gets the same background
            // as the controls strip.
            ll = (LinearLayout) findViewById(R.id.episode_header);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }

        applyAccentColor(accentColor);
    }

    /**
     * startService keeps the player running independently of this binding; the first call also
     * binds, and the seek bar is then refreshed from onServiceConnected, while an already bound
     * service lets the seek bar refresh right away.
     */
    private void startPlaybackService(final Intent playIntent) {
        this.startService(playIntent);
        if (!audioServiceConnected) {
            // Set before bindService so that onStop unbinds even if the connection callback has
            // not arrived yet.
            audioBindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds the entry only when no item with that id exists yet, so calling it twice for the same
     * command leaves one entry.
     */
    private static void addMenuItem(ContextMenu menu, int cmd, int title) {
        if (menu.findItem(cmd) == null) {
            menu.add(Menu.NONE, cmd, 0, title);
        }
    }

    /**
     * STOPPED and READY clear the status line instead of showing a label; every other state shows
     * its own label text.
     */
    private void showCacheStatus(final CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Does nothing when there is no playlist or trackIndex is out of range. It hands the playlist
     * to the service with autoplay on, then picks one of four paths: direct play for local or
     * asset items, play when the file is cached, play over the network in STREAM mode, or a
     * download that starts playback when it finishes.
     */
    private void playTrack(PlayerType defaultMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Player type 2 is the same value sent in the PLAYER_TYPE extras and checked in
                // the receivers and in onServiceConnected; all of these must keep using the same
                // value.
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem trackInfo = playlist.getItem(trackIndex);
            if (trackInfo != null) {
                // Local files and bundled assets skip every cache check and play directly. The cache
                // is told the start position so it can resume from there later.
                if (trackInfo.isLocalFile() || trackInfo.isAsset()) {
                    // An explicit PLAY intent for AudioService carrying the track index, the
                    // player type and the seek bar's position in milliseconds as the start point.
                    final Intent playIntent = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY",
                            null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
                    int seekPos = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", seekPos);
                    if (cacheService != null) {
                        // Stores the start position in the cache record for this URL, so
                        // restoreCachedProgress and updateSeekBar can show it later.
                        cacheService.setProgress2(trackInfo.url, seekPos);
                    }
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startPlaybackService(playIntent);
                } else if (!trackInfo.isLiveStream() && trackInfo.isRemote()) {
                    if (cacheService != null) {
                        // The file is already in the cache; the status reads STREAMING only when
                        // the service is already on this URL and reports streaming, otherwise
                        // PLAYING.
                        if (cacheService.isAvailable(trackInfo.url)) {
                            final Intent playIntent = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
                            int seekPos = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", seekPos);
                            cacheService.setProgress2(trackInfo.url, seekPos);
                            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startPlaybackService(playIntent);
                        } else if (defaultMode == PlayerType.STREAM) {
                            final Intent playIntent = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
                            int seekPos = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", seekPos);
                            cacheService.setProgress2(trackInfo.url, seekPos);
                            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startPlaybackService(playIntent);
                        } else if (canDownload(trackInfo.url)) {
                            // Start download
                            final String resourceUri = trackInfo.url;
                            if (resourceUri != null && resourceUri.length() > 0) {
                                // The cache writes to external storage, so the download is refused
                                // with a toast when that storage is unavailable.
                                if (ConnectivityUtil.isExternalStorageAvailable()) {
                                    cacheService.setProgress2(trackInfo.url, getSeekPosition());
                                    // The seek position is saved before the download starts so the
                                    // autoplay after it finishes can begin there; a false return
                                    // means the cache could not start the download.
                                    if (!cacheService.downloadAutoplay(resourceUri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Remote items need the cache service, which is null until cacheConnection
                        // delivers it and again after onStop or a disconnect.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }

                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and points the surrounding container at the
     * opposite action, so a tap anywhere on it pauses while playing and plays otherwise.
     */
    private void setPlayPauseVisible(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when no cache is bound; otherwise true for any state outside the four listed, for
     * example NONE, CANCELLED or ERROR.
     */
    private boolean canDownload(String resourceUri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getItemState(resourceUri);
        return (state != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING);
    }

    /**
     * Runs only while the service is playing or paused, and moves the seek bar only when the
     * service is on this screen's playlist and track. It re-posts itself every 1000 ms only while
     * playing, so a pause ends the loop after one last update, and a null seekBar after onStop
     * ends it too.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                boolean bsamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean bsameIndex = audioService.currentTrackIndex == trackIndex;
                if (bsamePlaylist && bsameIndex) {
                    int pos = audioService.getPosition();
                    // A position of 0 or less is shown as a bar at the start and "0:00".
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * An index without an item leaves the screen and trackIndex unchanged. trackIndex is set first
     * because getCurrentUrl, and therefore every cache and menu helper called below, reads it.
     */
    private void showTrack(int trackNum) {
        if (playlist != null) {
            AudioItem trackInfo = playlist.getItem(trackNum);
            if (trackInfo != null) {
                trackIndex = trackNum;

                final String title = trackInfo.title;
                final String description = trackInfo.description;
                String dateOfEpisode = "";
                // A parseable date is shown relative to now with minute resolution and abbreviated
                // units and month; a date that DateParser cannot read is shown as the raw string.
                if (trackInfo.date != null && trackInfo.date.length() > 0) {
                    Date date = DateParser.parse(trackInfo.date);
                    Date today = new Date();
                    if (date != null) {
                        dateOfEpisode = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateOfEpisode = trackInfo.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is one-based: index 0 in a 12-item playlist passes 1 and 12 to
                    // the x_of_y format.
                    String trackxOfy = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackxOfy);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (dateOfEpisode != null && dateOfEpisode.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(dateOfEpisode);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                // Description
                TextView descText = (TextView) findViewById(R.id.description_text);
                if (descText != null) {
                    // A null description shows the no_description string; an empty one is shown as
                    // it is.
                    descText.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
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

                // Order matters: the status label comes from the cache, the download bar is hidden
                // unless this URL is downloading, and then any saved position is restored before
                // the duration is applied.
                updateCacheStatus(trackInfo.url);
                if (getCacheState(trackInfo.url) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreCachedProgress(trackInfo.url);

                // The feed gives the duration in seconds while the seek bar works in milliseconds,
                // so 1800 seconds becomes a maximum of 1,800,000; updateSeekBar later replaces it
                // with the player's own duration.
                if (trackInfo.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(trackInfo.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(trackInfo.duration * 1000);
                    }
                }

                updateGotoTrackMenu();
                updateDownloadMenu();
                // Menu visibility and the play/pause state are refreshed last, and
                // syncPlaybackState acts only when the audio service is bound.
                syncPlaybackState();

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppInitializer.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True only when the audio service is bound and holds the same playlist as this screen,
     * whatever its play state.
     */
    private boolean isPlaylistActive() {
        if (audioService == null) {
            return false;
        }

        return playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String resourceUri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getItemState(resourceUri);
        return (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Compares the playlist's current index, which the service moves when it shares the instance,
     * with the shown track.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isQueuedOrDownloading(String resourceUri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getItemState(resourceUri);
        return (state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Checks only that the service holds this playlist at this index; it is also true when that
     * track is paused or stopped, so callers test isPlaying or isPaused themselves.
     */
    private boolean isPlayingCurrentTrack() {
        if (audioService == null) {
            return false;
        }

        boolean bsamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        final boolean bsameIndex = audioService.currentTrackIndex == trackIndex;
        return (bsamePlaylist && bsameIndex);
    }

    /**
     * A null or empty name never matches, so broadcasts without a file name are ignored even when
     * getCurrentUrl returns the empty string.
     */
    private boolean isCurrentFile(String resourceUri) {
        return resourceUri != null && resourceUri.length() > 0 && resourceUri.equals(getCurrentUrl());
    }

    private CacheItem.CacheState getCacheState(String resourceUri) {
        return cacheService != null ? cacheService.getItemState(resourceUri) : CacheItem.CacheState.NONE;
    }

    /**
     * The binder exposes the service through serviceRef; if that yields null, the connected flag
     * stays false and nothing else runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) {
                return;
            }

            audioServiceConnected = true;
            updateSeekBar();

            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // The service's playlist is empty, different but idle, or the same as ours; only
                // in the first two cases is ours handed to it.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // If it's not already loaded, set the playlist for now playing
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // It's already loaded, just update our reference
                    playlist = currentPlaylist;
                } else if (!(currentPlaylist.playerState == AudioService.PlayerState.Preparing || currentPlaylist.playerState == AudioService.PlayerState.Playing || currentPlaylist.playerState == AudioService.PlayerState.Paused)) {
                    // There's another playlist loaded; replace it if it's not active
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so the "go to current track" item reflects the new
                // service state.
                supportInvalidateOptionsMenu();

                // Handle restoring old state
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlayerState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // There's no assigned playlist; try to fetch the current one
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String ourClassName = Podcast21652_Episode.this.getClass().getName();
                        String saveClassName = currentPlaylist.detailActivityClassName;
                        String classSuffix = currentPlaylist.id;
                        if (ourClassName.equals(saveClassName) || ourClassName.contains(classSuffix)) {
                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Clears the connection but leaves audioBindRequested set, so onStop still unbinds.
        public void onServiceDisconnected(ComponentName name) {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Once bound, the cache switches to the shared cache file and merges the per-podcast file into
     * it, then refreshes status, saved position and download menu for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceConnected = true;
            if (cacheService != null) {
                // Make sure the right cache file is loaded
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDeleteFile("Podcast21652_cache.dat");

                if (playlist != null) {
                    // Update UI to reflect currently selected (and possibly cached) track
                    AudioItem trackInfo = playlist.getItem(trackIndex);
                    if (trackInfo != null) {
                        updateCacheStatus(trackInfo.url);
                        // When the audio service is already on this track, its live position is
                        // kept instead of the saved one.
                        if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex) {
                            restoreCachedProgress(trackInfo.url);
                        }
                    }
                    updateDownloadMenu();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceConnected = false;
            cacheService = null;
        }
    };

    /**
     * The runnable only toggles visibility; start and stop are left to DelayedRunnable, and it
     * does nothing until currentTimeText has been looked up.
     */
    private DelayedRunnable blinkTimer = new DelayedRunnable(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Pauses only when the service holds this playlist at this track; the cache record is marked
     * PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean bsamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            final boolean bsameIndex = audioService.currentTrackIndex == trackIndex;
            if (bsamePlaylist && bsameIndex) {
                if (cacheService != null) {
                    cacheService.setItemState(getCurrentUrl(), CacheItem.CacheState.PAUSED);
                }

                final Intent pauseIntent = new Intent("com.mivorio.dev391844.app598321.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Looks up and caches the total-time view on first use; if the layout lacks it, the call does
     * nothing.
     */
    private void setTotalTimeText(final String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * Same lazy lookup for the current-time view, which startBlinking and the blink timer also
     * depend on.
     */
    private void setCurrentTimeText(final String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    /**
     * Leaves the text in whatever visibility the last blink tick set.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Needs currentTimeText to have been looked up by setCurrentTimeText; the text is made visible
     * so each blink cycle starts from the shown state.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the service state directly and applies the same per-state rules as the STATE_CHANGED
     * branch of AudioServiceReceiver; changes to one should be mirrored in the other.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            setPlayPauseVisible(audioService.isPlaying());
            AudioService.PlayerState state = audioService.getState();
            if (state == AudioService.PlayerState.Playing) {
                updateSeekBar();
                startBlinking();
                showCacheStatus(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlayerState.Paused) {
                stopBlinking();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                startBlinking();
                showCacheStatus(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlayerState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(trackIndex);
                    if (trackInfo != null && trackInfo.isRemote()) {
                        if (cacheService == null || !cacheService.isAvailable(trackInfo.url)) {
                            showStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the bar and the text back at zero without touching the saved cache position.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always re-finds the seek bar in case the view was recreated. The live player position is
     * used only when the service is prepared and on this track; otherwise the position saved in
     * the cache for this URL is shown.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean bsamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            final boolean bsameIndex = audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && bsamePlaylist && bsameIndex) {
                // The player's duration in milliseconds replaces the feed-based maximum set in
                // showTrack.
                seekBar.setMax(audioService.getDuration());

                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

                // Starts the one-second polling loop; progressUpdater keeps re-posting itself
                // while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem trackInfo = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && trackInfo != null) {
                    int pos = cacheService.getProgress(trackInfo.url);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // With no cache or no item, only the bar is reset and the time text is left as
                    // it was.
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on every call. Only drags by the user act: the player seeks
            // only when it is on this track, but the time text and the saved cache position are
            // updated anyway, so a later play starts from the dragged point through
            // getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean bsamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean bsameIndex = audioService.currentTrackIndex == trackIndex;
                        if (bsamePlaylist && bsameIndex) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        if (cacheService != null) {
                            cacheService.setProgress2(getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is playing this exact track, not merely
            // any track.
            setPlayPauseVisible(audioService.isPlaying() && bsameIndex && bsamePlaylist);
        }
    }

    /**
     * Registered through LocalBroadcastManager in onStart. A state change counts as this screen's
     * only for player type 2, when the shown track is the playlist's current one and the broadcast
     * item matches it; otherwise the idle controls are shown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev391844.app598321.extra.CURRENT_ITEM");
                if (type == 2 && playlist != null && item != null
                        && (playlist.getCurrentIndex() == trackIndex) && item.isSameItem(playlist.getCurrentItem())) {
                    // valueOf needs the extra to hold an exact PlayerState name; a null or unknown
                    // name throws.
                    AudioService.PlayerState playState = AudioService.PlayerState.valueOf(state);
                    setPlayPauseVisible(playState == AudioService.PlayerState.Playing);
                    if (playState == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        startBlinking();

                        showCacheStatus(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING));
                        updateGotoTrackMenu();
                    } else if (playState == AudioService.PlayerState.Paused) {
                        stopBlinking();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (playState == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        startBlinking();

                        showCacheStatus(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED));
                    } else if (playState == AudioService.PlayerState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            AudioItem trackInfo = playlist.getItem(trackIndex);
                            if (trackInfo != null && trackInfo.isRemote()) {
                                if (cacheService == null || !cacheService.isAvailable(trackInfo.url)) {
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                } else {
                    // For example, viewing track 3 while track 1 plays: the bar returns to zero,
                    // the play button shows and the time text blinks.
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    startBlinking();
                }

            } else if ("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are in milliseconds and are applied only for the shown URL; they are
                // also saved to the cache so the position survives leaving the screen.
                String fileName = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILE");
                if (isCurrentFile(fileName)) {
                    int position = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress2(fileName, position);
                    }
                }
            } else if ("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED".equals(action)) {
                // The local variable hides the field of the same name, hence the qualified
                // reference to the activity's trackIndex.
                int trackIndex = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track only when it holds this playlist
                // and the index differs from the shown one.
                if (isPlaylistActive() && trackIndex != Podcast21652_Episode.this.trackIndex) {
                    Podcast21652_Episode.this.showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev391844.app598321.broadcast.ERROR".equals(action)) {
                // Service errors are shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Every branch except LOADED acts only when the broadcast's URL equals the shown track's URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loading either the shared cache file or the per-podcast file can change what is
            // cached, so both refresh the download menu.
            if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")) {
                        updateDownloadMenu();
                    } else if (filename.equals("Podcast21652_cache.dat")) {
                        updateDownloadMenu();
                    }
                }

            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    updateDownloadMenu();
                }

            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateDownloadMenu();

                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // -1 stands for "not on this episode". In that case only the state is stored,
                        // and the saved position is left alone.
                        int pos = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                        if (pos != -1) {
                            cacheService.setProgressAndState(uri, pos, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setItemState(uri, CacheItem.CacheState.DOWNLOADED);
                        }

                    }
                }
            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    // The "deleted" text stays for 4500 ms, after which the status is rebuilt from
                    // the player or the cache; if both services are gone by then, only the menu is
                    // refreshed.
                    showStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getItemState(getCurrentUrl()));
                                    }
                                } else if (cacheService != null) {
                                    showCacheStatus(cacheService.getItemState(getCurrentUrl()));
                                }
                                updateDownloadMenu();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast21652_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    // A cancelled download shows CANCELLED and re-enables the download item
                    // through updateDownloadMenu.
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenu();
                }

            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
                    // A non-empty message is formatted into error_message; otherwise the generic
                    // ERROR label is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenu();
                }

            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast carries the URL in the FILE extra rather than FROM_URI, and its
                // STATUS extra must be an exact CacheState name for valueOf.
                String itemUrl = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILE");
                if (itemUrl != null && itemUrl.length() > 0 && itemUrl.equals(getCurrentUrl())) {
                    String stateText = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.STATUS");
                    if (stateText != null) {
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateText);
                        showCacheStatus(state);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Only positive saved positions are applied; a saved 0 leaves the bar where it is, unlike
     * updateSeekBar, which resets it.
     */
    private void restoreCachedProgress(String resourceUri) {
        if (cacheService != null) {
            int pos = cacheService.getProgress(resourceUri);
            if (pos > 0 && getSeekBar() != null) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.formatMillis(pos));
            }
        }
    }

    /**
     * Lazily finds the download bar and hides it; a missing view is ignored.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Visibility is changed and invalidation requested only when an item actually changes.
     * onPrepareOptionsMenu recomputes the same three items by its own rules each time the menu is
     * rebuilt, so a visibility rule changed here must also be changed there.
     */
    private void updateDownloadMenu() {
        boolean menuChanged = false;
        // Update overflow menu items to reflect current content's download status
        if (cacheService != null && playlist != null) {
            String resourceUri = getCurrentUrl();
            AudioItem track = playlist.getItem(trackIndex);
            // "Downloadable" means a remote track whose URL is not yet available in the cache.
            boolean candownload = track != null && track.isRemote() && !cacheService.isAvailable(resourceUri);
            if (downloadItem != null) {
                boolean canTriggerDownload = candownload && canDownload(resourceUri);
                if (downloadItem.isVisible() != canTriggerDownload) {
                    downloadItem.setVisible(canTriggerDownload);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                // The cancel item follows the DOWNLOADING state only, not QUEUED.
                boolean canCancel = candownload && isDownloading(resourceUri);
                if (cancelDownloadItem.isVisible() != canCancel) {
                    cancelDownloadItem.setVisible(canCancel);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                // Delete is offered only for remote tracks whose file is in the cache.
                boolean canDelete = track != null && track.isRemote() && cacheService.isAvailable(getCurrentUrl());
                if (deleteItem.isVisible() != canDelete) {
                    deleteItem.setVisible(canDelete);
                    menuChanged = true;
                }
            }
        } else {
            // Without a cache service or playlist all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }

        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The item is visible when the service is bound, a track is shown, the service holds this
     * playlist and its current track differs from the shown one; invalidation happens only on a
     * change.
     */
    private void updateGotoTrackMenu() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null
                    && trackIndex != -1
                    && isPlaylistActive() && !isCurrentTrack();
            if (visible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Does nothing without a cache service, so the status line keeps its previous text.
     */
    private void updateCacheStatus(String resourceUri) {
        if (cacheService != null) {
            showCacheStatus(cacheService.getItemState(resourceUri));
        }
    }

    /**
     * Sets free text, such as download progress or error messages, bypassing the state labels that
     * showCacheStatus uses.
     */
    private void showStatusText(final String statusText) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(statusText);
        }
    }

    /**
     * Returns the seek bar's value in milliseconds, or 0 if the view is missing; playTrack sends
     * it as the SEEK_TO start point.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null ? seekBar.getProgress() : 0);
    }

    /**
     * Returns the empty string when there is no playlist or no item at trackIndex, which every URL
     * comparison in the receivers then fails to match.
     */
    private String getCurrentUrl() {
        String currentUrl = "";
        if (playlist != null) {
            AudioItem trackInfo = playlist.getItem(trackIndex);
            if (trackInfo != null) {
                currentUrl = trackInfo.url;
            }
        }
        return currentUrl;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Builds the controls and wires them up; the playlist is still unset at this point, so showing
     * a track is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast21652_activity_title);

        // The music_controls stub is replaced by the episode_controls layout; NO_ID lets the
        // inflated root keep the id it has in that layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and their container all open the context menu on long press; a short press
        // on the buttons goes to the shared listeners.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved once per instance from the activity name string; used only for analytics
        // labels.
        if (podcastId == -1) {
            podcastId = AppInitializer.getActivityIndex(this, "com.mivorio.dev391844.app598321.Podcast21652");
        }

        if (savedInstanceState != null) {
            // Restores the index written by onSaveInstanceState; onStart then shows that track
            // once the playlist is loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackNum = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast21652_PlaylistManager.getSharedPlaylist();
                showTrack(trackNum);
            }
        }

        // Volume keys on this screen adjust the music stream, and the -1 accent makes
        // applyAccentColor read the theme's accent.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyAccentColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The shared playlist is fetched only once per instance; onNewIntent may later replace it.
        if (playlist == null) {
            playlist = Podcast21652_PlaylistManager.getSharedPlaylist();
        }

        if (playlist != null) {
            // Show the selected track
            int trackNum = -1;
            // A track already shown or restored wins over the TRACK_INDEX extra from the launching
            // intent.
            if (trackIndex != -1) {
                trackNum = trackIndex;
                showTrack(trackNum);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackNum = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackNum != -1) {
                        showTrack(trackNum);
                    }
                }
            }
        }

        // Read on every start so a change made in PodcastPreferences applies when the user
        // returns.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound with BIND_AUTO_CREATE but not started here, so it is created
        // for the binding; startPlaybackService starts it once playback is requested.
        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;
            final Intent startIntent = new Intent("com.mivorio.dev391844.app598321.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
            this.bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound; when it is already connected, only the
        // cache files are reloaded and merged again.
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            final Intent startIntent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            this.startService(startIntent);
            this.bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceConnected && cacheService != null) {
            // Make sure the right cache file is loaded
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast21652_cache.dat");
        }

        // Each receiver is created and registered only when absent; onStop unregisters them and
        // clears the fields, so every start registers a fresh set.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev391844.app598321.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Without a bound audio service this only looks up the seek bar; the full refresh comes
        // from onServiceConnected.
        updateSeekBar();
    }

    /**
     * Unregisters each receiver that exists and clears its field so onStart will register it
     * again.
     */
    private void unregisterReceivers() {
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * The cache is saved before its reference is dropped. Unbinding also runs for binds still
     * pending. Clearing seekBar and statusText makes the next start find the views again and stops
     * progressUpdater at its next tick.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.saveCacheIfChanged(this, cacheService);
        stopBlinking();

        if (audioServiceConnected || audioBindRequested) {
            this.unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceConnected || cacheBindRequested) {
            this.unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        unregisterReceivers();

        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Replaces the playlist only when the shared one exists, then shows the track from the new
     * intent; a missing TRACK_INDEX (-1) leaves the screen as it was.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist p = Podcast21652_PlaylistManager.getSharedPlaylist();
            if (p != null) {
                playlist = p;
            }

            int trackNum = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackNum != -1) {
                showTrack(trackNum);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate; -1 is stored when no track was shown.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast21652_activity_title);
    }

    /**
     * Plays in the preferred mode and records a play event for analytics.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playbackMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast21652");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * The ids 11 to 19 match those added in onCreateContextMenu; ids that are not handled here go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11: // download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // A fresh request code keeps this PendingIntent distinct from others built
                        // for the same target, so earlier autoplay intents are not reused.
                        final int requestCode = RequestCodeGenerator.next();
                        final PendingIntent autoplayIntent = Podcast21652.buildPendingPlayIntent(this, playlist, trackIndex, track.title, requestCode);
                        if (cacheService != null) {
                            cacheService.download(getCurrentUrl(), false, true, autoplayIntent);
                        } else {
                            // Without a bound cache the same request goes to AudioCacheService as
                            // a DOWNLOAD intent carrying the autoplay PendingIntent.
                            intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast21652");
                    }
                }
                return true;

            case 12: // download
                // Downloads without autoplay, directly or through a DOWNLOAD intent when the cache
                // is not bound.
                if (cacheService != null) {
                    String url = getCurrentUrl();
                    cacheService.downloadAutoplay(url, false);
                } else {
                    intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13: // cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            case 14: // stream
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast21652");
                return true;

            case 15: // play
                playTrack(playbackMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast21652");
                return true;

            case 16: // pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            case 17: // stop
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev391844.app598321.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // rewind
                // isPlaylistActive guarantees a bound service here. The saved position of the
                // playlist's current item is reset, which may differ from the shown track, while
                // the bar resets only when the shown track is the one loaded.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            cacheService.setProgress2(item2.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // Deletion is confirmed later by the DELETED broadcast, which updates the status text
            // and the menu.
            case 19: // delete
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Entries are built only when the cache service and the playlist are present; otherwise the
     * menu has just its header. A remote track not yet cached gets download, cancel, stream, pause
     * and stop; any other track gets play, pause and stop.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        AudioItem track;
        if (cacheService != null && playlist != null) {
            track = playlist.getItem(trackIndex);
            if (track != null && track.isRemote() && !cacheService.isAvailable(getCurrentUrl())) {
                if (downloadEnabled && canDownload(getCurrentUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                boolean canPlay = false;
                String resourceUri = getCurrentUrl();
                CacheItem.CacheState state;
                // Streaming is offered unless the URL is already streaming, downloading,
                // downloaded, playing or paused.
                if (cacheService != null && (state = cacheService.getItemState(resourceUri)) != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED) {
                    canPlay = true;
                }
                if (canPlay) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause needs this track to be playing; stop also appears when it is paused.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService != null) {
                    if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }
            // Rewind if not already at start
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete appears whenever the file is cached, for either branch above.
            if (cacheService.isAvailable(getCurrentUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the toggled items so updateDownloadMenu and updateGotoTrackMenu can
     * change their visibility later; share is either pinned to the toolbar with its icon or
     * removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Recomputed on every menu rebuild. The go-to item shows when the service holds this playlist
     * and the playlist's current index is set and differs from the shown track; the download items
     * follow downloadEnabled and the cache state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && this.audioService != null) {
                boolean audioServicePlaylistIsValid = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(audioServicePlaylistIsValid && currentTrackIndex != -1 && currentTrackIndex != this.trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && cacheService != null && playlist != null) {
            String resourceUri = getCurrentUrl();
            AudioItem track = playlist.getItem(trackIndex);
            boolean candownload = track != null && track.isRemote() && !cacheService.isAvailable(resourceUri);
            if (downloadItem != null) {
                downloadItem.setVisible(candownload && canDownload(resourceUri));
            }
            if (cancelDownloadItem != null) {
                // Unlike updateDownloadMenu, cancel here also appears while the download is only
                // queued.
                cancelDownloadItem.setVisible(candownload && isQueuedOrDownloading(resourceUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(track != null && track.isRemote() && cacheService.isAvailable(getCurrentUrl()));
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
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                int trackNum = -1;
                // Jumps to the playlist's current index; a toast explains whether there is no
                // current track or no playlist at all.
                if (playlist != null && (trackNum = playlist.getCurrentIndex()) != -1) {
                    showTrack(trackNum);
                } else {
                    Toast.makeText(this, playlist != null ? R.string.no_current_track : R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            cacheService.setProgress2(item2.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }

                return true;

            case R.id.download:
                if (cacheService != null) {
                    String url = getCurrentUrl();
                    cacheService.downloadAutoplay(url, false);
                } else {
                    intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev391844.app598321.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.share:
                // Falls back to the activity title when there is no playlist.
                String extraText = getTitle().toString();
                if (playlist != null) {
                    String trackShareText = "";
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        String currentTitle = currentTrack.title;
                        String artistName = currentTrack.artist;
                        String albumName = currentTrack.album;
                        String releaseDate = currentTrack.date;
                        boolean hasArtist = artistName != null && artistName.length() > 0;
                        boolean hasAlbum = albumName != null && albumName.length() > 0;
                        boolean hasDate = releaseDate != null && releaseDate.length() > 0;
                        // For title "Ep 5", artist "A", no album and a parseable date, the text
                        // becomes "Ep 5 (A, <date>) " followed by the URL; a date that DateParser
                        // cannot read is left out.
                        if (hasArtist || hasAlbum || hasDate) {
                            currentTitle += " (";
                            if (hasArtist) {
                                currentTitle += artistName;
                                if (hasAlbum) {
                                    currentTitle += ", " + albumName;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(releaseDate);
                                    if (d != null) {
                                        currentTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                currentTitle += albumName;
                                if (hasDate) {
                                    Date d = DateParser.parse(releaseDate);
                                    if (d != null) {
                                        currentTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(releaseDate);
                                if (d != null) {
                                    currentTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            currentTitle += ")";
                        }
                        currentTitle += " ";
                        trackShareText = currentTitle;
                        trackShareText += currentTrack.url;
                    }
                    extraText = trackShareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is wrapped in the listening_to string and offered to any app that
                // accepts plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, extraText));
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles progress, cancel and error broadcasts from the file downloader, each only for the
     * shown track's URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    long bytesProgress = intent.getLongExtra("com.mivorio.dev391844.app598321.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.mivorio.dev391844.app598321.extra.TOTAL_BYTES", 0);
                    // With a known total the text shows "x of y" and the bar tracks progress,
                    // hiding itself once progress reaches the total; with an unknown total of 0
                    // only the downloaded size is shown.
                    if (bytesTotal > 0) {
                        showStatusText(TimeFormatter.formatProgress(context, bytesProgress, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same conversion before reaching the
                        // int-based ProgressBar, so maximum and progress stay on one scale.
                        int progressBytes = TimeFormatter.toProgressValue(bytesProgress);
                        int totalBytes = TimeFormatter.toProgressValue(bytesTotal);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalBytes);
                            downloadProgress.setProgress(progressBytes);
                            downloadProgress.setVisibility(progressBytes < totalBytes ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        showStatusText(TimeFormatter.formatSize(context, bytesProgress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenu();
                }

            } else if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // Cancellation shows CANCELLED, hides the bar and makes the download item
                    // available again.
                    showCacheStatus(CacheItem.CacheState.CANCELLED);

                    hideDownloadProgress();
                    updateDownloadMenu();
                }

            } else if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }

                    // After an error the bar is hidden and the menu refreshed so the download can
                    // be requested again.
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            }
        }
    }
}
