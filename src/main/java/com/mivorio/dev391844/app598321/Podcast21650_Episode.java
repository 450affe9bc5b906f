/*
 * Detail screen for one podcast episode. It shows the episode's title, date, description, position
 * and cache status, and drives playback and downloads through two bound services: the audio player
 * and the audio cache. onStart loads the playlist, shows the track, binds both services and
 * registers three local broadcast receivers; onStop saves the cache, unbinds, unregisters and
 * clears the service, receiver and view fields. Playback requests are start-service intents
 * carrying a track index, player type 2 and a seek position in milliseconds. The services report
 * back through broadcasts that update the buttons, seek bar, blinking time label, status text and
 * menu items, each filtered against the shown playlist, trackIndex and track URL.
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

public class Podcast21650_Episode extends MivorioActivity {
    /**
     * Index of this podcast's activity as known to AppInitializer. onCreate resolves it when it is
     * still -1, and showTrack uses it to name the podcast in the Show Track analytics event.
     */
    int sourceId = -1;
    /**
     * Static, so shared by every instance of this screen. When false, the context menu adds no
     * download entries and onPrepareOptionsMenu hides the download, cancel and delete items.
     */
    private static boolean downloadAllowed = true;
    /**
     * Position in playlist of the episode on screen; -1 means no episode shown yet. showTrack sets
     * it only when the playlist has an item at that index, and onSaveInstanceState stores it under
     * the key Track.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false
     * it removes the item from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * Mode used by the play button and the Play context item. STREAM plays a remote file directly,
     * while any other mode makes playWithMode queue a download with autoplay. onStart reloads it
     * from PodcastPreferences each time.
     */
    private PlayerType defaultPlayMode = PlayerType.STREAM;
    /**
     * Options menu items found in onCreateOptionsMenu. They stay null until the menu is built, so
     * every updater checks them before use.
     */
    private MenuItem gotoTrackItem;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    /**
     * True once the audio connection has delivered a live service. Together with audioBinding it
     * stops onStart from binding twice and tells onStop to unbind.
     */
    private boolean serviceBound;
    /**
     * Live only between onServiceConnected and onStop or disconnect. Every use outside the
     * connection callback first checks it for null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private TextView statusView;
    private Playlist playlist;
    private ProgressBar downloadProgress;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Tint for the play and pause icons and for the time, status, track and date labels.
     * applyColorTheme replaces it with a custom color or the toolbar theme's accent, and keeps the
     * current value when neither is available.
     */
    private int accentColor = -536870913;
    /**
     * Toolbar primary color from onToolbarSwatchReady. It is also painted behind the controls and
     * the episode header.
     */
    private int toolbarColor;
    /**
     * Each receiver is non-null only while it is registered with broadcastManager. onStart creates
     * and registers one when the field is null; onStop unregisters it and sets the field back to
     * null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Posts the delayed status restore that follows a deleted-file message in
     * AudioCacheServiceReceiver.
     */
    private final Handler handler = new Handler();
    /**
     * Visibility the blinker applies to the current time label on its next run. It flips on each
     * run, so the label flashes while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * Static and shared by all instances; isParentReachable delegates to it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Set when bindService is issued for the audio service. onStop is the only place that clears
     * it, so a bind still in progress is neither repeated by onStart nor left bound after stop.
     */
    private boolean audioBinding;
    private boolean cacheBinding;
    /**
     * Set by the cache connection callback even when the service reference is empty. onStart uses
     * it to skip rebinding and instead reapply the cache file calls.
     */
    private boolean cacheBound;
    /**
     * Set in onCreate. All three receivers are registered through it, so they receive only
     * broadcasts sent through the same local manager in this process.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast21650_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Finds the seek bar on first use and caches it. onStop clears the field, so the view is
     * looked up again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The cache's own state wins unless it is NONE; otherwise the state the caller got from the
     * service is used. For example, cache DOWNLOADED with service PLAYING gives DOWNLOADED, and
     * cache NONE with service PLAYING gives PLAYING. With no cache bound the cache state counts as
     * NONE.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState serviceState) {
        CacheItem.CacheState cacheState = cacheService != null ? cacheService.getItemState(uri) : CacheItem.CacheState.NONE;
        return cacheState != CacheItem.CacheState.NONE ? cacheState : serviceState;
    }

    /**
     * A customColor of -1 means no custom color. In that case the accent comes from the theme
     * referenced by the toolbar_theme attribute, and if that attribute resolves to 0 the previous
     * accentColor stays. Each target view is tinted only if it exists in the current layout.
     */
    private void applyColorTheme(int customColor) {
        if (customColor != -1) {
            accentColor = customColor;
        } else {
            int resource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resource != 0) {
                accentColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, resource));
            }
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        if(img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView img2 = (ImageView) findViewById(R.id.pause);
        if(img2 != null) {
            img2.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvCurrTime = (TextView) findViewById(R.id.time_current);
        if (tvCurrTime != null) {
            tvCurrTime.setTextColor(accentColor);
        }

        TextView tvStatus = (TextView) findViewById(R.id.status_text);
        if (tvStatus != null) {
            tvStatus.setTextColor(accentColor);
        }

        TextView tvTotalTime = (TextView) findViewById(R.id.time_total);
        if (tvTotalTime != null) {
            tvTotalTime.setTextColor(accentColor);
        }

        TextView tvTrackNum = (TextView) findViewById(R.id.track_text);
        if (tvTrackNum != null) {
            tvTrackNum.setTextColor(accentColor);
        }

        TextView tvDate = (TextView) findViewById(R.id.date_text);
        if (tvDate != null) {
            tvDate.setTextColor(accentColor);
        }
    }

    /**
     * Starting the service as well as binding to it keeps the player running after this screen
     * unbinds in onStop. When already bound, the started intent alone carries the command and
     * refreshSeekBar updates the bar at once; otherwise onServiceConnected refreshes it once the
     * connection arrives.
     */
    private void startPlayerService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshSeekBar();
        }
    }

    /**
     * Adds an item in group 0 with order 0 only when no item with that id is present, so an id
     * already in the menu is never added twice.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * Connects the audio player to this screen and reconciles the screen's playlist with the one
     * the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. If that reference is empty, the
            // method returns with serviceBound still false, so nothing on screen is updated.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) return;
            serviceBound = true;
            refreshSeekBar();
            // When this screen already has a playlist, it decides whether to hand that playlist to
            // the service, leave the service alone, or adopt the service's instance.
            if (playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // The service has no tracks, so it takes this screen's playlist and player type 2.
                // The STATE_CHANGED handling in AudioServiceReceiver reacts only to player type 2.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(svcPlaylist)) {
                    AudioService.PlayerState ps = svcPlaylist.playerState;
                    if (ps != AudioService.PlayerState.Preparing &&
                            ps != AudioService.PlayerState.Playing &&
                            ps != AudioService.PlayerState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Same playlist: this screen switches to the service's instance, so
                    // getCurrentIndex reflects the track the service is on.
                    playlist = svcPlaylist;
                }
                // Rebuilds the options menu so onPrepareOptionsMenu recomputes the go-to-track
                // item against the new service and playlist.
                supportInvalidateOptionsMenu();
                // If the service is paused on the shown track and on the same item, the time label
                // starts blinking right away instead of waiting for the next state broadcast.
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlayerState.Paused) {
                    AudioItem audio = playlist.getCurrentItem();
                    if (audio != null &&
                            audio.isSameItem(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // This screen has no playlist yet. It adopts the service's non-empty playlist only
                // for player type 2 and only when the playlist's detailActivityClassName equals
                // this class name or this class name contains the playlist id. It then shows the
                // service's current track.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String clsName = Podcast21650_Episode.this.getClass().getName();
                        if (clsName.equals(audioServicePlaylist.detailActivityClassName) ||
                                clsName.contains(audioServicePlaylist.id)) {
                            playlist = audioServicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Connects the cache service, which holds per-URL download state and saved positions. Once
     * connected, it refreshes status, position and menu items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cacheBound is set even when the reference is empty, which stops onStart from binding
            // again until onStop resets it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                // Makes audio_cache.dat the current file and calls mergeAndDeleteFile with this
                // podcast's own file name. onStart repeats the same pair when the cache is already
                // bound.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDeleteFile("Podcast21650_cache.dat");
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(trackIndex);
                    if (audio != null) {
                        updateStatusFor(audio.url);

                        // The saved position is applied only when no audio service is bound, or
                        // when the service is on another playlist or track. When the service is on
                        // this track, its live position from refreshSeekBar is not overwritten by
                        // stored data.
                        boolean restoreProgressNeeded = audioService == null;
                        if (!restoreProgressNeeded) {
                            Playlist svcPlaylist = audioService.getPlaylist();
                            restoreProgressNeeded = !playlist.isSamePlaylist(svcPlaylist) ||
                                    audioService.currentTrackIndex != trackIndex;
                        }
                        if (restoreProgressNeeded) {
                            restoreProgress(audio.url);
                        }
                    }
                    // Download, cancel and delete visibility depends on cache state, which is
                    // known only from this point on.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Each run flips the current time label between visible and invisible. When it repeats depends
     * on DelayedRunnable; startBlinking and stopBlinking control it.
     */
    private DelayedRunnable blinker = new DelayedRunnable(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs on the seek bar's message queue. It updates the bar and label only while the service is
     * playing or paused on this playlist and track. It posts itself again after 1000 ms only while
     * playing, so a pause ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null &&
                    audioService != null &&
                    (audioService.isPlaying() ||
                            audioService.isPaused())) {
                boolean svcIsPlaylist = playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrTrack = svcIsPlaylist &&
                        audioService.currentTrackIndex == trackIndex;
                if (isCurrTrack) {
                    int timeNow = audioService.getPosition();
                    // A position of 0 or below is shown as 0:00. A positive value in milliseconds,
                    // such as 65000, is shown through formatMillis.
                    if (timeNow > 0) {
                        seekBar.setProgress(timeNow);
                        setCurrentTimeText(TimeFormatter.formatMillis(timeNow));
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

    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Click handler for the play button, also installed on the controls container while nothing is
     * playing. It plays in the preferred mode and records a Play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playWithMode(defaultPlayMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast21650");
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Click handler for the pause button, also installed on the controls container while playing.
     * pauseCurrentTrack does nothing unless the service is on this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pauseCurrentTrack();
        }
    }

    /**
     * False without a cache service. Otherwise true for any state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING. For example, NONE gives true and QUEUED gives false.
     */
    private boolean canDownload(String uri_) {
        if (cacheService == null) return false;
        CacheItem.CacheState state = cacheService.getItemState(uri_);
        return state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Fills every text view for the playlist item at track and then syncs status, seek bar, total
     * time, menu items and player controls. An index with no item leaves the screen and trackIndex
     * unchanged.
     */
    private void showTrack(int track) {
        if (playlist != null) {
            AudioItem audio;
            audio = playlist.getItem(track);
            if (audio != null) {
                trackIndex = track;
                String title = audio.title;
                String description = audio.description;
                String artist = "";
                String date = "";

                // A date that parses is shown relative to now with minute resolution and
                // abbreviated units. A date that does not parse is shown as the raw string, and an
                // empty or null date hides the date view.
                if (audio.date != null && audio.date.length() > 0) {
                    Date created = DateParser.parse(audio.date);
                    if (created != null) {
                        Date today = new Date();
                        CharSequence c = DateUtils.getRelativeTimeSpanString
                                (created.getTime(),
                                        today.getTime(),
                                        60000L,
                                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        date = c.toString();
                    } else {
                        date = audio.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                // The track label takes the 1-based position and the playlist size. For example,
                // trackIndex 2 in a playlist of 7 passes 3 and 7 to the x_of_y string.
                if (trackIndex != -1 && playlist != null) {
                    String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackLabel);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description is replaced by the no_description string. An empty string
                    // is shown as is.
                    if(description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionView.setText(description);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = (View) findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // The status comes from the cache state. The download bar is hidden unless this
                // track is downloading, so a bar left from another episode disappears.
                updateStatusFor(audio.url);
                if (getCacheStatus(audio.url) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Restores the stored position first; syncPlaybackState below can then replace it
                // with the live position when the service is on this track.
                restoreProgress(audio.url);

                // Duration is in seconds, but the seek bar works in milliseconds. For example,
                // 1800 seconds shows 30:00 through formatSeconds and sets the bar max to 1800000.
                // A duration of 0 leaves both unchanged.
                if (audio.duration > 0) {
                    String total = TimeFormatter.formatSeconds(audio.duration);
                    setTotalTimeText(total);
                    if (getSeekBar() != null) {
                        seekBar.setMax(audio.duration * 1000);
                    }
                }
                // Menu items and play controls depend on trackIndex, so they are refreshed after
                // it changes.
                updateGotoTrackItem();
                updateDownloadMenuItems();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppInitializer.getActivityName(this, sourceId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True when both services' view agrees: the audio service is bound and holds the same playlist
     * as this screen, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False without a cache service. Unlike isQueuedOrDownloading, a QUEUED item does not count.
     */
    private boolean isDownloading(String uri_) {
        if (cacheService == null) return false;
        CacheItem.CacheState state = cacheService.getItemState(uri_);
        return state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the shown track. After the service playlist
     * is adopted, that index is the service's.
     */
    private boolean isCurrentTrackIndex() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) return false;
        CacheItem.CacheState state = cacheService.getItemState(uri);
        return state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True when the service holds this playlist and its currentTrackIndex is the shown track, in
     * any player state. Callers add isPlaying or isPaused checks where they need them.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * A null or empty URI never matches, so broadcasts without a file name are ignored even when
     * no episode is shown.
     */
    private boolean isCurrentTrackFile(String uri_) {
        boolean match = (uri_ != null && uri_.length() > 0 &&
                uri_.equals(getCurrentFileUri()));
        return match;
    }

    /**
     * NONE when the cache service is not bound, so callers treat an unbound cache like an unknown
     * file.
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            status = cacheService.getItemState(uri);
        }
        return status;
    }

    /**
     * Only acts when the service is on this playlist and track. It marks the file PAUSED in the
     * cache before sending the PAUSE action, so the cache state is already PAUSED when the
     * service's state broadcast arrives.
     */
    private void pauseCurrentTrack() {
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setItemState(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }


    /**
     * Starts playback of the shown track in the given mode. It returns without effect when there
     * is no playlist or trackIndex is out of range.
     */
    private void playWithMode(PlayerType playerType) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The playlist is handed to a bound service before the PLAY intent, so the intent's
        // TRACK_INDEX refers to this playlist. Autoplay is switched on at the same time.
        if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem audio = playlist.getItem(trackIndex);
        if (audio == null) return;

        // Local files and assets play at once from the seek bar position. That position is also
        // saved as the file's progress in the cache.
        if (audio.isLocalFile() || audio.isAsset()) {
            Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);

            // The seek bar works in milliseconds, so SEEK_TO carries the position in milliseconds.
            // For example, a bar at 90000 asks the service to start at 1:30.
            int progress = getSeekPosition();
            intent.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", progress);
            if (cacheService != null) {
                cacheService.setProgress2(audio.url, progress);
            }
            updateStatusText(CacheItem.CacheState.PLAYING);
            startPlayerService(intent);
        } else if (!audio.isLiveStream() && audio.isRemote()) {
            if(cacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache,
                        Toast.LENGTH_LONG).show();
                return;
            }
            if(cacheService.isAvailable(audio.url)) {
                // file in cache so play cached version
                Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);

                int progress = getSeekPosition();
                intent.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", progress);
                cacheService.setProgress2(audio.url, progress);
                CacheItem.CacheState svcState = CacheItem.CacheState.PLAYING;
                // The status shows STREAMING instead of PLAYING when the bound service is already
                // streaming this same file.
                if (audioService != null && isCurrentTrackFile(audioService.getCurrentItem().url)
                        && audioService.isStreaming()) {
                    svcState = CacheItem.CacheState.STREAMING;
                }
                updateStatusText(svcState);
                startPlayerService(intent);
            } else {
                CacheItem.CacheState serviceState;
                // Not cached and STREAM mode: plays over the network. The status shows PLAYING
                // instead of STREAMING when the service is already playing this file from cache.
                if(playerType == PlayerType.STREAM) {
                    Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);

                    int progress = getSeekPosition();
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", progress);
                    cacheService.setProgress2(audio.url, progress);
                    serviceState = CacheItem.CacheState.STREAMING;
                    if (audioService != null && isCurrentTrackFile(audioService.getCurrentItem().url) &&
                            audioService.isPlayingFromCache()) {
                        serviceState = CacheItem.CacheState.PLAYING;
                    }
                    updateStatusText(serviceState);
                    startPlayerService(intent);
                } else {
                    if (canDownload(audio.url)) {
                        String uri_ = audio.url;
                        if (uri_ != null && uri_.length() > 0 ) {
                            if (ConnectivityUtil.isExternalStorageAvailable()) {
                                cacheService.setProgress2(audio.url, getSeekPosition());
                                if(!cacheService.downloadAutoplay(uri_, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the seek bar position in milliseconds, or 0 when the bar is not in the layout.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * STOPPED and READY clear the status text; any other state shows its label. The status view is
     * looked up once and cached until onStop.
     */
    private void updateStatusText(CacheItem.CacheState state) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (state == CacheItem.CacheState.STOPPED ||
                    state == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * The playing flag decides which button shows and what a tap on the controls container does.
     * For example, true shows pause, hides play, and makes the container pause; false does the
     * reverse.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns an empty string when no item is shown. Callers compare broadcast URIs against it,
     * and isCurrentTrackFile rejects empty values.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem audio = playlist.getItem(trackIndex);
            if (audio != null) {
                return audio.url;
            }
        }
        return "";
    }

    /**
     * Leaves the status text unchanged when the cache service is not bound.
     */
    private void updateStatusFor(String uri) {
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getItemState(uri);
            updateStatusText(state);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the stored position only when it is above 0, so an episode never started keeps
     * whatever the bar showed before.
     */
    private void restoreProgress(String uri) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                String timeNow = TimeFormatter.formatMillis(progress);
                setCurrentTimeText(timeNow);
            }
        }
    }

    /**
     * The go-to-track item shows when the service plays this playlist and its current index
     * differs from the shown track. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean currentVisibility = gotoTrackItem.isVisible();
            boolean newVisibility = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    !isCurrentTrackIndex();
            if (currentVisibility != newVisibility) {
                gotoTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets download, cancel and delete visibility from the cache state of the shown track.
     * forceUpdate collects changes so the menu is invalidated once at most. Example: a remote,
     * uncached file in DOWNLOADING hides download (canDownload is false), shows cancel, and hides
     * delete because it is not yet available.
     */
    private void updateDownloadMenuItems() {
        boolean forceUpdate = false;
        if (cacheService != null && playlist != null) {
            String uri = getCurrentFileUri();

            AudioItem audio = playlist.getItem(trackIndex);
            // A file is downloadable when the item is remote and the cache does not hold a copy.
            boolean itemDownloadable = audio != null && audio.isRemote() &&
                    !cacheService.isAvailable(uri);
            if (downloadItem != null) {
                boolean old = downloadItem.isVisible();
                boolean newVisibility = itemDownloadable &&
                        canDownload(uri);
                if (old != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    forceUpdate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean old = cancelDownloadItem.isVisible();
                boolean newVisibility = itemDownloadable && isDownloading(uri);
                if (old != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    forceUpdate = true;
                }
            }

            if (deleteItem != null) {
                boolean old = deleteItem.isVisible();
                boolean newVisibility = audio != null && audio.isRemote() &&
                        cacheService.isAvailable(getCurrentFileUri());
                if (old != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    forceUpdate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                forceUpdate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                forceUpdate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                forceUpdate = true;
            }
        }
        if (forceUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    // Brings the controls in line with the audio service's current state.
    private void syncPlaybackState() {
        // When the service is bound but not on this playlist and track, the screen shows the play
        // button and stops blinking, whatever the service is doing elsewhere.
        if (audioService != null) {
            if (!isPlayingCurrentTrack()) {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
            AudioService.PlayerState ps = audioService.getState();
            if (ps == AudioService.PlayerState.Playing) {
                refreshSeekBar();
                stopBlinking();
                updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
            } else if (ps == AudioService.PlayerState.Paused) {
                startBlinking();
                updateStatusText(CacheItem.CacheState.PAUSED);
            } else if (ps == AudioService.PlayerState.Stopped) {
                resetProgress();
                stopBlinking();
                updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
            } else if (ps == AudioService.PlayerState.Preparing) {
                stopBlinking();
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null && audioItem.isRemote()) {
                        if(cacheService == null || !cacheService.isAvailable(audioItem.url))  {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    private void setStatusText(String status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(status);
        }
    }

    /**
     * Sets the bar to 0 and the label to 0:00. Used when playback stops or the service moves to
     * another item.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks up the seek bar again on every call because onStop clears the field. It then loads
     * position and duration from the service when it is prepared on this track, or otherwise from
     * the cache's saved progress, and attaches the user-seek listener.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean svcIsPlaylist = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrTrack = svcIsPlaylist &&
                    audioService.currentTrackIndex == trackIndex;
            boolean loaded = audioService.isPrepared();
            // Both duration and position come from the service in milliseconds. For example,
            // 125000 shows 2:05 through formatMillis.
            if (loaded && isCurrTrack) {
                seekBar.setMax(audioService.getDuration());
                int timeNow = audioService.getPosition();
                String currTime;
                if (timeNow > 0) {
                    seekBar.setProgress(timeNow);
                    currTime = TimeFormatter.formatMillis(timeNow);
                } else {
                    seekBar.setProgress(0);
                    currTime = "0:00";
                }
                setCurrentTimeText(currTime);

                int duration = audioService.getDuration();
                String total = "0:00";
                if (duration > 0) {
                    total = TimeFormatter.formatMillis(duration);
                }
                setTotalTimeText(total);

                // While playing, the periodic updater is scheduled to keep the bar moving.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem audio = null;
                if (playlist != null) {
                    audio = playlist.getItem(trackIndex);
                }
                if (cacheService != null && audio != null) {
                    int progress = cacheService.getProgress(audio.url);
                    String currTime = "0:00";
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        currTime = TimeFormatter.formatMillis(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currTime);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Only user drags are handled. The service seeks only when it is on this track, but
            // the label and the cache's saved progress update either way, so the next play starts
            // from the dragged point. Without a bound service nothing happens.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onStopTrackingTouch(SeekBar seekBar) { }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean svcIsPlaylist = playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrTrack = svcIsPlaylist &&
                                    audioService.currentTrackIndex == trackIndex;
                            if (isCurrTrack) {
                                audioService.seekTo(progress);
                            }
                            String currTime = TimeFormatter.formatMillis(progress);
                            setCurrentTimeText(currTime);
                            if (cacheService != null) {
                                cacheService.setProgress2(getCurrentFileUri(), progress);
                            }
                        }
                    }
                }
            });

            // Shows pause only when the service is playing and on this track.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrTrack);
        }
    }

    /**
     * Restarts the blinker; stopBlinking later cancels it.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops only when the time label has been looked up. The label is forced visible so it is not
     * left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null &&
                currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles broadcasts from the audio service: state, position, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The STATE extra must be a PlayerState name, because Enum.valueOf throws on null or
            // unknown names.
            if ("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 0);
                AudioItem audio = intent.getParcelableExtra("com.mivorio.dev391844.app598321.extra.CURRENT_ITEM");
                // State changes apply only to player type 2, with this screen's current index on
                // the shown track and the reported item equal to the playlist's current item. Any
                // other report resets the controls to stopped.
                if (playerType == 2 &&
                        playlist != null &&
                        audio != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audio.isSameItem(playlist.getCurrentItem())) {
                    updatePlayPauseButtons(AudioService.PlayerState.valueOf(state) ==
                            AudioService.PlayerState.Playing);

                    if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
                        refreshSeekBar();
                        stopBlinking();
                        updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    } else if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Paused) {
                        startBlinking();
                        updateStatusText(CacheItem.CacheState.PAUSED);
                    } else if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    } else if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Preparing) {
                        stopBlinking();
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if(audioItem != null && audioItem.isRemote()) {
                                if(cacheService == null || !cacheService.isAvailable(audioItem.url))  {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                        // Returns early on Preparing, so the go-to-track item is recomputed only
                        // for Playing.
                        return;
                    }

                    if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILE");
                if (isCurrentTrackFile(uri)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        String time = TimeFormatter.formatMillis(seekPosition);
                        setCurrentTimeText(time);
                    }

                    if (cacheService != null) {
                        cacheService.setProgress2(uri, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen.
            } else if("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track when it plays this playlist and the index
                // differs from the shown one.
                int newIndex = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", -1);
                if(newIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newIndex);
                }
            } else if ("com.mivorio.dev391844.app598321.broadcast.ERROR".equals(action)) {
                // Shows the error status only when the audio service is bound.
                if(audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles download broadcasts that carry a source URI. It acts only on the URI of the shown
     * track.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    long bytes = intent.getLongExtra("com.mivorio.dev391844.app598321.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev391844.app598321.extra.TOTAL_BYTES", 0);
                    // With a known total, both byte counts pass through toProgressValue so the
                    // bar's max and progress share one scale. The bar hides once progress reaches
                    // max. Without a total, only the byte count is shown.
                    if (total > 0) {
                        String progress = TimeFormatter.formatProgress(context, bytes, total,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(progress);
                        int prog = TimeFormatter.toProgressValue(bytes);
                        int max = TimeFormatter.toProgressValue(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(prog);
                            downloadProgress.setVisibility(prog < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progress = TimeFormatter.formatSize(context, bytes,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusText(progress);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancellation shows CANCELLED, hides the bar and re-evaluates which download
                // items fit.
                String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    // A non-empty error message is shown in the error_message format; otherwise
                    // the generic ERROR label is shown.
                    String message = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Handles broadcasts from the cache service. Each branch except LOADED acts only on the shown
     * track's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
                // LOADED matters for the two cache file names used with setCurrentFile and
                // mergeAndDeleteFile, since either can change what is cached.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                                fileName.equals("Podcast21650_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already present download hides the bar, refreshes menus, shows
                // DOWNLOADED and writes that state into the cache.
                String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    updateStatusText(CacheItem.CacheState.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // A progress of -1 marks that no player is on this episode. In that case only the
                        // state is stored and the saved position is kept. Otherwise the player's
                        // position is saved with DOWNLOADED, so the cached copy resumes from the
                        // same point.
                        int progress = -1;
                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            progress = audioService.getPosition();
                        }
                        if(progress != -1) {
                            cacheService.setProgressAndState(uri, progress, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setItemState(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    // The deleted message stays for 4500 ms before the status returns to the
                    // player state, or to the cache state when nothing plays.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        updateStatusText(cacheService.getItemState(getCurrentFileUri()));
                                    }
                                } else if (cacheService != null) {
                                    updateStatusText(cacheService.getItemState(getCurrentFileUri()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    // A toast confirms the deletion as well, since the status line changes back
                    // after the delay.
                    String message = context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast21650_Episode.this, message, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS carries a CacheState name and is converted with valueOf, so a name
                // outside the enum throws. A null status is ignored.
                String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String status = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.STATUS");
                    if (status != null) {
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                        updateStatusText(state);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Finishes this screen before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Builds the controls, attaches button listeners and context menus, and resolves sourceId.
     * Playlist loading and binding happen in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast21650_activity_title);

        // The controls layout is inflated into the music_controls stub. With NO_ID, the inflated
        // view keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // The play and pause buttons and their container each open the context menu built in
        // onCreateContextMenu.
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
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        if (sourceId == -1) {
            sourceId = AppInitializer.getActivityIndex(this, "com.mivorio.dev391844.app598321.Podcast21650");
        }

        // Restores the shown track index after recreation. showTrack runs here only if a playlist
        // is already set; otherwise onStart shows the restored index after loading the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            // Takes the starting track from the TRACK_INDEX extra, where -1 means none.
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast21650_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the hardware buttons to control the music
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the toolbar theme's accent; onToolbarSwatchReady may later replace it.
        applyColorTheme(-1);
    }

    /**
     * Builds the audio context menu. Ids 11 to 19 are the keys onContextItemSelected switches on:
     * 11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18
     * rewind, 19 delete. Without a cache service or playlist, only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null &&
                playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // A remote file with no cached copy offers download, cancel, stream, pause and stop,
            // each when the cache and player states allow it.
            if (audioItem != null && audioItem.isRemote() &&
                    !cacheService.isAvailable(getCurrentFileUri())) {
                if (downloadAllowed) {
                    if (canDownload(getCurrentFileUri())) {
                        addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused. QUEUED, for example, still offers it.
                boolean unqueued = false;
                if (cacheService != null) {
                    CacheItem.CacheState state = cacheService.getItemState(getCurrentFileUri());
                    unqueued = state != CacheItem.CacheState.STREAMING &&
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING &&
                            state != CacheItem.CacheState.PAUSED;
                }
                if (unqueued) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) ) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if(audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) ) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears when the seek bar is past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (cacheService.isAvailable(getCurrentFileUri())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * A primary of -1 means no toolbar color, so the backgrounds are left alone; the accent is
     * applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if(primary != -1) {
            toolbarColor = primary;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if(view != null) {
                view.setBackgroundColor(toolbarColor);
            }
            view = (LinearLayout) findViewById(R.id.episode_header);
            if(view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(accent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Carries out the context menu ids set by onCreateContextMenu. Ids it does not handle fall
     * through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 15: // play
                playWithMode(defaultPlayMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast21650");
                return true;
            case 14: // stream
                playWithMode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast21650");
                return true;
            case 12: // download
                // Without a bound cache, the download is requested by starting the cache service
                // with the URI and autoplay false.
                if (cacheService != null) {
                    cacheService.downloadAutoplay(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 11: // download and play
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The pending intent, with a fresh request code, plays this track once the
                        // file arrives. It goes to the cache service directly, or inside a
                        // DOWNLOAD intent when not bound.
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent pendingIntent = Podcast21650.getPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.download(getCurrentFileUri(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast21650");
                    }
                }
                return true;
            case 13: // cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case 19: // delete
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            case 16: { // pause
                // Pause acts only when the service is on this track.
                if (isPlayingCurrentTrack()) {
                    pauseCurrentTrack();
                }
                return true;
            }

            case 17: { // stop
                if(isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev391844.app598321.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            // Rewind needs the service on this playlist. It seeks to 0, zeroes the saved progress
            // of the playlist's current item, and resets the bar and label only when that item is
            // the shown track.
            case 18: { // rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem current = playlist.getCurrentItem();
                            if (current != null) {
                                cacheService.setProgress2(current.url, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            String currTime = "0:00";
                            setCurrentTimeText(currTime);
                        }
                    }
                }
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses this screen for a new episode. It reloads the current playlist when the manager has
     * one and shows TRACK_INDEX when it is not -1.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist pl = Podcast21650_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
                playlist = pl;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    /**
     * Inflates the options menu and keeps references to the items other methods toggle.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if(shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles toolbar items. Stop, rewind, download, cancel and delete mirror the matching context
     * menu ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.stop: {
                if(isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev391844.app598321.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem current = playlist.getCurrentItem();
                            if (current != null) {
                                cacheService.setProgress2(current.url, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            String currTime = "0:00";
                            setCurrentTimeText(currTime);
                        }
                    }
                }
                return true;
            }
            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadAutoplay(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            // Builds share text as title, optional parenthesised artist, album and date, then the
            // URL. For example, title Ep 3, artist A, no album and a parseable date give Ep 3 (A,
            // formatted date) followed by the URL, wrapped by the listening_to string. Without a
            // playlist the screen title is shared.
            case R.id.share: {
                String episode = "";
                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        episode = current.title;
                        boolean hasArtist = current.artist != null && current.artist.length() > 0;
                        boolean hasAlbum = current.album != null && current.album.length() > 0;
                        boolean hasDate = current.date != null && current.date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            episode += " (";
                            if (hasArtist) {
                                episode += current.artist;
                                if (hasAlbum) {
                                    episode += ", " + current.album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(current.date);
                                    if (d != null) {
                                        episode += ", " + DateUtils.formatDateTime
                                                (this,
                                                        d.getTime(),
                                                        DateUtils.FORMAT_ABBREV_ALL
                                                                | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                episode += current.album;
                                if (hasDate) {
                                    Date d = DateParser.parse(current.date);
                                    if (d != null) {
                                        episode += ", " + DateUtils.formatDateTime
                                                (this,
                                                        d.getTime(),
                                                        DateUtils.FORMAT_ABBREV_ALL
                                                                | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(current.date);
                                if (d != null) { episode += DateUtils.formatDateTime
                                        (this,
                                                d.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL
                                                        | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            episode += ")";
                        }
                        episode += " " + current.url;
                    }
                } else {
                    episode = getTitle().toString();
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, episode));
                startActivity(intent);
                return true;
            }
            // Shows the playlist's current track, or a toast when there is no current track or no
            // playlist.
            case R.id.goto_current_track:
                String message = "";
                if (playlist != null) {
                    int track = playlist.getCurrentIndex();
                    if (track != -1) {
                        showTrack(track);
                        return true;
                    } else {
                        message = getString(R.string.no_current_track);
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes the go-to-track and download item visibility every time the menu is shown.
     * Download items are hidden when downloads are disallowed or the cache or playlist is missing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean sameAlbum = playlist.isSamePlaylist(audioService.getPlaylist());
                int track = playlist.getCurrentIndex();
                boolean visible = sameAlbum && track != -1 && track != trackIndex;
                gotoTrackItem.setVisible(visible);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (downloadAllowed && cacheService != null && playlist != null) {
            String uri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean itemDownloadable = audioItem != null && audioItem.isRemote() &&
                    !cacheService.isAvailable(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(itemDownloadable &&
                        canDownload(uri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(itemDownloadable &&
                        isQueuedOrDownloading(uri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() &&
                        cacheService.isAvailable(getCurrentFileUri()));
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
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the shown track so onCreate can restore it after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Shows the episode, then binds both services and registers the receivers. Each step is
     * guarded so repeated starts do not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast21650_PlaylistManager.getCurrentPlaylist();
        }
        int track = -1;
        if (playlist != null) {
            // A restored or previously shown trackIndex wins over the launch intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound but not started here; startPlayerService starts it when the
        // user plays.
        if(!serviceBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and then bound. BIND_IMPORTANT raises its priority while
        // this screen is bound.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast21650_cache.dat");
        }

        // Receivers are created and registered only when null. onStop clears them, so each start
        // registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev391844.app598321.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        // Positions the seek bar from the service or the cache if either is already bound; the
        // connection callbacks refresh it again when they arrive.
        refreshSeekBar();
    }

    /**
     * Undoes onStart. The cache is saved before its field is cleared, and both services are
     * unbound whether connected or still binding, so a pending bind is released too.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.saveCacheIfChanged(this, cacheService);
        stopBlinking();
        if (serviceBound || audioBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            audioBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The cached status and seek bar views are cleared, so later lookups find them again after
        // the next start.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this screen as a detail screen for the base activity.
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the current activity and the string material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
