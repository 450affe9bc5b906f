/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, seek,
 * download, share or delete it. Two services are involved: the audio player and the audio cache.
 * They are called directly once their connections deliver instances, and through start-service
 * intents when they are not bound. Three local broadcast receivers feed player state, position,
 * track, download and cache events back into the status text, seek bar, play/pause buttons and
 * menu items. The shared state is the playlist, the displayed trackIndex and the two service
 * references, and any of them may be null at any moment. onStart binds and registers everything,
 * onStop undoes it, and showTrack is the one place that changes which episode is displayed.
 */
package com.mivorio.dev391844.app598321;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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
 * Activity that displays details for a given podcast episode, also provides playback controls.
 */
public class Podcast21649_Episode extends MivorioActivity {
    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back, so
     * the same episode is shown after the activity is recreated.
     */
    private static final String KEY_TRACK = "Track";
    
    /**
     * Receives player broadcasts through the local broadcast manager, registered in onStart and
     * removed in onStop. It changes the controls only when the broadcast concerns the playlist
     * position and item being displayed; any other playback resets the controls to idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.STATE");
                // A missing player type defaults to 0, which fails the type 2 test below, so such
                // a broadcast is handled by the final else branch that resets the display.
                int playerType = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev391844.app598321.extra.CURRENT_ITEM");
                
                // All three must hold; a null playlist, a missing current item or another player
                // type all fall to the bottom else branch, which zeroes progress and shows the
                // play button.
                if (playerType == 2 && playlist != null && currentItem != null) {
                    // Check if the currently playing item is against the same playlist and on the same track
                    if (playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem())) {
                        // The state extra must be present and spell a PlayerState constant
                        // exactly, since Enum.valueOf throws on null or an unknown name.
                        AudioService.PlayerState state = AudioService.PlayerState.valueOf(sState);
                        updatePlayPauseButtons(state == AudioService.PlayerState.Playing);
                        if (state == AudioService.PlayerState.Playing) {
                            // setupSeekBar copies the player's position and duration when it is
                            // prepared on this track, and posts progressUpdater while the player
                            // is playing.
                            setupSeekBar();
                            stopBlink();
                            // The cache's own state for this URL, such as DOWNLOADED, wins;
                            // PLAYING is shown only when the cache reports NONE or is not bound.
                            setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
                            // The playing index may have moved, so the go-to-current-track item is
                            // recomputed and the menu rebuilt only if its visibility flips.
                            updateGotoTrackItem();
                        }
                        else if (state == AudioService.PlayerState.Paused) {
                            // startBlink schedules the blinker, so while paused the current-time
                            // label is toggled between visible and invisible each time the blinker
                            // runs.
                            startBlink();
                            setStatusState(CacheItem.CacheState.PAUSED);
                        }
                        else if (state == AudioService.PlayerState.Stopped) {
                            // Stopped returns progress to 0:00, and stopBlink cancels the blinker
                            // so the label stays visible.
                            resetProgress();
                            stopBlink();
                            setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
                        }
                        else if (state == AudioService.PlayerState.Preparing) {
                            // Preparing keeps the label steady and shows no state text unless the
                            // condition below sets the buffering message.
                            stopBlink();
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                // Buffering is shown only for remote files the cache does not
                                // hold; with the cache unbound every remote file counts as not
                                // held.
                                if (item != null && item.isRemote() && (cacheService == null || !cacheService.isAvailable(item.url))) {
                                    setStatusMessage(getString(R.string.buffering));                                    
                                }
                            }
                        }
                    }
                    else {
                        // The player is on a different index or item than the one displayed, so
                        // this screen shows the idle state instead of that track's progress.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                    }
                }
                else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            }
            else if ("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates carry the file URL, and updates for any other file are ignored
                // by isCurrentFile.
                String file = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILE");
                if (isCurrentFile(file)) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        // getSeekBar has just looked the view up, so the seekBar field is non-null
                        // inside this branch.
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
                    }
                    if (cacheService != null) {
                        // Stores the position against the URL so restoreSavedProgress and
                        // setupSeekBar can show it again when the episode is reopened.
                        cacheService.setProgress2(file, seekPos);
                    }
                }
            }
            else if ("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED".equals(action)) {
                // Make sure the activity is showing the track the player is now on
                int track = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", -1);
                // The player moved to another index, so showTrack follows it; showTrack ignores an
                // index with no item, leaving the display as it was.
                if (track != trackIndex && isPlaylistActive()) {
                    showTrack(track);
                }
            }
            else if ("com.mivorio.dev391844.app598321.broadcast.ERROR".equals(action)) {
                // The error state is shown only while the player service is bound.
                if (player != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
    
    /**
     * Receives cache-service broadcasts. Apart from LOADED, each branch acts only when the
     * broadcast's URL equals the displayed episode's URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");

                if (file != null) {
                    // Only the two cache files this screen works with, the ones selected and
                    // merged when the cache connects, trigger a menu refresh.
                    if (file.equals("audio_cache.dat") ||
                        file.equals("Podcast21649_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                // The length check keeps a blank URL from matching the blank value
                // getCurrentFileUrl returns when no item is displayed.
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }                
            }
            else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
                    // The file is complete, so the download bar is hidden, the menu loses download
                    // and cancel and gains delete, and the status shows DOWNLOADED.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusState(CacheItem.CacheState.DOWNLOADED);
                    
                    // The state is written to the cache only when both cache and playlist are
                    // present.
                    if (cacheService != null && playlist != null) {
                        if (isPlayingCurrentTrack()) {
                            int pos = player.getPosition();
                            // A player position of -1 is treated as unknown, so only the state is
                            // written and no position is stored.
                            if (pos != -1) {
                                cacheService.setProgressAndState(file, pos, CacheItem.CacheState.DOWNLOADED);
                            }
                            else {
                                cacheService.setItemState(file, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                        else {
                            cacheService.setItemState(file, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
                    // The deletion message stays for ONE_SHOT_DELAY, 4500 ms, before the runnable
                    // below replaces it with the actual status.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    
                    if (handler != null) {
                        final int ONE_SHOT_DELAY = 4500;
                        
                        // Runs later on the handler's thread. By then the player or cache may have
                        // been unbound in onStop, which is why every reference is checked again
                        // inside.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Playing takes precedence over paused, and only an idle player or
                                // an unbound one falls back to the cache's stored state for the
                                // displayed file.
                                if (player != null) {
                                    if (player.isPlaying()) {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (player.isPaused()){
                                        setStatusState(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (cacheService != null) {
                                        setStatusState(cacheService.getItemState(getCurrentFileUrl()));
                                    }
                                }
                                else if (cacheService != null) {
                                    setStatusState(cacheService.getItemState(getCurrentFileUrl()));
                                }
                                // The menu is refreshed after the delay as well, since delete
                                // should now be hidden for the removed file.
                                updateMenuItems();
                            }
                        }, ONE_SHOT_DELAY);
                    }
                    // The toast is shown whether or not the delayed status reset could be posted.
                    Toast t = Toast.makeText(Podcast21649_Episode.this, 
                            context.getString(R.string.downloaded_file_deleted), 
                            Toast.LENGTH_LONG);
                    t.show();
                }
            }
            else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
                    // A cancelled download leaves the file uncached, so the menu is refreshed to
                    // offer download again when canDownload allows it.
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
                    // A non-empty error text is inserted into the error_message string; a missing
                    // or empty one shows the generic ERROR state text instead.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
                    String sStatus = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.STATUS");
                    if (sStatus != null) {
                        // The status string must name a CacheState constant exactly, or valueOf
                        // throws.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(sStatus);
                        setStatusState(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }
    
    /**
     * Receives download progress, cancellation and error broadcasts from the downloader and
     * reflects those for the displayed file in the status text, the download bar and the menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev391844.app598321.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev391844.app598321.extra.TOTAL_BYTES", 0);
                    // A total of 0 or less means the size is unknown, so only the byte count is
                    // shown and the progress bar is left unchanged.
                    if (totalBytes > 0) {
                        final String FORMAT = context.getString(R.string.downloading_x_of_y_bytesize);
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, FORMAT));
                        // Both byte counts pass through toProgressValue before reaching the
                        // ProgressBar, whose max and progress take int values, and are scaled the
                        // same way so their ratio is what the bar shows.
                        int p = TimeFormatter.toProgressValue(progressBytes);
                        int t = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(t);
                            downloadProgress.setProgress(p);
                            // The bar is visible while p is below t and hidden once p reaches t;
                            // for example p 40 of t 100 stays visible, 100 of 100 hides it.
                            downloadProgress.setVisibility(p < t ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        final String FORMAT = context.getString(R.string.downloading_x_bytesize);
                        setStatusMessage(TimeFormatter.formatSize(context, progressBytes, FORMAT));                        
                    }
                    // Download state may change the download and cancel items, so the menu is
                    // recomputed on each progress update.
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.CANCELLED".equals(action)) {                
                String file = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    // The bar is hidden because this download is over; the status shows CANCELLED.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.ERROR".equals(action)) {                
                String file = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    // The download bar is hidden on error whichever message was shown.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
    
    /**
     * Category currently being viewed
     */
    int categoryId = -1;
    /**
     * playerBound is set only once the connection delivers a live service instance.
     * playerBindPending marks a bindService call whose callback has not arrived yet, so onStart
     * does not bind a second time. onStop clears both.
     */
    private boolean playerBound;
    private boolean playerBindPending;
    /**
     * Service instance taken from the binder; null whenever unbound, so every use is guarded.
     */
    private AudioService player;
    /**
     * Playlist shown on this screen. It is replaced by the player's own instance when both
     * describe the same list, so getCurrentIndex then reflects the player's live position.
     */
    private Playlist playlist;
    /**
     * Index into playlist of the displayed episode, -1 until showTrack accepts one. It can differ
     * from the player's current index when the user browses another episode.
     */
    private int trackIndex = -1;
    private TextView statusView;
    private SeekBar seekBar;
    /**
     * Flipped by the blinker on each run to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible;
    private TextView currentTimeView;
    private TextView totalTimeView;
    
    /**
     * Options menu items captured in onCreateOptionsMenu; null until the menu is first created, so
     * every toggle checks them.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /**
     * Receiver fields are non-null only between registration in onStart and unregistration in
     * onStop, and their null state gates re-registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    private ProgressBar downloadProgress;    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    
    /**
     * Same bound and pending pattern as the player, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    private AudioCacheService cacheService;
    
    /**
     * Static flag checked by the options and context menus before offering download actions;
     * nothing in this class changes it.
     */
    private static boolean downloadEnabled = true;
    
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Last non-white swatch color from onToolbarSwatchReady; a white swatch leaves it unchanged.
     */
    private int swatchColor;
    
    private boolean showShare = true;
    /**
     * Overwritten from PodcastPreferences on every onStart, so STREAM is only the value before the
     * first start.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Created with the activity, so the delayed status reset posted from the cache receiver runs
     * on the same thread as the rest of the UI code.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Click listener that plays back the currently selected track
     */
    final private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Starts playback in the preferred mode and then logs a Play analytics event for this
            // podcast.
            playTrack(playMode);            
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast21649");
        }
    }
    
    /**
     * Single instances are kept so updatePlayPauseButtons can swap the buttons container's
     * listener between play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    
    final private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }
    
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Receives the AudioService instance and reconciles the player's playlist with this screen's
     * playlist before updating the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() can yield null; then the method returns with playerBound false and
            // playerBindPending still true.
            player = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (player == null) {
                return;
            }
            playerBound = true;
            
            // Runs before the playlist reconciliation, so when that adopts the player's instance,
            // the seek bar reflects the previous one until the next refresh.
            setupSeekBar();
            
            if (playlist != null) {
                Playlist p = player.getPlaylist();
                // An absent or empty player playlist is simply replaced by ours, with playerType
                // 2.
                if (p == null || p.size() == 0) {
                    // No playlist in player
                    player.setPlaylist(playlist);
                    player.playerType = 2;
                } else {
                    // Adopting the player's instance makes later getCurrentIndex and isSamePlaylist checks
                    // see the player's live state.
                    if (playlist.isSamePlaylist(p)) {
                        // Same playlist in player - use the player's copy
                        playlist = p;                        
                    } else if (p.playerState != AudioService.PlayerState.Preparing &&
                            p.playerState != AudioService.PlayerState.Playing &&
                            p.playerState != AudioService.PlayerState.Paused) {
                        // Different playlist in player that's not playing
                        player.setPlaylist(playlist);     // Use my playlist
                        // A different list is swapped in only when it is not Preparing, Playing or
                        // Paused, so a list that is in use keeps playing undisturbed.
                        player.playerType = 2;
                    }
                }
                
                // Menu item visibility depends on the player, so the options menu is rebuilt now
                // that one is bound.
                supportInvalidateOptionsMenu();
                
                if (player != null) {
                    // Only when the list's current index is the displayed track and the player is
                    // paused on that same item is the blinker scheduled.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        // The track we've navigated to is for the playlist in memory
                        if (player.state == AudioService.PlayerState.Paused) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null) {
                                if (item.isSameItem(player.getCurrentItem())) {
                                    // Paused on the same track - blink the time clock to indicate not playing
                                    startBlink();
                                }
                            }
                        }
                    }  
                }
            }
            else {
                // Without a playlist of its own, the screen adopts the player's non-empty list.
                // This requires player type 2 and a list whose className equals this activity's
                // class name, or whose id appears in that name. It then displays the list's
                // current index.
                Playlist p = player.getPlaylist();
                if (p != null && p.size() > 0) {
                    if (player.getPlayerType() == 2) {
                        String activityName = Podcast21649_Episode.this.getClass().getName();
                        if (activityName.equals(p.detailActivityClassName) || activityName.contains(p.id)) {
                            playlist = p;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection drops unexpectedly; onStop clears the same fields after
            // an explicit unbind.
            playerBound = false;
            player = null;
        }
    };
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheBound is set even if the reference is null, so onStop still unbinds this
            // connection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                // Selects audio_cache.dat as the cache's file and calls mergeAndDeleteFile for
                // Podcast21649_cache.dat; onStart repeats this when the service is already bound.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDeleteFile("Podcast21649_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.url);
                    }

                    // Saved progress is restored only when the player is not already on this
                    // playlist and track, so a live position set by setupSeekBar is not
                    // overwritten with an older stored one.
                    boolean currentFileLoaded = false;
                    if (player != null) {
                        currentFileLoaded = playlist.isSamePlaylist(player.getPlaylist()) && player.currentTrackIndex == trackIndex;
                    }
                    if (!currentFileLoaded && audioItem != null) {
                        restoreSavedProgress(audioItem.url);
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
     * Each run shows or hides the current-time label according to blinkVisible and then flips it.
     * startBlink schedules it, stopBlink cancels it and makes the label visible.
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
     * Reposts itself every 1000 ms only while the player is playing, so pausing or stopping ends
     * the loop without an explicit cancel; a paused player gets one final update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (player != null && (player.isPlaying() || player.isPaused())) {
                    boolean currentFileLoaded = false;
                    if (playlist != null) {
                        // The seek bar moves only when the player holds this playlist on the
                        // displayed track; otherwise the loop keeps running but leaves the UI
                        // alone.
                        currentFileLoaded = playlist.isSamePlaylist(player.getPlaylist());
                    }

                    if (currentFileLoaded && player.currentTrackIndex == trackIndex) {
                        int pos = player.getPosition();
                        // A position of 0 or below, from an error or a track still loading, shows
                        // 0:00.
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.formatMillis(pos));
                        }
                        else {
                            // Error or still loading
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    if (player.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Lazily looks up the seek bar. onStop clears the field and setupSeekBar reassigns it, so a
     * fresh view is found after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache's state for the URL unless it is NONE or the cache is unbound. For
     * example, DOWNLOADED beats a PLAYING fallback, while NONE yields the fallback.
     */
    private CacheItem.CacheState resolveCacheState(String fileUrl, CacheItem.CacheState fallback) {
        CacheItem.CacheState itemState = cacheService != null ? cacheService.getItemState(fileUrl) : CacheItem.CacheState.NONE;
        return itemState != CacheItem.CacheState.NONE ? itemState : fallback;
    }

    /**
     * The color to use for toolbar items such as play/pause icon and status text
     */
    private int toolbarColor = Color.WHITE - 0x20000000;
    
    /**
     * A non-white color becomes toolbarColor directly. White is replaced by the foreground color
     * of the theme named by the toolbar_theme attribute, when that attribute resolves to a theme.
     * Otherwise toolbarColor keeps its default 0xDFFFFFFF, Color.WHITE 0xFFFFFFFF minus
     * 0x20000000, which is white with alpha 0xDF. The result tints the play/pause icons, where
     * SRC_IN keeps each icon's shape but replaces its color, and five text labels.
     */
    private void applyTintColor(int themeColor) {
        if (themeColor == Color.WHITE) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, theme));
                toolbarColor = themeColor;
            }
        }
        else {
            toolbarColor = themeColor;
        }
        
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = (TextView)findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        
        tv = (TextView)findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = (TextView)findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int trimColor) {
        // White swatches do not recolor the backgrounds, but the trim color is still passed to
        // applyTintColor.
        if (swatchColor != Color.WHITE) {
            this.swatchColor = swatchColor;
            
            // The casts require both views under these ids to be LinearLayouts; a failed lookup
            // just skips the background change.
            LinearLayout llo = (LinearLayout)findViewById(R.id.music_controls);
            if (llo != null) {
                llo.setBackgroundColor(this.swatchColor);
            }
            
            llo = (LinearLayout)findViewById(R.id.episode_header);
            if (llo != null) {
                llo.setBackgroundColor(this.swatchColor);
            }
        }
        applyTintColor(trimColor);
    }

    /**
     * Always sends the intent as a started-service command so the player runs independently of
     * this binding. It binds only when not yet bound; otherwise no connection callback will come,
     * so the seek bar is refreshed at once.
     */
    private void startPlayerService(Intent intent) {
        startService(intent);
        if (!playerBound) {
            playerBindPending = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must be set before onStart, which uses it to register the
        // receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast21649_activity_title);

        // Inflates episode_controls into the stub. View.NO_ID keeps the inflated layout's own root
        // id instead of overriding it, and the stub is hidden if inflation returns nothing.
        ViewStub playButtons = (ViewStub)findViewById(R.id.music_controls);
        if (playButtons != null) {
            playButtons.setLayoutResource(R.layout.episode_controls);
            playButtons.setInflatedId(View.NO_ID);
            View inflated = playButtons.inflate();
            if (inflated == null) {
                playButtons.setVisibility(View.GONE);     
            }
        }
        
        // The play, pause and buttons views each get a context menu, so a long press opens the
        // actions built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);            
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
        
        // The category id only feeds the analytics category name logged by showTrack.
        if (categoryId == -1) {
            String className = "com.mivorio.dev391844.app598321.Podcast21649";
            categoryId = AppInitializer.getActivityIndex(this, className);
        }
        
        // Get saved state
        if (savedInstanceState != null) {
            // Get the position of the episode we were viewing
            trackIndex = savedInstanceState.getInt(KEY_TRACK);
            
            // Use it to update the UI
            if (this.playlist != null && trackIndex != -1) {
                // The restored index is also what onStart passes to showTrack, because trackIndex
                // is no longer -1.
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent i = getIntent();
            if (i != null) {
                int index = i.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast21649_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        
        // Ads        
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Applies the theme-derived tint before any swatch arrives; onToolbarSwatchReady repeats
        // it with the trim color.
        applyTintColor(Color.WHITE);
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
    protected String getActivityTitleForAnalytics() {
        String s = getString(R.string.Podcast21649_activity_title);
        return s;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Skips ids that are already in the menu, so repeated calls never list the same action twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, stringId);
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu , View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // Returns before setting anything when no menu is given.
        if (menu == null) return;
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The action list depends on both cache and playlist; without them only the header title
        // is set.
        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // A remote file the cache does not hold gets download, cancel and stream choices.
            // Local, resource or cached files fall to the play, pause and stop branch below.
            if (audioItem != null && audioItem.isRemote() && !cacheService.isAvailable(getCurrentFileUrl())) {
                // Download choices need downloadEnabled and a cache state that canDownload
                // accepts, so a file already queued, downloading, downloaded or playing gets none.
                if (downloadEnabled && canDownload(getCurrentFileUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                
                CacheItem.CacheState status = getCacheStatus(getCurrentFileUrl());
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                if (status != CacheItem.CacheState.STREAMING &&
                        status != CacheItem.CacheState.DOWNLOADING &&
                        status != CacheItem.CacheState.DOWNLOADED &&
                        status != CacheItem.CacheState.PLAYING &&
                        status != CacheItem.CacheState.PAUSED) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                
                // Pause and stop for this branch need the player to hold this playlist on the
                // displayed track.
                if (isPlayingCurrentTrack() && player.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                
                if (isPlayingCurrentTrack() && (player.isPlaying() || player.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                // isPlayingCurrentTrack is false when player is null, so the inner test
                // short-circuits before player.isPlaying() and Play is added.
                if (player == null) {
                    if (!isPlayingCurrentTrack() || !player.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {   
                    if (!isPlayingCurrentTrack() || !player.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && player.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (player.isPlaying() || player.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            
            // Rewind appears only once the seek bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            
            // Delete is offered for any file the cache holds, local or remote.
            if (cacheService.isAvailable(getCurrentFileUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }        
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent i;
        int requestCode;
        PlayerType mode;
        
        // Cases that return skip the analytics event at the end. Only Stream, Play, and case 11
        // with an item at trackIndex break out of the switch to log it.
        switch (item.getItemId()) {
            case 11: // Download then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent distinct from those built
                        // for earlier download-and-play requests.
                        requestCode = RequestCodeGenerator.next();     // Unique request code
                        PendingIntent autoplayIntent = Podcast21654.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            // With the cache bound the request is a direct call; otherwise the
                            // same download is requested by a DOWNLOAD intent carrying the
                            // autoplay PendingIntent.
                            cacheService.download(getCurrentFileUrl(), false, true, autoplayIntent);
                        }
                        else {
                            Context context = getApplicationContext();
                            i = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                            i.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentFileUrl());
                            i.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", true);
                            i.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(i);
                        }
                        break;
                    }
                }
                return true;
            case 12: // Download only
                
                if (cacheService != null) {
                    // Download only; when the cache is unbound an intent with AUTOPLAY false asks
                    // the cache service for the same download.
                    cacheService.downloadAutoplay(getCurrentFileUrl(), false);
                }
                else {
                    Context context = getApplicationContext();
                    i = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                    i.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentFileUrl());
                    i.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            case 13: // Cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case 14: // Stream
                // Stream ignores the preferred mode, while Play below uses it.
                mode = PlayerType.STREAM;
                playTrack(mode);
                break;
            case 15: // Play
                mode = playMode;
                playTrack(mode);
                break;
            case 16: // Pause
                // Pause is honored only when the player is on the displayed track of this
                // playlist.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                // Stop is sent whenever the player holds this playlist, even if it is playing a
                // different track than the one displayed.
                if (isPlaylistActive()) {
                    i = new Intent("com.mivorio.dev391844.app598321.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            case 18: // Rewind
                // Rewind seeks the player to 0 and zeroes the saved progress of the playlist's
                // current item. The seek bar is reset only when that item is the displayed one.
                if (isPlaylistActive()) {
                    player.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress2(audioItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case 19:
                // Delete downloaded file - this will be the current file                
                if (this.cacheService != null) {
                    // Deletion goes to the cache directly when bound, or by a DELETE intent
                    // otherwise; the DELETED broadcast later updates the status and menu.
                    cacheService.deleteCachedFile(getCurrentFileUrl());
                }
                else {
                    Context context = getApplicationContext();
                    i = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                    i.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentFileUrl());
                    startService(i);
                }                
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast21649");
        
        return true;
    }

    /**
     * Chooses how to start the displayed track. Local and resource files play at once. Remote
     * non-live files play from the cache when it holds them, stream when the mode is STREAM, or
     * otherwise start a download that autoplays. Each playing path passes the seek bar position as
     * SEEK_TO and also stores it in the cache, so playback starts where the bar shows.
     */
    private void playTrack(PlayerType playMode) {
        if (playlist == null) return;
        
        if (playlist.isValidIndex(trackIndex)) {
            
            // Pushes this playlist to a bound player before the PLAY intent arrives, so
            // TRACK_INDEX refers to this list; an unbound player only receives the intent.
            if (player != null) {
                // Player may be running a different playlist so update it, autoplay next item when ready
                player.setPlaylist(playlist);
                player.playerType = 2;
                player.setAutoPlay(true);
            }            
            
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    Context context = getApplicationContext();
                    Intent i = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null, context, AudioService.class);
                    i.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);

                    i.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
                    // getSeekPosition returns 0 when the seek bar can't be found, starting
                    // playback from the beginning.
                    int seekTo = getSeekPosition();
                    i.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setProgress2(audioItem.url, seekTo);
                    }

                    // The status shows PLAYING straight away, before the player's own state
                    // broadcast arrives.
                    setStatusState(CacheItem.CacheState.PLAYING);
                    startPlayerService(i);
                }
                else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                    if (cacheService != null) {
                        // A cached copy is played even when the mode is STREAM.
                        if (cacheService.isAvailable(audioItem.url)) {
                            Context context = getApplicationContext();
                            Intent i = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null, context, AudioService.class);
                            i.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);

                            i.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            i.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", seekTo);
                            cacheService.setProgress2(audioItem.url, seekTo);
                            
                            // Show state as "playing" rather than "streaming"
                            CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                            
                            // Player is already streaming this file
                            if (player != null && isCurrentFile(player.getCurrentItem().url) && player.isStreaming()) {
                                // If the player is already streaming this very file, the status
                                // keeps saying STREAMING instead of PLAYING.
                                state = CacheItem.CacheState.STREAMING;
                            }
                            
                            setStatusState(state);
                            startPlayerService(i);
                            return;
                        }
                        else if (playMode == PlayerType.STREAM) {
                            Context context = getApplicationContext();
                            Intent i = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null, context, AudioService.class);
                            i.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);

                            i.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            i.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", seekTo);
                            cacheService.setProgress2(audioItem.url, seekTo);
                            
                            CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
                            // Player is already playing this file from the cache
                            if (player != null && isCurrentFile(player.getCurrentItem().url) && player.isPlayingFromCache()) {
                                state = CacheItem.CacheState.PLAYING;
                            }
                            
                            setStatusState(state);
                            startPlayerService(i);
                            return;
                        }
                        else if (canDownload(audioItem.url)) {
                            if (audioItem.url != null && audioItem.url.length() > 0) {
                                if (ConnectivityUtil.isExternalStorageAvailable()) {
                                    // The seek bar position is stored for the URL before the
                                    // download is requested.
                                    cacheService.setProgress2(audioItem.url, getSeekPosition());
                                    boolean result = cacheService.downloadAutoplay(audioItem.url, true);
                                    // A false result from downloadAutoplay is reported with a
                                    // toast.
                                    if (!result) {
                                        CharSequence x = getText(R.string.error_unable_to_start_download);
                                        Toast.makeText(this, x, Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                                else {
                                    CharSequence x = getText(R.string.error_external_storage_not_available);
                                    Toast.makeText(this, x, Toast.LENGTH_LONG).show();
                                }
                            }
                            // An empty URL falls through to this return without a toast.
                            return;
                        }
                    }
                    else {
                        // A remote item cannot be started while the cache is unbound; only a toast
                        // is shown.
                        CharSequence x = getText(R.string.error_unable_to_access_cache);
                        Toast.makeText(this, x, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    
    /**
     * False when the cache is unbound or the item is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
     * Every other state, such as NONE, ERROR or CANCELLED, allows a download.
     */
    private boolean canDownload(String file) {
        if (cacheService == null) return false;
        else {
            CacheItem.CacheState state = cacheService.getItemState(file);
            return state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING && 
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING;
        }
    }

    /**
     * Does nothing unless the playlist has an item at index. Otherwise it makes index the
     * displayed track and fills the title, track, date and description views. It then refreshes
     * the cache status, saved progress, duration, menus and player-driven controls, and logs the
     * view.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                this.trackIndex = index;
                String title = audioItem.title;
                String desc = audioItem.description;
                String date = "";
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    // Parsed dates are shown relative to now at minute resolution, with
                    // abbreviated units and months; an unparseable date is shown as its raw text.
                    Date d = DateParser.parse(audioItem.date);                    
                    Date now = new Date();
                    if (d != null) {
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        date = audioItem.date;
                    }
                }
                
                TextView tv = (TextView)findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(title);                    
                }
                
                tv = (TextView)findViewById(R.id.track_text);
                // Track position is 1-based for display: index 2 in a 10-item list passes 3 and 10
                // to x_of_y.
                if (trackIndex != -1 && playlist != null) {
                    String t = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (tv != null) {
                        tv.setText(t);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
                
                tv = (TextView)findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (tv != null) {
                        tv.setText(date);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
                
                tv = (TextView)findViewById(R.id.description_text);
                if (tv != null) {
                    // A null description shows the no_description text; an empty one is shown as
                    // it is.
                    tv.setText(desc == null ? getString(R.string.no_description) : desc);
                }
                
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);                
                View artistLine = findViewById(R.id.artist_line);
                TextView artistName = (TextView)findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistName != null) {
                        artistName.setText(artist);
                        artistName.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistName != null) artistName.setVisibility(View.GONE);
                }
                
                updateCacheStatus(audioItem.url);

                // Hide download progress if not downloading
                if (getCacheStatus(audioItem.url) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                
                // Restores the stored position for this URL; syncPlaybackState replaces it with
                // the live position when the player is Playing.
                restoreSavedProgress(audioItem.url);
                
                // The item duration is in seconds while positions are milliseconds: 95 gives total
                // text formatSeconds(95) and a seek bar max of 95000. A duration of 0 leaves both
                // untouched.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                
                updateGotoTrackItem();
                updateMenuItems();
                // Runs last, so player state overrides the cache status set above when a player is
                // bound.
                syncPlaybackState();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppInitializer.getActivityName(this, categoryId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True when the bound player holds the same playlist, whatever track it is on;
     * isPlayingCurrentTrack also requires the displayed track.
     */
    private boolean isPlaylistActive() {
        return player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist());
    }
    
    private boolean isDownloading(String file) {
        if (cacheService == null) return false;
        return cacheService.getItemState(file) == CacheItem.CacheState.DOWNLOADING;
    }
    
    /**
     * Compares the displayed index with the playlist's current index, which is the player's live
     * index once the instance was adopted in onServiceConnected.
     */
    private boolean isOnCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex; 
    }
    
    /**
     * Queued counts here, unlike isDownloading, so the context menu offers cancel before a
     * download has started.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (cacheService == null) return false;
        CacheItem.CacheState state = cacheService.getItemState(file);
        return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
    }
    
    /**
     * The stricter form of isPlaylistActive: the player must also be on the displayed track.
     */
    private boolean isPlayingCurrentTrack() {
        return this.player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist()) && player.currentTrackIndex == trackIndex;
    }
    
    /**
     * Null or blank URLs never count as the current file.
     */
    private boolean isCurrentFile(String file) {
        if (file != null && file.length() > 0) {
            return file.equals(getCurrentFileUrl());
        }        
        return false;
    }
    
    /**
     * Returns NONE when the cache is unbound, which callers treat like an uncached file.
     */
    private CacheItem.CacheState getCacheStatus(String file) {
        if (cacheService != null) {
            return cacheService.getItemState(file);
        }
        return CacheItem.CacheState.NONE;
    }
    
    /**
     * Pauses only when the player holds this playlist on the displayed track. The cache is marked
     * PAUSED first, and the PAUSE command goes through startService rather than a direct call.
     */
    private void pausePlayback() {
        if (player != null && playlist != null) {
            boolean playerReady = playlist.isSamePlaylist(player.getPlaylist());
            if (playerReady && player.currentTrackIndex == trackIndex) {
                if (cacheService != null) {
                    cacheService.setItemState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
                }
                Intent i = new Intent("com.mivorio.dev391844.app598321.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(i);
            }
        }
    }

    /**
     * Seek bar progress is in milliseconds, the same unit the player seeks in.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        else {
            return 0;
        }
    }
    
    /**
     * Free text overrides whatever state text was there; the next setStatusState call replaces it.
     */
    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        
        if (statusView != null) {
            statusView.setText(message);
        }
    }
    
    /**
     * STOPPED and READY clear the status text; every other state shows its display text.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        
        if (statusView != null) {
            CharSequence s;
            if (state == CacheItem.CacheState.STOPPED || 
                    state == CacheItem.CacheState.READY) {
                s = "";
            }
            else {
                s = state.getLabel(this);
            }
            statusView.setText(s);
        }
    }
    
    /**
     * Returns the displayed item's URL, or an empty string when there is no playlist or no item at
     * trackIndex. Receivers therefore require a non-empty URL before comparing against it.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.url;
            }
        }
        return "";
    }
    
    /**
     * Shows the cache state of the given file in the status text.
     * 
     * @param file
     */
    private void updateCacheStatus(String file) {
        // Nothing is shown while the cache is unbound; the cache connection calls this again once
        // it arrives.
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getItemState(file);
            setStatusState(state);
        }
    }

    /**
     * Lazily finds the download bar, which stays cached across restarts because onStop does not
     * clear it.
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
     * A stored position of 0 or less leaves the seek bar and time text unchanged.
     */
    private void restoreSavedProgress(String file) {
        if (cacheService != null) {
            int pos = cacheService.getProgress(file);
            if (pos > 0 && getSeekBar() != null) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.formatMillis(pos));
            }
        }
    }

    /**
     * Shows the item when a player holds this playlist on a track other than the one displayed,
     * and rebuilds the menu only when the visibility flips.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean b = player != null && trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack();
            if (visible != b) {
                gotoTrackItem.setVisible(b);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the download, cancel and delete items toward the state computed from the cache, and
     * rebuilds the options menu only if one of them changed. With the cache or playlist missing,
     * all three are hidden.
     */
    private void updateMenuItems() {
        boolean show = false;        
        if (cacheService != null && playlist != null) {                
            String file = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Download and cancel apply only to remote files the cache does not hold yet.
            boolean streamable = audioItem != null && audioItem.isRemote() && !cacheService.isAvailable(file);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean b = streamable && canDownload(file);
                if (visible != b) {
                    downloadItem.setVisible(b);
                    show = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel here follows DOWNLOADING only, while onPrepareOptionsMenu shows it for
                // QUEUED as well.
                boolean b = streamable && isDownloading(file);
                if (visible != b) {
                    cancelDownloadItem.setVisible(b);
                    show = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete is offered only for remote files the cache holds.
                boolean b = audioItem != null && audioItem.isRemote() && cacheService.isAvailable(getCurrentFileUrl());
                if (visible != b) {
                    deleteItem.setVisible(b);
                    show = true;
                }
            }
        }
        else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {                    
                    downloadItem.setVisible(false);
                    show = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    show = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    show = true;
                }
            }
        }
        
        if (show) {
            supportInvalidateOptionsMenu();
        }
    }
    
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Updates buttons, progress and status text from the player's current state.
     */
    private void syncPlaybackState() {
        if (player != null) {
            updatePlayPauseButtons(player.isPlaying());
            AudioService.PlayerState state = player.getState();
            // Mirrors AudioServiceReceiver's state handling but reads the player directly, and,
            // unlike the receiver, applies it without comparing the player's track with the
            // displayed one.
            if (state == AudioService.PlayerState.Playing) {
                setupSeekBar();
                stopBlink();
                setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
            }
            else if (state == AudioService.PlayerState.Paused) {
                startBlink();
                setStatusState(CacheItem.CacheState.PAUSED);
            }
            else if (state == AudioService.PlayerState.Stopped) {
                resetProgress();
                stopBlink();
                setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
            }
            else if (state == AudioService.PlayerState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (cacheService == null || !cacheService.isAvailable(item.url))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Recomputes every dynamic item from scratch each time the menu is invalidated.
     * Go-to-current-track shows when the player holds this playlist and its current index is valid
     * and differs from the displayed one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && player != null) {
                boolean isPlayingSameFileList = playlist.isSamePlaylist(player.getPlaylist());
                int idx = playlist.getCurrentIndex();
                boolean b = isPlayingSameFileList && idx != -1 && idx != trackIndex;
                gotoTrackItem.setVisible(b);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Download actions also require downloadEnabled, which updateMenuItems does not check.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String file = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean streamable = audioItem != null && audioItem.isRemote() && !cacheService.isAvailable(file);
            if (downloadItem != null) {
                downloadItem.setVisible(streamable && canDownload(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(streamable && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isAvailable(getCurrentFileUrl()));
            }
        }
        else {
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

    /**
     * Keeps references to the dynamic items for later toggling; share is forced into the toolbar
     * when showShare is true, otherwise removed from the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();        
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        MenuItem item = menu.findItem(R.id.share);
        if (item != null && this.showShare) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop is sent only when the player holds this playlist, as in the context menu.
                if (isPlaylistActive()) {
                    i = new Intent("com.mivorio.dev391844.app598321.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                break;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                break;
            case R.id.delete:
                // Delete downloaded file - this will be the current file
                if (this.cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUrl());
                }
                else {
                    Context context = getApplicationContext();
                    i = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                    i.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentFileUrl());
                    startService(i);
                }
                break;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadAutoplay(getCurrentFileUrl(), false);
                }
                else {
                    Context context = getApplicationContext();
                    i = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                    i.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentFileUrl());
                    i.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
                    startService(i);
                }
                break;
            case R.id.share:
                // Without a playlist the activity title is shared; with one the text is rebuilt
                // from the displayed item, and stays empty if there is no item at trackIndex.
                String share = getTitle().toString();
                
                if (playlist != null) {
                    share = "";
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String text = audioItem.title;
                        String showName = audioItem.album;
                        String artist = audioItem.artist;                        
                        String date = audioItem.date;
                        boolean haveShow = showName != null && showName.length() > 0;
                        boolean haveArtist = artist != null && artist.length() > 0;
                        boolean haveDate = date != null && date.length() > 0;
                        
                        // Builds title, then show, artist and date in parentheses from whichever
                        // parts are present. For title T, show S, no artist and a parseable date D
                        // it yields T (S, D) followed by a space and the URL. A date that fails to
                        // parse is left out.
                        if (haveShow || haveArtist || haveDate) {
                            text += " (";
                            if (haveShow) {
                                text += showName;
                                if (haveArtist) {
                                    text += ", " + artist;
                                }
                                if (haveDate) {
                                    // The date part only, with abbreviated month and weekday
                                    // names.
                                    final int COMBINED_DATE_FORMAT_FLAGS = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        text += ", " + DateUtils.formatDateTime(this, d.getTime(), COMBINED_DATE_FORMAT_FLAGS);
                                    }
                                }
                            }
                            else if (haveArtist) {
                                text += artist;
                                if (haveDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (haveDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    text += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            
                            text += ")";
                        }
                        
                        share = text + " ";
                        // Share file URL
                        share += audioItem.url;
                    }
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The listening_to string wraps the assembled text before it goes out as plain
                // text through ACTION_SEND.
                String listeningTo = getString(R.string.listening_to, share);
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                break;
            case R.id.goto_current_track:
                CharSequence message = null;
                if (playlist != null) {
                    // Jumps to the playlist's current index, which is the player's live one when
                    // the player's instance was adopted; -1 gets a toast instead.
                    int idx = playlist.getCurrentIndex();
                    if (idx != -1) {
                        showTrack(idx);
                    }
                    else {
                        message = getText(R.string.no_current_track);
                    }
                }
                else {
                    message = getText(R.string.error_no_playlist);
                }
                
                if (message != null) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.rewind:
                // Same rewind as the context menu: player to 0, saved progress of the current item
                // to 0, seek bar reset only if that item is displayed.
                if (isPlaylistActive()) {
                    player.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress2(audioItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;    
            case R.id.preferences:
                i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
	
	@Override
	public void onBackPressed() {
	    // The activity is finished before the default back handling runs.
	    finish();
	    super.onBackPressed();
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container once the base class signals a delayed
        // load.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Reuses the running activity for a new episode. The shared current playlist replaces ours
     * when present, and a TRACK_INDEX other than -1 is shown; an intent without one leaves the
     * display unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist p = Podcast21649_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

	/**
	 * Saves the currently displayed track so we can restart at the same place.
	 * @param savedInstanceState
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    // Call base impl first
		super.onSaveInstanceState(savedInstanceState);

		// Save the current episode we're looking at
		savedInstanceState.putInt(KEY_TRACK, trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    // Call base impl first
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
	
	/**
	 * Loads the playlist, shows the saved or requested track, binds both services and registers
	 * the three receivers. onStop undoes all of it, so this runs again on every start.
	 */
	@Override
	public void onStart() {
	    super.onStart();
	    if (playlist == null) {
	        playlist = Podcast21649_PlaylistManager.getCurrentPlaylist();
	    }
	    
	    if (playlist != null) {
	        int index = -1;
	        // A saved or previously shown index takes precedence over the launching intent's
	        // TRACK_INDEX.
	        if (trackIndex != -1) {
	            index = trackIndex;
	            showTrack(index);
	        } else {
	            Intent i = getIntent();
	            if (i != null) {
	                index = i.getIntExtra("TRACK_INDEX", -1);
	                if (index != -1) {
	                    showTrack(index);
	                }
	            }
	        }
	    }
	    
	    // Default play mode from preferences
	    playMode = PodcastPreferences.getDefaultPlayMode(this);
	    
	    // The player is only bound here, not started; startPlayerService starts it when playback
	    // is requested.
	    if (!playerBound && !playerBindPending) {
	        playerBindPending = true;
	        Intent i = new Intent("com.mivorio.dev391844.app598321.audio.action.START", null, getApplicationContext(), AudioService.class);
    	    i.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);      	    
    	    bindService(i, playerConnection, BIND_AUTO_CREATE);
	    }
	        
	    // The cache service is both started and bound, and BIND_IMPORTANT asks the system to treat
	    // it as important to this client while bound.
	    if (!cacheBound && !cacheBindPending) {
	        cacheBindPending = true;
	        Intent i = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    	    startService(i);
    	    bindService(i, cacheServiceConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    	}
    	else if (cacheBound) {
    	    if (cacheService != null) {
    	        cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDeleteFile("Podcast21649_cache.dat");
    	    }
    	}

	    // Audio state change receiver
	    if (audioReceiver == null) {
	        // The receivers get the manager's local broadcasts, so only senders inside this app
	        // reach them.
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev391844.app598321.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
        	audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
	    }
	    
	    // Download progress receiver
	    if (downloaderReceiver == null) {	    
    	    IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app598321.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
        	downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
	    }
	    
	    // Cache state receiver
	    if (cacheReceiver == null) {
    	    IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED");	    
    	    intentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE");
    	    intentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED");
    	    intentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADING");
    	    intentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE");
    	    intentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED");
    	    intentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED");
    	    intentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        	cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
	    }
	    
	    // On a fresh start the player is not bound yet, so this only refreshes the seek bar
	    // reference; onServiceConnected calls it again once the player arrives.
	    setupSeekBar();
	}

    /**
     * Always re-finds the seek bar. With a player bound, it copies the live position and duration
     * when the player is prepared on the displayed track, or otherwise shows the cache's saved
     * position. It then installs the drag listener and sets the play/pause buttons.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && player != null) {
            boolean currentFileLoaded = false;
            boolean isCorrectTrack = false;
            if (playlist != null) {
                currentFileLoaded = playlist.isSamePlaylist(player.getPlaylist());
            }
            if (currentFileLoaded) {
                if (player.currentTrackIndex == trackIndex) {
                    isCorrectTrack = true;
                }
            }
            
            if (player.isPrepared() && isCorrectTrack) {
                // Player duration and position are milliseconds, matching the formatMillis calls.
                seekBar.setMax(player.getDuration());
                int pos = player.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatMillis(pos));
                }
                else {
                    // Error or still loading
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = player.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatMillis(duration));
                }
                else {
                    // Error or still loading
                    setTotalTimeText("0:00");
                }
                if (player.isPlaying()) {
                    // Starts the progressUpdater loop one second from now.
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
            else {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                
                if (cacheService != null && audioItem != null) {
                    // Restore the saved progress of this file
                    int pos = cacheService.getProgress(audioItem.url);
                    // A saved position of 0 or less, or none at all, shows 0:00.
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatMillis(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }
            // Only user drags act. The player seeks only when it is on the displayed track, but
            // the time text and saved progress change either way, so a drag on an episode that
            // isn't playing sets where it will start.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {          
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                    if (fromUser && player != null) {
                        // If we're on a different track to the one we're playing, only update the cache file
                        boolean currentPlaylistLoaded = false;
                        if (playlist != null) {
                            currentPlaylistLoaded = playlist.isSamePlaylist(player.getPlaylist());
                        }
                        
                        // Also need to check track number
                        if (currentPlaylistLoaded && player.currentTrackIndex == trackIndex) {
                            player.seekTo(progress);
                        }
                        
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));

                        if (cacheService != null) {
                            cacheService.setProgress2(getCurrentFileUrl(), progress);
                        }
                    }
                }
            });
            
            // The pause button shows only when the player is playing and on the displayed track.
            updatePlayPauseButtons(player.isPlaying() && isCorrectTrack);
        }
    }
    
    /**
     * Exactly one of play or pause is visible, and the buttons container's listener matches the
     * visible button, so a tap on the container pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
    
    @Override
    public void onStop() {
        super.onStop();
        // Called while cacheService is still set, before the unbind below clears it.
        AudioCacheService.saveCacheIfChanged(this, cacheService);
        stopBlink();
        
        // Flags are reset together with the references so the next onStart binds again.
        if (playerBound || playerBindPending) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindPending = false;
            player = null;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindPending = false;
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
        
        // Cached views are cleared so they are looked up again after a restart.
        statusView = null;
        seekBar = null;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Cancels the blinker and leaves the current-time label visible; does nothing until the label
     * has been looked up through setCurrentTimeText.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }            
    }
    
    /**
     * Schedules the blinker through DelayedRunnable, which is how the paused state makes the time
     * label alternate.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }
    
    /**
     * Zeroes the seek bar and shows 0:00 even when the seek bar itself can't be found.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
