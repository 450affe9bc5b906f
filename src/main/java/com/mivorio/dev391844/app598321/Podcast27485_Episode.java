/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services: an audio player and an audio cache. onStart loads the playlist,
 * shows the track, binds both services and registers three local broadcast receivers; onStop saves
 * the cache, unbinds and unregisters them again. Broadcasts from the services reach the receivers,
 * which first check that the event concerns the episode on screen, matched by playlist position or
 * by URL. They then update the play/pause buttons, seek bar, status text, download bar and menu
 * items. User actions leave as direct calls on a bound service or, when it is not bound, as
 * start-service intents. The fields playlist and trackIndex are shared by all of this, and the
 * shown item's URL is the key for every cache query.
 */
package com.mivorio.dev391844.app598321;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

public class Podcast27485_Episode extends MivorioActivity {
    //region Policy
    private static boolean allowDownload = true;
    /**
     * A single checker shared by every instance of this screen; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentPolicy = new ParentChecker();
    //endregion

    //region Receivers
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        /**
         * Dispatches on the action name. State changes, position ticks, track changes and errors
         * are each applied only when they match the episode on screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.STATE");
                // Defaults to 0 when the extra is absent, so such a broadcast fails the type check
                // below and takes the reset branch.
                int playerType = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev391844.app598321.extra.CURRENT_ITEM");

                // Four conditions must all hold: the broadcast is from player type 2, this screen
                // has a playlist, the playlist's current index is the shown track, and the
                // broadcast item is the same as that playlist item. Any other state broadcast
                // means playback belongs elsewhere, so this screen falls back to idle controls.
                if (playerType == 2
                        && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameItem(playlist.getCurrentItem())) {
                    // The STATE extra must be the name of a PlayerState constant, because
                    // Enum.valueOf throws for a null or an unknown name.
                    updateControls(AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing);
                    // NONE is only a placeholder; every branch that reaches setCacheStatus below
                    // has replaced it.
                    CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                    if (playerState == AudioService.PlayerState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        String file = getCurrentFile();
                        // The cache's own state wins when it is not NONE, so a downloaded file
                        // playing shows DOWNLOADED rather than PLAYING; with no cache entry the
                        // label is PLAYING.
                        cacheState = getCacheState(file, CacheItem.CacheState.PLAYING);
                    } else if (playerState == AudioService.PlayerState.Paused) {
                        // Pausing makes the elapsed-time text blink until the next state change
                        // calls stopBlink.
                        startBlink();
                        cacheState = CacheItem.CacheState.PAUSED;
                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        // A stop puts the seek bar back at 0 and the time at 0:00; the label then
                        // comes from the cache, or STOPPED when the cache has no entry.
                        resetProgress();
                        stopBlink();
                        String file = getCurrentFile();
                        cacheState = getCacheState(file, CacheItem.CacheState.STOPPED);
                    } else if (playerState == AudioService.PlayerState.Preparing) {
                        // The buffering message appears only for a remote item the cache does not
                        // hold yet. The early return keeps setCacheStatus from overwriting that
                        // message.
                        stopBlink();
                        if (Podcast27485_Episode.this.playlist != null) {
                            AudioItem item = Podcast27485_Episode.this.playlist.getItem(Podcast27485_Episode.this.trackIndex);
                            if (item != null && item.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isAvailable(item.url)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                        return;
                    } else {
                        // Any other player state leaves the status text as it is.
                        return;
                    }
                    setCacheStatus(cacheState);
                    if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
                        // Once playback is running, the go-to-track menu entry may need to change
                        // visibility.
                        updateGotoTrackItem();
                    }
                }
                else {
                    // Reached when the broadcast concerns another player, playlist or track, so
                    // this screen drops to a stopped look.
                    resetProgress();
                    updateControls(false);
                    stopBlink();
                }

            } else if ("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILE");
                // Position ticks for other files are ignored; isCurrentFile also rejects a null or
                // empty FILE extra.
                if (isCurrentFile(file)) {
                    int seekTo = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.SEEK_POSITION", 0);
                    // getSeekBar looks the view up on demand, which matters after onStop has
                    // cleared the field.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekTo);
                        setCurrentTime(TimeFormatter.formatMillis(seekTo));
                    }
                    if (audioCacheService != null) {
                        // Stores the position per file in the cache, so reopening the episode
                        // later restores the seek bar from it.
                        audioCacheService.setProgress2(file, seekTo);
                    }
                }
            } else if ("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for the now playing text
            } else if ("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra gives -1. That differs from any shown index, but showTrack then
                // returns at once because getItem yields no item.
                int track = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", -1);
                // The screen follows the player onto a new track only when the service plays this
                // very playlist and the new index differs from the one shown.
                if (track != trackIndex && isPlaylistActive()) {
                    showTrack(track);
                }
            } else if ("com.mivorio.dev391844.app598321.broadcast.ERROR".equals(action)) {
                // A playback error is shown as the ERROR label only while the audio service is
                // bound.
                if (audioService != null)
                {
                    setCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to the file downloader's progress, cancel and error broadcasts. Each is applied only
     * when its FROM_URI equals the URL of the episode on screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                // A null or empty URI, or one for another episode, ends handling here.
                // getCurrentFile returns an empty string when there is no item, which never equals
                // a non-empty URI.
                if (fromUri == null || fromUri.length() == 0 ||
                        !fromUri.equals(getCurrentFile()))
                    return;

                long progress = intent.getLongExtra("com.mivorio.dev391844.app598321.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.mivorio.dev391844.app598321.extra.TOTAL_BYTES", 0);
                // When the total size is known, the text shows "x of y" and a bar tracks it;
                // otherwise only the bytes so far are shown.
                if (total > 0) {
                    setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                    // show progress bar
                    int iprogressMB = TimeFormatter.toProgressValue(progress);
                    // Both byte counts go through the same conversion, so max and progress stay on
                    // one scale. The bar stays visible while progress is below total and hides
                    // once they are equal.
                    int itotalMB = TimeFormatter.toProgressValue(total);
                    if (downloadProgress == null)
                    {
                        // Looked up lazily and kept in the field; hideDownloadProgress uses the
                        // same field.
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null)
                    {
                        downloadProgress.setMax(itotalMB);
                        downloadProgress.setProgress(iprogressMB);
                        downloadProgress.setVisibility(iprogressMB < itotalMB ? View.VISIBLE : View.GONE );
                    }
                }
                else {
                    // Without a known total (0 or missing) only a size string is shown, and the
                    // bar is left as it was.
                    setStatusMessage(TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
                }
                // The download and cancel menu entries depend on the file's cache state, which
                // changes during a download.
                updateMenuItems();
            } else if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 ||
                        !fromUri.equals(getCurrentFile()))
                    return;

                setCacheStatus(CacheItem.CacheState.CANCELLED);
                hideDownloadProgress();
                updateMenuItems();
            } else if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 ||
                        !fromUri.equals(getCurrentFile()))
                    return;

                final String errorMessage =
                        intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
                // A non-empty error text from the downloader replaces the generic ERROR label.
                if (errorMessage != null && errorMessage.length() > 0) {
                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
                }
                else {
                    setCacheStatus(CacheItem.CacheState.ERROR);
                }
                hideDownloadProgress();
                updateMenuItems();
            }
        }
    }

    /**
     * Reacts to the audio cache's broadcasts. Apart from LOADED and STATUS_CHANGE, which use other
     * extras, each is filtered by its FROM_URI against the episode on screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
                // Only loads of the two cache files named elsewhere in this class (setCurrentFile
                // and mergeAndDeleteFile) refresh the menu.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast27485_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 ||
                        !fromUri.equals(getCurrentFile()))
                    return;
                updateMenuItems();
            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 ||
                        !fromUri.equals(getCurrentFile()))
                    return;
                hideDownloadProgress();

                updateMenuItems();
                setCacheStatus(CacheItem.CacheState.DOWNLOADED);

                // Records the file as DOWNLOADED, together with the live playback position when
                // this track is playing or paused.
                syncCacheAndDownload(fromUri);
            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 ||
                        !fromUri.equals(getCurrentFile()))
                    return;

                // A short "deleted" message appears first, and the delayed task below puts the
                // normal status back.
                setStatusMessage(context.getString(R.string.status_deleted));
                if (mainHandler != null) {
                    // The task reads the fields when it runs, 4500 ms later. If onStop has nulled
                    // both services by then, no status is set and only the menu is refreshed.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Priority is playing, then paused, then whatever state the cache
                            // reports for the file.
                            if (audioService != null)
                            {
                                if (audioService.isPlaying())
                                {
                                    setCacheStatus(CacheItem.CacheState.PLAYING);
                                }
                                else if (audioService.isPaused())
                                {
                                    setCacheStatus(CacheItem.CacheState.PAUSED);
                                }
                                else if (audioCacheService != null)
                                {
                                    setCacheStatus(audioCacheService.getItemState(getCurrentFile()));
                                }
                            }
                            else if (audioCacheService != null)
                            {
                                setCacheStatus(audioCacheService.getItemState(getCurrentFile()));
                            }
                            updateMenuItems();
                        }
                    }, 4500);
                }

                String toastMessage = context.getString(R.string.downloaded_file_deleted);
                // The toast is shown straight away, while the status text keeps the deleted
                // message until the delayed task runs.
                Toast.makeText(Podcast27485_Episode.this, toastMessage, Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 ||
                        !fromUri.equals(getCurrentFile()))
                    return;

                setCacheStatus(CacheItem.CacheState.CANCELLED);
                updateMenuItems();
            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 ||
                        !fromUri.equals(getCurrentFile()))
                    return;

                final String errorMessage =
                intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
                // A non-empty error text from the cache service is shown instead of the generic
                // ERROR label.
                if (errorMessage != null && errorMessage.length() > 0) {
                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
                }
                else {
                    setCacheStatus(CacheItem.CacheState.ERROR);
                }
                updateMenuItems();

            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILE");
                // This broadcast carries the file under FILE rather than FROM_URI, with the same
                // empty and mismatch filtering.
                if (file == null || file.length() == 0 ||
                    !file.equals(getCurrentFile()))
                    return;

                final String status = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.STATUS");
                if (status != null) {
                    // STATUS must name a CacheState constant, because valueOf throws for unknown
                    // names.
                    CacheItem.CacheState itemState = CacheItem.CacheState.valueOf(status);

                    setCacheStatus(itemState);
                    updateMenuItems();
                }
            }
        }
    }
    //endregion

    //region ClickListeners
    final class PlayClickListener implements View.OnClickListener {
        /**
         * Plays with the player type read from preferences in onStart, then logs a play event.
         */
        @Override
        public void onClick(View v) {
            playEpisode(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast27485");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // pausePlayback acts only when the service is on this exact track; otherwise the tap
            // does nothing.
            pausePlayback();
        }
    }
    //endregion

    //region Object Lifetime
    @Override
    protected boolean getHandleCustomWindowColor() {
        // Tells the base class not to apply its custom window color to this screen.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource rather than from code.
        final Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onDelayedAdLoad() {
        // Lets the base class run its delayed work first, then loads an ad into the content ad
        // layout.
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this as a detail screen for the base class.
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable according to the shared ParentChecker for the "material" style.
        return parentPolicy.isReachable(this, "material");
    }

    /**
     * -1 means not resolved yet; onCreate resolves it once and showTrack uses it in the analytics
     * label.
     */
    int themeId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first, and with it the setContentView override that inflates
        // audio_episode_main, so the view lookups below find their views.
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers and before onStop unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast27485_activity_title);

        // inflate the controls layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is swapped for the episode controls. With NO_ID as the inflated id, the
            // inflated root keeps the id from its own layout.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // The play button both plays on tap and opens the context menu on long press.
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // Pause gets the same pairing: a tap pauses and a long press opens the context menu.
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // The surrounding button area also opens the context menu; updateControls later swaps
            // its click listener between play and pause.
            registerForContextMenu(buttonsView);
        }

        if (themeId == -1) {
            // Resolved only once, because themeId keeps its value after the first pass.
            themeId = AppInitializer.getActivityIndex(this, "com.mivorio.dev391844.app598321.Podcast27485");
        }

        if (savedInstanceState != null) {
            // Restores the index saved by onSaveInstanceState under "Track".
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // The starting track comes from the launching intent, with -1 when the extra is
                // missing.
                int startTrack = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast27485_PlaylistManager.getCurrentPlaylist();
                showTrack(startTrack);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor to derive the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView(){
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Stored, so later getIntent calls in onStart see the newest request.
            setIntent(intent);

            // The current playlist is taken only when the manager has one; otherwise the old
            // playlist stays.
            Playlist newPlaylist = Podcast27485_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // The view changes only when the intent names a track.
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    public void onStart() {
        // Runs on every start, since onStop tears down the service bindings and receivers.
        super.onStart();

        if (playlist == null) {
            playlist = Podcast27485_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // If we weren't saved from a previous destroy cycle, then we may not
            // have any track info, so fill it in via the Intent if possible
            if (trackIndex != -1) {
                // We were saved for a destroy cycle, just display existing state
                showTrack(trackIndex);
            } else {
                // We must be starting for the first time, grab the intent data and initialize
                Intent intent = getIntent();
                if (intent != null) {
                    int startTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (startTrack != -1) {
                        showTrack(startTrack);
                    }
                }
            }
        }

        // Read again on every start, so a change made in the preferences screen takes effect on
        // return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to AudioService
        if (!audioServiceConnected && !audioBindRequested) {
            // The requested flag blocks a second bind while one is still pending; onStop clears
            // both flags.
            audioBindRequested = true;
            Intent serviceIntent =
                    new Intent("com.mivorio.dev391844.app598321.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is the same value this class checks for in state broadcasts and sets
            // in playEpisode.
            serviceIntent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent serviceIntent =
                    new Intent("com.mivorio.dev391844.app598321.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT raises its priority while it is bound.
            startService(serviceIntent);
            bindService(serviceIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceConnected && audioCacheService != null) {
            // When already connected, this repeats what cacheServiceConnection does on connect:
            // select the shared cache file and fold the per-podcast file into it.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDeleteFile("Podcast27485_cache.dat");
        }

        // register receivers
        if (audioServiceReceiver == null) {
            // Each receiver is built and registered only while its field is null, so a start
            // registers each at most once; onStop unregisters them and clears the fields.
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev391844.app598321.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            // Registers four downloader actions, and FileDownloaderReceiver handles PROGRESS,
            // CANCELLED and ERROR among them.
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev391844.app598321.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            // Covers every action AudioCacheServiceReceiver handles, so download, delete, status
            // and load events reach this screen.
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
            }
        }

        // Fills the seek bar from the live player if it is already bound and on this track, and
        // from the saved cache position otherwise.
        setupSeekBar();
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
    public void onStop() {
        super.onStop();

        // Saved before the unbind below sets audioCacheService to null.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        stopBlink();

        // A bind still pending must also be undone, so the check covers requested as well as
        // connected.
        if (audioServiceConnected || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceConnected || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Unregistered here, so receivers stay active only while the screen is started.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cleared so the views are looked up again after the next start; setCacheStatus and
        // getSeekBar reload them when null.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The activity is finished before the base back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, where it restores the shown track.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    //endregion

    //region Menu Creation
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the dynamic items so updateMenuItems and updateGotoTrackItem can
        // toggle them later without rebuilding the menu.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled the share action is pinned to the toolbar with an icon;
        // otherwise it is removed from the menu.
        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-track is shown only when the service is playing this playlist, that playlist has a
        // current track, and it differs from the one shown.
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                goToTrackItem.setVisible(isActive && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        if (allowDownload && audioCacheService != null && playlist != null) {
            String file = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable here means a remote item with no cached copy. Download also needs a
            // state that is not queued, downloading, downloaded or playing; cancel needs queued or
            // downloading.
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isAvailable(file);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                // Delete is offered only for a remote item that the cache holds.
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFile()));
            }
        } else {
            // With downloads disabled, or with no cache service or playlist, all three cache
            // entries are hidden.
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
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The header is set before the service checks, so even an empty menu has its title.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or the playlist, the menu keeps only its title.
        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem itemInfo = playlist.getItem(trackIndex);
        // This branch is for a remote item that is not cached yet: download, cancel and stream
        // entries appear according to its cache state.
        if (itemInfo != null && itemInfo.isRemote() &&
                !audioCacheService.isAvailable(getCurrentFile())) {
            if (allowDownload && isDownloadable(getCurrentFile())) {
                // Both download entries are added only when downloads are allowed and the file is
                // in none of the states isDownloadable excludes.
                addContextItem(menu, Podcast27485_Episode.MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addContextItem(menu, Podcast27485_Episode.MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFile())) {
                addContextItem(menu, Podcast27485_Episode.MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            // Stream is offered only when the cache reports the file as not already streaming,
            // downloading, downloaded, playing or paused.
            if (shouldShowMenuItem(getCurrentFile())) {
                addContextItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
            }

            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addContextItem(menu, Podcast27485_Episode.MENU_PAUSE, R.string.audio_context_menu_pause);
            }

            // Stop is offered whenever the service is on this track and is playing or paused.
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addContextItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        } else {
            if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addContextItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                // Play is offered unless this track is the one currently playing, so a paused
                // track shows both play and stop.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addContextItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addContextItem(menu, Podcast27485_Episode.MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind is offered only after some progress, so a seek bar at 0 gets no rewind entry.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addContextItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }

        // Delete is offered for any file the cache holds, whichever branch ran above.
        if (audioCacheService.isAvailable(getCurrentFile())) {
            addContextItem(menu, Podcast27485_Episode.MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids are the MENU_ constants added in onCreateContextMenu; any other id goes to the
        // base class.
        switch (item.getItemId()) {
            case Podcast27485_Episode.MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each pending intent gets a fresh request code, so intents for different
                        // episodes do not replace one another.
                        int playId = RequestCodeGenerator.next();
                        PendingIntent contentIntent =
                                Podcast27485.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, playId);
                        if (audioCacheService != null) {
                            // Downloads and plays automatically through the bound service; when
                            // unbound, the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY set.
                            audioCacheService.download(getCurrentFile(), false, true, contentIntent);
                        }
                        else {
                            Intent downloadService = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadService.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentFile());
                            downloadService.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", true);
                            downloadService.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY_INTENT", contentIntent);
                            startService(downloadService);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast27485");
                    }
                }
                return true;
            }
            case Podcast27485_Episode.MENU_DOWNLOAD: {
                if (audioCacheService != null) {
                    // A plain download with autoplay off; the unbound fallback sends AUTOPLAY
                    // false.
                    audioCacheService.downloadAutoplay(getCurrentFile(), false);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case Podcast27485_Episode.MENU_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    // Cancelling needs the bound service; when it is not bound this does nothing.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case Podcast27485_Episode.MENU_PLAY: {
                playEpisode(playerType);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast27485");
                return true;
            }
            case Podcast27485_Episode.MENU_STREAM: {
                // Forces streaming no matter what the preference says, because the argument
                // reaches playEpisode's stream branch.
                playEpisode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast27485");
                return true;
            }
            case Podcast27485_Episode.MENU_PAUSE: {
                // Pausing is only sent when the service is on this exact track.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            }
            case Podcast27485_Episode.MENU_STOP: {
                if (isPlaylistActive()) {
                    // Stop goes to the service as an intent, and only when it is playing this
                    // playlist.
                    Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case Podcast27485_Episode.MENU_REWIND: {
                if (isPlaylistActive()) {
                    // Seeks to 0, then stores 0 for the service's current item, which can differ
                    // from the shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress2(audioItem.url, 0);
                        }
                    }
                    // The seek bar and time are reset only when the service is on the shown track.
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case Podcast27485_Episode.MENU_DELETE: {
                if (audioCacheService != null) {
                    // With the service bound, the delete is a direct call; otherwise a DELETE
                    // intent carries the URL.
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Jumps to the track the playlist marks as current, or shows a toast when there is no
            // current track or no playlist.
            case R.id.goto_current_track: {
                int messageId = 0;
                if (playlist != null) {
                    int currentPos = playlist.getCurrentIndex();
                    if (currentPos == -1) {
                        messageId = R.string.no_current_track;
                    } else {
                        showTrack(currentPos);
                        return true;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            case R.id.share: {
                String shareContent = "";
                // The activity title is the fallback share text and is used only when there is no
                // playlist; with a playlist but no item, the text becomes empty.
                String name = getTitle().toString();

                if (playlist != null) {
                    AudioItem item_idx = playlist.getItem(trackIndex);
                    if (item_idx != null) {
                        String title = item_idx.title;
                        String album = item_idx.album;
                        String artist = item_idx.artist;
                        String releaseDate = item_idx.date;

                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;

                        String append = "";
                        // The suffix joins album, artist and a short date with commas inside
                        // parentheses. For example album A, artist B and a parsable date give
                        // "Title (A, B, <date>) <url>".
                        if (hasAlbum || hasArtist || hasReleaseDate) {
                            append = "(";
                            if (hasAlbum) {
                                append += album;
                                if (hasArtist) {
                                    append += ", ";
                                    append += artist;
                                }
                                if (hasReleaseDate) {
                                    // An unparsable release date is left out, along with its
                                    // comma.
                                    Date date = DateParser.parse(releaseDate);
                                    if (date != null) {
                                        append += ", ";
                                        append += DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasArtist) {
                                append += artist;
                                if (hasReleaseDate) {
                                    Date date = DateParser.parse(releaseDate);
                                    if (date != null) {
                                        append += ", ";
                                        append += DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasReleaseDate) {
                                Date date = DateParser.parse(releaseDate);
                                if (date != null) {
                                    append += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            append += ")";
                            title += " " + append;
                        }
                        shareContent = title + " " + item_idx.url;
                    }
                    name = shareContent;
                }

                // share this episode
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The final text goes into the listening_to string resource and is sent as plain
                // text to whichever app the user picks.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, name));
                startActivity(intent);
                return true;
            }
            case R.id.rewind: {
                // Does the same as the context menu's rewind: seek to 0, store 0 for the service's
                // current item, and reset the bar only if this track is live.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress2(audioItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.stop: {
                // Stop is sent only when the service plays this playlist.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev391844.app598321.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    // Deletes the cached copy; when the cache service is not bound, a DELETE
                    // intent is sent instead.
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            case R.id.download: {
                if (audioCacheService != null) {
                    // Same plain download as the context menu's download entry, with autoplay off.
                    audioCacheService.downloadAutoplay(getCurrentFile(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    // Cancelling is only possible while the cache service is bound.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    //endregion

    //region View Accessors
    private SeekBar getSeekBar() {
        // Lazy lookup. The field is cleared in onStop and reassigned by setupSeekBar, so callers
        // use this rather than the field directly.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    //endregion

    //region media control
    private void showTrack(int track) {
        // An unknown index makes getItem return null, so the method returns without changing
        // trackIndex or the views.
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(track);
        if (item == null)
            return;

        // Set before anything else, because getCurrentFile and every later lookup below key off
        // trackIndex.
        trackIndex = track;

        String title = item.title;
        String description = item.description;
        String artist = null;
        String timeInfo = "";
        if (item.date != null && item.date.length() > 0) {
            Date releaseDate = DateParser.parse(item.date);
            Date toDate = new Date();
            if (releaseDate != null) {
                // A release date that parses is shown relative to now at minute granularity with
                // abbreviated units; one that does not parse is shown as the raw string.
                timeInfo = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(), toDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                timeInfo = item.date;
            }
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }

        TextView trackInfoView = (TextView) findViewById(R.id.track_text);
        if (trackIndex == -1 || playlist == null) {
            if (trackInfoView != null) {
                trackInfoView.setVisibility(View.GONE);
            }
        } else {
            // The position is shown 1-based; index 2 in a 10-item playlist is displayed as 3 of
            // 10.
            String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackInfoView != null) {
                trackInfoView.setText(trackInfo);
                trackInfoView.setVisibility(View.VISIBLE);
            }
        }
        TextView timeInfoView = (TextView) findViewById(R.id.date_text);
        if (timeInfo == null || timeInfo.length() == 0) {
            if (timeInfoView != null) {
                timeInfoView.setVisibility(View.GONE);
            }
        } else {
            if (timeInfoView != null) {
                timeInfoView.setText(timeInfo);
                timeInfoView.setVisibility(View.VISIBLE);
            }
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            // A missing description is replaced by the no_description text rather than left blank.
            descriptionView.setText(description != null ? description : getString(R.string.no_description));
        }

        TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = (View) findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        if (artist != null && artist.length() > 0) {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }

        // The status label is taken from the cache's state for this URL.
        refreshStatus(item.url);

        CacheItem.CacheState cacheState = getCacheStateOf(item.url);
        // The download bar stays visible only while this episode is downloading.
        if (cacheState != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Puts the saved playback position for this URL onto the seek bar.
        restoreDownloadProgress(item.url);

        int duration = item.duration;
        // The duration is in seconds while the bar works in milliseconds, so 300 s becomes a max
        // of 300000. That matches the millisecond positions from POSITION_CHANGED.
        if (duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(duration));

            if (getSeekBar() != null) {
                seekBar.setMax(duration * 1000);
            }
        }

        updateGotoTrackItem();

        updateMenuItems();

        // Matches buttons and status to the player's present state, as it may have changed while
        // another track was shown.
        syncWithService();

        getActivityTitleForAnalytics();
        // The analytics label includes the activity name resolved from themeId.
        Analytics.trackEvent("Podcast (" + AppInitializer.getActivityName(this, themeId) + ")", "Show Track", title);
    }

    /**
     * Exactly one of play and pause is visible, and the shared button area runs the same action as
     * the visible button.
     */
    private void updateControls(boolean isPlaying) {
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
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies the service's present state the way the STATE_CHANGED handler does, for use when no
     * broadcast has arrived. It does nothing while the service is not bound.
     */
    private void syncWithService() {
        if (audioService != null) {
            updateControls(audioService.isPlaying());

            // figure out what to show for status
            AudioService.PlayerState state = audioService.getState();

            CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
            if (state == AudioService.PlayerState.Playing) {
                setupSeekBar();

                stopBlink();

                String file = getCurrentFile();
                cacheState = getCacheState(file, CacheItem.CacheState.PLAYING);
            } else if (state == AudioService.PlayerState.Paused) {
                startBlink();

                cacheState = CacheItem.CacheState.PAUSED;
            } else if (state == AudioService.PlayerState.Stopped) {
                resetProgress();

                stopBlink();

                String file = getCurrentFile();
                cacheState = getCacheState(file, CacheItem.CacheState.STOPPED);
            }
            else if (state == AudioService.PlayerState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() &&
                            (audioCacheService == null || !audioCacheService.isAvailable(item.url))) {
                        // Buffering is shown only for a remote item with no cached copy, and the
                        // return keeps that message on screen.
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
                return;
            }
            else {
                return;
            }
            setCacheStatus(cacheState);
        }
    }

    private void resetProgress() {
        // Only the progress position is reset; the bar's max and the total time are left
        // unchanged.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isCurrentTrack() {
        // Compares with the playlist's own current index, not with the service, so it can be true
        // while the service plays something else.
        boolean isCurrentTrack = playlist != null && playlist.getCurrentIndex() == trackIndex;
        return isCurrentTrack;
    }

    private boolean isCurrentTrackPlaying() {
        // True only when the service is bound, holds this same playlist, and sits on the shown
        // track index.
        boolean isCurrentTrackPlaying = audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
        return isCurrentTrackPlaying;
    }

    private boolean isPlaylistActive() {
        // True when the service is bound and holds the same playlist as this screen, whichever
        // track it is on.
        boolean isActive = audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return isActive;
    }

    private void setupSeekBar() {
        // Always looked up again rather than lazily, so after a restart the listener below is
        // attached to the live view.
        seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isActivePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isActivePlaylist && audioService.currentTrackIndex == trackIndex;
            // A prepared player on this track is the source of truth for max, position and total
            // time.
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int seekPos = audioService.getPosition();
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.formatMillis(seekPos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the progressUpdater loop, which repeats every second until playback
                    // stops or pauses.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                // Otherwise the bar shows the position last stored for this URL in the cache, or 0
                // when none is stored.
                if (audioCacheService != null && item != null) {
                    int seekPos = audioCacheService.getProgress(item.url);
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatMillis(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. They seek the player when it is on this track, and in
                    // every case update the time text and the stored position, so a seek made
                    // before playing is used as SEEK_TO later.
                    if (fromUser && audioService != null) {
                        boolean isActivePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isActivePlaylist && audioService.currentTrackIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                }
            });

            // The pause button is shown only when the service is playing this track.
            updateControls(audioService.isPlaying() && isCurrentTrack);
        }
    }
    //endregion

    //region playlist interface

    private void updateGotoTrackItem() {
        // The visibility is recomputed, and the menu is invalidated only when it actually changes,
        // to avoid needless redraws.
        if (goToTrackItem != null) {
            boolean oldVisible = goToTrackItem.isVisible();
            boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (oldVisible != newVisible) {
                goToTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * The parameter shadows the field of the same name. The stream choice therefore follows the
     * caller's argument, not the preference, which lets MENU_STREAM force streaming.
     */
    private void playEpisode(PlayerType playerType) {
        // Nothing happens without a playlist or with an out-of-range track.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The bound service gets the playlist and autoplay before the PLAY intent arrives;
                // when it is not bound, startAudioService binds it afterwards.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            Intent intent;
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    intent = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
                    // Playback starts from the seek bar position, which is stored per URL as well.
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(item.url, seekTo);
                    }
                    // Local files and assets show PLAYING at once, with no cache lookup.
                    setCacheStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                    return;
                } else if (!item.isLiveStream() && item.isRemote()) {
                    // remote items play from the cache, stream, or get downloaded first
                    if (audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    } else {
                        // A cached remote file plays straight away. The label is STREAMING only
                        // when the service is already streaming this very file, and PLAYING
                        // otherwise.
                        if (audioCacheService.isAvailable(item.url)) {
                            intent = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress2(item.url, seekTo);
                            CacheItem.CacheState state =
                                    audioService != null &&
                                            isCurrentFile(audioService.getCurrentItem().url) &&
                                            audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                            setCacheStatus(state);
                            startAudioService(intent);
                        } else if (playerType == PlayerType.STREAM) {
                            intent = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress2(item.url, seekTo);
                            CacheItem.CacheState state =
                                    audioService != null &&
                                            isCurrentFile(audioService.getCurrentItem().url) &&
                                            audioService.isPlayingFromCache() ?
                                            CacheItem.CacheState.PLAYING :
                                            CacheItem.CacheState.STREAMING;
                            setCacheStatus(state);
                            startAudioService(intent);
                        } else if (isDownloadable(item.url)) {
                            final String url = item.url;
                            if (url != null && url.length() > 0) {
                                if (ConnectivityUtil.isExternalStorageAvailable()) {
                                    // The seek position is stored first, so playback after the
                                    // download starts from it.
                                    audioCacheService.setProgress2(item.url, getSeekPosition());

                                    // A false return from the cache service is shown to the user
                                    // as a failure to start the download.
                                    if (!audioCacheService.downloadAutoplay(url, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void startAudioService(Intent intent) {
        // The service is started as well as bound, so playback goes on after this screen unbinds
        // in onStop.
        startService(intent);
        if (!audioServiceConnected) {
            audioBindRequested = true;
            // When not bound, setupSeekBar runs later from onServiceConnected; when bound, it runs
            // at once below.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }

    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            // Same test as isCurrentTrackPlaying but without the null check on the service, which
            // the enclosing if already provides.
            boolean isActiveTrack =
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex ==
                                    trackIndex;
            if (isActiveTrack) {
                if (audioCacheService != null) {
                    // The cache is marked PAUSED before the PAUSE intent goes out, so the stored
                    // state is already PAUSED when the service acts.
                    audioCacheService.setItemState(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }
                Intent pauseIntent = new Intent("com.mivorio.dev391844.app598321.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * The ids of the context menu entries. They only need to differ from each other inside this
     * menu and are matched in onContextItemSelected.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    private static void addContextItem(ContextMenu menu, int id, int titleId) {
        // The same id is never added twice, because onCreateContextMenu may try to add pause or
        // stop from more than one condition.
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }
    }
    //endregion

    //region CacheState Monitoring And Display

    private int getSeekPosition() {
        // The value is in milliseconds, like the bar's max after setupSeekBar; with no seek bar
        // the seek position is 0.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        else {
            return 0;
        }
    }

    // the stream entry is offered only while the file is not already streaming, downloading, downloaded or in playback
    private boolean shouldShowMenuItem(String file) {
        // Without the cache service the stream entry is never offered.
        if (audioCacheService == null) return false;
        CacheItem.CacheState cacheState = audioCacheService.getItemState(file);
        return cacheState != CacheItem.CacheState.STREAMING &&
                cacheState != CacheItem.CacheState.DOWNLOADING &&
                cacheState != CacheItem.CacheState.DOWNLOADED &&
                cacheState != CacheItem.CacheState.PLAYING &&
                cacheState != CacheItem.CacheState.PAUSED;
    }

    /**
     * Mirrors the visibility rules of onPrepareOptionsMenu for updates while the menu is showing.
     * The cancel entry here follows DOWNLOADING alone and does not check allowDownload. A single
     * invalidate follows when any item changed.
     */
    private void updateMenuItems() {
        boolean invalidate = false;

        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable here means a remote item with no cached copy.
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isAvailable(file);
            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = downloadable && isDownloadable(file);
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean newVisible = downloadable && isDownloading(file);
                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean newVisible = item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFile());
                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
        } else {
            // Without the cache service or the playlist, all three entries are hidden, and only
            // those that were visible cause an invalidate.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private String getCurrentFile() {
        // Returns the shown item's URL, which is the key for every cache call and broadcast
        // filter. The empty string stands for no item.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.url;
            }
        }
        return "";
    }

    private boolean isCurrentFile(String file) {
        // Null or empty never matches, so an empty current file cannot equal an empty broadcast
        // value.
        if (file != null && file.length() > 0) {
            return file.equals(getCurrentFile());
        }
        return false;
    }

    private CacheItem.CacheState getCacheStateOf(String file) {
        // Returns NONE when the cache service is not bound.
        if (audioCacheService != null) {
            return audioCacheService.getItemState(file);
        }
        return CacheItem.CacheState.NONE;
    }

    private CacheItem.CacheState getCacheState(String file, CacheItem.CacheState ifNoneState) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getItemState(file);
        }
        // For example a DOWNLOADED file gives DOWNLOADED, while a file unknown to the cache (NONE)
        // gives the caller's fallback such as PLAYING.
        if (cacheState != CacheItem.CacheState.NONE) {
            return cacheState;
        }
        return ifNoneState;
    }

    private boolean isDownloadable(String file) {
        // Without the cache service nothing counts as downloadable.
        if (audioCacheService == null) return false;
        CacheItem.CacheState cacheState = audioCacheService.getItemState(file);
        // Any state other than the four listed allows a new download, for example NONE, CANCELLED
        // or ERROR.
        return cacheState != CacheItem.CacheState.QUEUED &&
                cacheState != CacheItem.CacheState.DOWNLOADING &&
                cacheState != CacheItem.CacheState.DOWNLOADED &&
                cacheState != CacheItem.CacheState.PLAYING;
    }

    private boolean isQueuedOrDownloading(String file) {
        // A queued download counts as in progress here, so it can be cancelled from the menus.
        if (audioCacheService == null) return false;
        CacheItem.CacheState cacheState = audioCacheService.getItemState(file);
        return cacheState == CacheItem.CacheState.QUEUED ||
                cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isDownloading(String file) {
        // Narrower than isQueuedOrDownloading; updateMenuItems uses it for the cancel entry.
        if (audioCacheService == null) return false;
        CacheItem.CacheState cacheState = audioCacheService.getItemState(file);
        return cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    private void hideDownloadProgress()
    {
        // Looked up lazily, like the other view fields, so a bar never found is simply skipped.
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void restoreDownloadProgress(String file) {
        if (audioCacheService != null) {
            // Restores the saved playback position for the file onto the seek bar. Zero or less
            // leaves the bar as it is.
            int seekPos = audioCacheService.getProgress(file);
            if (seekPos > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.formatMillis(seekPos));
            }
        }
    }

    private void refreshStatus(final String file) {
        // Nothing changes while the cache service is not bound.
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getItemState(file);
            setCacheStatus(cacheState);
        }
    }

    private void setCacheStatus(CacheItem.CacheState cacheState) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            // STOPPED and READY clear the status text; every other state shows the label its enum
            // supplies.
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY)
            {
                statusTextView.setText("");
            }
            else {
                final String statusLabel = cacheState.getLabel(this);
                statusTextView.setText(statusLabel);
            }
        }
    }

    private void setStatusMessage(String message) {
        // Writes free text into the same view that setCacheStatus uses, so whichever call comes
        // last decides what is shown.
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    private void setCurrentTime(String time) {
        // Looked up lazily; the blinker and stopBlink depend on this field being set.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        // Looked up lazily on first use.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    //endregion

    //region Progress And Colors
    /**
     * Handler for syncing the seek bar with playback
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop continues only while the view and the service exist and the player is
            // playing or paused.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isActivePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isActivePlaylist && audioService.currentTrackIndex == trackIndex;
                // Only the shown track moves the bar, so another track playing in the same
                // playlist leaves it alone.
                if (isCurrentTrack) {
                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Reschedules itself one second later only while playing, so a pause or stop ends
                // the loop; setupSeekBar starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void startBlink() {
        // Toggles the elapsed-time view on each run of the blinker.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlink() {
        // Nothing happens until currentTimeView has been looked up. When it has, the time is left
        // visible after stopping, never halfway through a blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyToolbarColor(int color) {
        // -1 means take the accent color of the toolbar theme. When the theme attribute is
        // missing, the earlier textColor stays, starting from its initial value.
        if (color == -1) {
            // determine text color related to default toolbar color and use it
            int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                color = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, styleId));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        // apply the color or default color to all texts
        ImageView playView = (ImageView) findViewById(R.id.play);
        // The play and pause icons are tinted with SRC_IN, so only their shapes take the color.
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(textColor);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(textColor);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(textColor);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(textColor);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(textColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int topColor, int bottomColor) {
        // A top color of -1 leaves the control and header backgrounds unchanged.
        if (topColor != -1) {
            toolbarColor = topColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The bottom color is passed on as the text color, and -1 again falls back to the theme
        // accent.
        applyToolbarColor(bottomColor);
    }


    //endregion

    //region Data Members
    private final Handler mainHandler = new Handler();

    /**
     * When false, onCreateOptionsMenu removes the share entry.
     */
    private boolean showShare = true;
    /**
     * Replaced in onStart by the preference value; it is the player type used when play is tapped.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Filled from the playlist manager or adopted from the service. Can be null until onStart or
     * onNewIntent finds one.
     */
    private Playlist playlist;
    /**
     * -1 means no track is shown yet. Set by showTrack and saved across instance state.
     */
    private int trackIndex = -1;

    private AudioService audioService;
    /**
     * Set when a bind is issued and cleared in onStop, which prevents duplicate binds before
     * onServiceConnected runs.
     */
    private boolean audioBindRequested;
    private boolean audioServiceConnected;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    private AudioCacheService audioCacheService;
    /**
     * Same role as audioBindRequested, for the cache service.
     */
    private boolean cacheBindRequested;
    private boolean cacheServiceConnected;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private MenuItem goToTrackItem;

    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Text and icon tint, replaced by applyToolbarColor.
     */
    private int textColor = 0xdfffffff;
    private int toolbarColor;

    private android.widget.SeekBar seekBar;
    private TextView statusTextView;

    private ProgressBar downloadProgress;


    /**
     * Flipped by each run of the blinker, so the elapsed time alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    private DelayedRunnable blinker = new DelayedRunnable(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    //endregion

    //region ServiceConnections

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service. If it yields null, the connection stays
            // marked as not connected.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceConnected = true;

            // The seek bar can now take live values when the service is on this track.
            setupSeekBar();

            if (playlist != null) {
                // We had a playlist we were looking at, so see if the service
                // is already playing on that playlist, if so then treat them as the
                // same
                Playlist activePlaylist = audioService.getPlaylist();
                // The service counts as active when it holds a non-empty playlist.
                boolean isAlreadyActive = activePlaylist != null &&
                        activePlaylist.size() != 0;
                if (isAlreadyActive) {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        // The service's instance of the same playlist is adopted, so both sides
                        // share one object and one current index.
                        playlist = activePlaylist;
                    } else if (activePlaylist.playerState == AudioService.PlayerState.Preparing ||
                            activePlaylist.playerState == AudioService.PlayerState.Playing ||
                            activePlaylist.playerState == AudioService.PlayerState.Paused) {
                        // the service is busy with its own playlist, leave it alone
                    } else {
                        // The service is idle on another playlist, so it is handed this one for
                        // later playback.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();

                // When the service is paused on the shown track, the time text starts blinking
                // right away, since no state broadcast will arrive for it.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlayerState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }

            } else {
                // With no playlist of its own, the screen takes over the service's playlist only
                // when it is non-empty, played by player type 2, and tied to this class by detail
                // class name or by id.
                Playlist activePlaylist = audioService.getPlaylist();
                boolean isAlreadyActive = activePlaylist != null &&
                        activePlaylist.size() > 0;
                boolean isAlreadyPlaying = isAlreadyActive &&
                        audioService.getPlayerType() == 2;

                if (isAlreadyActive && isAlreadyPlaying) {
                    String name = getClass().getName();
                    if (name.equals(activePlaylist.detailActivityClassName) ||
                            name.contains(activePlaylist.id)) {
                        playlist = activePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }

                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this when the connection is lost unexpectedly, not on unbindService,
            // so onStop clears the fields itself.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Marked connected even when the reference yields null; the null check below then
            // skips all setup.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceConnected = true;

            if (audioCacheService != null) {
                // Selects the shared cache file and merges the per-podcast file into it, the same
                // steps onStart performs when already connected.
                audioCacheService.setCurrentFile("audio_cache.dat");

                audioCacheService.mergeAndDeleteFile("Podcast27485_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The status label is refreshed now that the cache can report this URL's
                        // state.
                        refreshStatus(item.url);

                        // The saved position is restored only when the service is not on this
                        // track; otherwise setupSeekBar already shows the live position.
                        if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                                audioService.currentTrackIndex != trackIndex) {
                            restoreDownloadProgress(item.url);
                        }
                    }

                    // Download, cancel and delete visibility depend on the cache service, so they
                    // are recomputed once it is bound.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };
    //endregion

    //region Cache Syncing
    private void syncCacheAndDownload(String file) {
        // Nothing is recorded without a file, the cache service or the playlist.
        if (file == null || audioCacheService == null || playlist == null)
            return;

        // -1 marks "audio service not playing or paused on this track"; in that case only the
        // DOWNLOADED state is stored, with no position.
        final int offset =
                isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())
                        ? audioService.getPosition() : -1;
        // For example, with the shown track paused at 42000 ms, the cache stores 42000 together
        // with DOWNLOADED.
        if (offset != -1)
        {
            audioCacheService.setProgressAndState(file, offset, CacheItem.CacheState.DOWNLOADED);
        } else {
            audioCacheService.setItemState(file, CacheItem.CacheState.DOWNLOADED);
        }
    }

    //endregion

    @Override
    protected String getActivityTitleForAnalytics() {
        // Used as the screen title and by the play handlers, which call it before logging
        // analytics events.
        return getString(R.string.Podcast27485_activity_title);
    }
}
