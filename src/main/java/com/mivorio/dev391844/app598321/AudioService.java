/*
 * Plays the tracks of a Playlist in the background. The screens bind to it, hand it their playlist
 * and send it PLAY, PAUSE, STOP, SKIP and REWIND intents (through the action getters, so a
 * subclass answers its own actions). It broadcasts its state, position, track, now-playing text and
 * errors locally, keeps a notification while playing, follows audio focus, and reloads its
 * playlist through PLAYLIST_LOAD_INTENT when a PLAY names a playlist it does not hold. Remote
 * tracks the audio cache has downloaded play from their cached file, and a download that was to
 * autoplay starts its track once it is done.
 */
package com.mivorio.dev391844.app598321;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Besides playing through PlayerController, the service is its own prepared, completion, error and
 * info listener. Within this class every change of state goes through setPlayerState, which also
 * mirrors the state into the playlist and broadcasts it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    /**
     * Preparing covers a new track that is loading and also a resume of a player that is not yet
     * prepared. Stopped is the start state and the state after stop or a failure.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * Focused is set only after a granted request. A transient loss leaves it Focused, so a later
     * resume does not request focus again.
     */
    enum FocusState { Focused, NoFocus }

    /**
     * Both prefixes are joined to a name, e.g. EXTRA + "TITLE" is the extra key read from a PLAY
     * intent and BROADCAST + "ERROR" is the action sent by failed.
     */
    private static final String EXTRA = "com.mivorio.dev391844.app598321.extra.";
    private static final String BROADCAST = "com.mivorio.dev391844.app598321.broadcast.";
    private static final String CHANNEL_ID = "audio";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The playlist a playlist manager read last. A PLAY waiting for its playlist takes it when the
     * manager's PLAYLIST_LOADED broadcast for the same id arrives.
     */
    private static volatile Playlist loadedPlaylist;

    /** Sent back in STATE_CHANGED; screens act only on their own type (0 audio, 2 podcast). */
    public int playerType;
    /**
     * Public, but this class writes it only through setPlayerState.
     */
    public PlayerState state = PlayerState.Stopped;
    /** The playlist index of the track in the player, -1 before the first one. */
    public int currentTrackIndex = -1;
    /**
     * Kept in step with the system by requestAudioFocus, abandonAudioFocus and the listener, and
     * used to skip a second request or a second abandon.
     */
    protected FocusState focusState = FocusState.NoFocus;
    protected FocusListener focusListener;
    protected PlayerController player;

    /**
     * May be null, e.g. before a screen hands one over; then skip, rewind and completion have no
     * track to move to.
     */
    private Playlist playlist;
    /**
     * Null before the first track and while a URL from playUrl plays.
     */
    private AudioItem currentItem;
    private String trackTitle = "";
    private String nowPlayingText = "";
    private String notificationText = "";
    private boolean autoPlay;
    /**
     * Read only while the state is not Stopped (see isStreaming and isPlayingFromCache).
     */
    private boolean streaming;
    /**
     * True only when a transient loss paused playback that was Playing. A permanent loss or the
     * next gain clears it.
     */
    private boolean pausedByFocus;
    /**
     * Milliseconds when the current track or URL started; onPlaybackEvent logs the time elapsed
     * since then.
     */
    private long trackStartTime;
    /**
     * Built once and reused, so abandoning focus on API 26+ passes the same request object that
     * was granted.
     */
    private AudioFocusRequest focusRequest;
    /**
     * Non-null exactly while playlistLoadedReceiver is registered. reloadPlaylist, the receiver,
     * the cancel path and onDestroy all keep this pairing, which is why onDestroy unregisters only
     * when it is set.
     */
    private Intent pendingPlay;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    /**
     * Created while the service is constructed on the main thread, so posted runnables run there,
     * in turn with the player and broadcast callbacks.
     */
    private final Handler handler = new Handler();

    /** Called by a playlist manager when it has read a playlist file. */
    static void onPlaylistLoaded(Playlist playlist) {
        // Volatile because a playlist manager may call this from a thread other than the one the
        // receiver runs on.
        loadedPlaylist = playlist;
    }

    /** Called by a playlist manager with the playlist its expansion replaces. */
    static void onPlaylistExpanded(Playlist playlist) {
        // A loaded copy that the expansion has replaced is not handed to a waiting PLAY.
        if (loadedPlaylist == playlist) {
            loadedPlaylist = null;
        }
    }

    /**
     * Receives focus changes and makes the requests. A transient loss pauses playback until focus
     * comes back; a permanent loss pauses it for good.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {

        private AudioManager audioManager() {
            return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        /**
         * API 26+ form. The grant result is turned into a boolean that requestAudioFocus uses to
         * set Focused.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Older form, which registers this listener for the music stream.
         */
        boolean requestFocus(int gainType) {
            return audioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, gainType)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Must be given the same request object that was used for the request.
         */
        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Older form, which releases the focus held by this listener.
         */
        boolean abandonFocus() {
            return audioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Permanent loss: the state drops to NoFocus and playback pauses without abandoning,
            // since the system has already taken focus. pausedByFocus is cleared so a later gain
            // does not resume.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                focusState = FocusState.NoFocus;
                pausedByFocus = false;
                pause(false);
            } else if (focusChange == getFocusLossType()) {
                // Read before pause changes the state, so only playback that was actually Playing
                // resumes later. A track still Preparing is paused too, but is not resumed.
                pausedByFocus = isPlaying();
                pause(false);
            } else if (focusChange > 0) {
                focusState = FocusState.Focused;
                if (pausedByFocus) {
                    pausedByFocus = false;
                    resume();
                }
            }
        }
    }

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain ends as soon as the state leaves Playing. setPlayerState removes it before
            // posting it again, so only one chain runs at a time.
            if (state == PlayerState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, 1000L);
            }
        }
    };

    private final BroadcastReceiver playlistLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both values are read once, so a later onPlaylistLoaded or a new PLAY cannot change
            // them between the check and the use. Example: a PLAY waiting for id "b" ignores a
            // loaded "a" and keeps waiting.
            Playlist loaded = loadedPlaylist;
            Intent request = pendingPlay;
            if (request != null && loaded != null && loaded.id != null
                    && loaded.id.equals(request.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
                // The receiver is unregistered and pendingPlay cleared before play. Play then
                // finds the playlist id matching and starts the track instead of reloading again.
                broadcastManager.unregisterReceiver(this);
                pendingPlay = null;
                setPlaylist(loaded);
                play(request);
            }
        }
    };

    /**
     * While a play is requested and nothing plays, a download of a playlist item that was to
     * autoplay and carries no intent of its own plays that item from the cache, from its saved
     * position. It runs once the cache service has taken the download in.
     */
    private final BroadcastReceiver downloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // FROM_URI is the remote URL, looked up among the playlist items with indexOf.
            final String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (autoPlay && intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)
                    && intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT") == null) {
                // Deferred to the handler, so the checks see the playlist, the player state and
                // the cache as they are when the runnable runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int index = playlist != null ? playlist.indexOf(url) : -1;
                        if (index >= 0 && !isPlaying() && cacheService != null && cacheService.isAvailable(url)) {
                            // The saved progress is clamped, so a progress of -1 starts the track
                            // at 0.
                            startTrack(index, Math.max(cacheService.getProgress(url), 0));
                        }
                    }
                });
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of any other type leaves cacheService null, which turns off cached playback
            // and the download autoplay.
            cacheService = binder instanceof ServiceBinder ? (AudioCacheService) ((ServiceBinder) binder).serviceRef.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * onStartCommand compares incoming actions with these getters, so a subclass that overrides
     * them answers its own action strings.
     */
    public String getPlayAction() { return "com.mivorio.dev391844.app598321.audio.action.PLAY"; }

    public String getPauseAction() { return "com.mivorio.dev391844.app598321.audio.action.PAUSE"; }

    public String getStopAction() { return "com.mivorio.dev391844.app598321.audio.action.STOP"; }

    public String getSkipAction() { return "com.mivorio.dev391844.app598321.audio.action.SKIP"; }

    public String getRewindAction() { return "com.mivorio.dev391844.app598321.audio.action.REWIND"; }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is set up first because registering the receiver uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusListener = new FocusListener();
        player = new PlayerController(this);
        IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.FileDownloader.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(downloadedReceiver, filter);
        // BIND_AUTO_CREATE creates the cache service if needed. cacheService stays null until
        // onServiceConnected, so tracks started before then do not use the cache.
        bindService(new Intent("com.mivorio.dev391844.app598321.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service; the screens reach the service
        // through it.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null when the system restarts the service. Unknown actions are
        // ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // START_NOT_STICKY: after being killed, the service is not recreated just to receive a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The position chain stops first, so no POSITION_CHANGED broadcast is sent during
        // teardown.
        handler.removeCallbacks(positionUpdater);
        if (pendingPlay != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        broadcastManager.unregisterReceiver(downloadedReceiver);
        abandonAudioFocus();
        unbindService(cacheConnection);
        player.release();
        // With player null, getPosition and getDuration return -1, isPrepared returns false and
        // seekTo does nothing.
        player = null;
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX (default: the playlist's current track) from SEEK_TO. The track already in
     * the player carries on, and resumes when paused.
     */
    void play(Intent intent) {
        // When the extra is absent, the type from the last request is kept.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // Example: holding playlist "a" when a PLAY for "b" arrives with a load intent reloads and
        // returns. Without a load intent the PLAY goes on with the playlist it has.
        if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            reloadPlaylist(intent, loadIntent);
            return;
        }
        // A negative TRACK_INDEX is clamped to 0. With no playlist the index is -1.
        int index = playlist != null ? Math.max(intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()), 0) : -1;
        // -1 means no seek.
        int position = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        // Same track: e.g. currentTrackIndex 3, TRACK_INDEX 3 and the same item. It seeks if asked
        // and resumes if paused; a track that is playing just carries on. With no playlist, index
        // -1 matches a URL from playUrl.
        if (state != PlayerState.Stopped && index == currentTrackIndex
                && (playlist == null || AudioItem.areSame(playlist.getItem(index), currentItem))) {
            if (position >= 0) {
                seekTo(position);
            }
            if (state == PlayerState.Paused) {
                resume();
            }
        } else if (playlist != null) {
            // A SEEK_TO of -1 becomes 0 here.
            startTrack(index, Math.max(position, 0));
        }
    }

    /** Starts the playlist manager's load intent and keeps the PLAY until the playlist arrives. */
    private void reloadPlaylist(Intent request, PendingIntent loadIntent) {
        // The receiver is registered only once. A further PLAY while waiting only replaces the
        // pending request, so the last one wins.
        if (pendingPlay == null) {
            // The action is built from the manager's prefix, e.g. prefix "x." listens for
            // "x.broadcast.PLAYLIST_LOADED".
            IntentFilter filter = new IntentFilter(
                    request.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        }
        pendingPlay = request;
        String title = request.getStringExtra(EXTRA + "TITLE");
        if (title != null) {
            // The title is shown as the now-playing text while the playlist loads.
            setNowPlayingText(title);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            pendingPlay = null;
        }
    }

    private void startTrack(int index, int position) {
        AudioItem item = playlist.getItem(index);
        // When the playlist has no item at index, nothing is changed.
        if (item == null) {
            return;
        }
        // The playlist's index, currentTrackIndex and currentItem are all set before
        // TRACK_CHANGED, so listeners read matching values.
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = item;
        trackTitle = item.title != null ? item.title : "";
        trackStartTime = System.currentTimeMillis();
        broadcastTrackChanged(index);
        // The track is prepared whether or not focus is granted.
        requestAudioFocus();
        try {
            AssetFileDescriptor asset = null;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "songs" and url "a.mp3" open "songs/a.mp3". An empty or null
                // folder opens the url alone.
                asset = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
            }
            // The cache is asked only about items that are not assets.
            boolean cached = asset == null && cacheService != null && cacheService.isAvailable(item.url);
            // Example: a remote item not in the cache streams. A FILE item, an asset or a cached
            // item does not.
            streaming = asset == null && !cached && !item.isLocalFile();
            setPlayerState(PlayerState.Preparing);
            player.prepare(cached ? cacheService.getFilePath(item.url) : item.url, asset, position);
        } catch (IOException e) {
            // An IOException from openFd or prepare goes to failed, which stops the player and
            // broadcasts ERROR.
            failed(e.toString());
        }
    }

    private void resume() {
        requestAudioFocus();
        // Starts first and checks afterwards. An unprepared player stays Preparing until
        // onPrepared sets Playing and shows the notification.
        player.start();
        if (player.isPrepared()) {
            setPlayerState(PlayerState.Playing);
            startForegroundNotification();
        } else {
            setPlayerState(PlayerState.Preparing);
        }
    }

    /** Pauses playing or preparing; a pause for good also gives up audio focus. */
    void pause(boolean abandonFocus) {
        // When Paused or Stopped, only the focus abandon below can happen.
        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
            player.pause();
            onPlaybackEvent("pause", trackStartTime);
            setPlayerState(PlayerState.Paused);
            broadcastPosition();
            // Drops foreground status but keeps the notification shown.
            stopForeground(false);
        }
        if (abandonFocus) {
            abandonAudioFocus();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /** Plays the intent's data URL outside the playlist, titled by its TITLE extra. */
    void playUrl(Intent intent) {
        // The URL comes from the intent's data. An intent without data is ignored.
        String url = intent.getDataString();
        if (url == null) {
            return;
        }
        // Clearing the item and index makes getCurrentItem return empty. It also lets a later PLAY
        // without a playlist, whose index is -1, count as the same track.
        currentItem = null;
        currentTrackIndex = -1;
        String title = intent.getStringExtra(EXTRA + "TITLE");
        trackTitle = title != null ? title : url;
        trackStartTime = System.currentTimeMillis();
        streaming = !url.startsWith("/") && !url.startsWith("file:");
        requestAudioFocus();
        try {
            setPlayerState(PlayerState.Preparing);
            player.prepare(url, null, 0);
        } catch (IOException e) {
            failed(e.toString());
        }
    }

    void stop() {
        // A stop event is logged only when something was in the player.
        if (state != PlayerState.Stopped) {
            onPlaybackEvent("stop", trackStartTime);
        }
        player.stop();
        setPlayerState(PlayerState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        // Ends the started service. It stays alive while screens are bound.
        stopSelf();
    }

    void skip() {
        if (playlist != null) {
            // next and previous move the playlist's current index; changeTrack reads it back.
            playlist.next(Playlist.AdvanceReason.MANUAL);
            changeTrack();
        }
    }

    void rewind() {
        if (playlist != null) {
            playlist.previous();
            changeTrack();
        }
    }

    /** Plays the playlist's new current track; while stopped it is only reported. */
    private void changeTrack() {
        int index = playlist.getCurrentIndex();
        // While stopped, the new track is only broadcast, so screens update without starting
        // playback.
        if (state == PlayerState.Stopped) {
            broadcastTrackChanged(index);
        } else {
            startTrack(index, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playing is set first and the notification text after it, so the notification built next
        // shows the track title.
        setPlayerState(PlayerState.Playing);
        setNotificationText(getTrackTitle());
        startForegroundNotification();
        // Hook chain: onPlaybackPrepared calls onPlaybackTitleChanged, which calls
        // setNowPlayingText. A subclass can override either step.
        onPlaybackPrepared();
    }

    /**
     * Repeats the track, or moves on to the next one in play order when auto-play is on, the whole
     * list repeats or the playlist is AUTOMATIC; otherwise playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // ONE_TRACK restarts from 0 and takes precedence over auto-play. currentTrackIndex >= 0
        // leaves out URLs from playUrl, which stop when they finish.
        if (playlist != null && currentTrackIndex >= 0 && repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            startTrack(currentTrackIndex, 0);
        } else if (playlist != null && currentTrackIndex >= 0
                && (autoPlay || repeatMode == Playlist.RepeatMode.ALL_TRACKS
                        || playlist.mode == Playlist.PlaylistMode.AUTOMATIC)
                && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            // Reached only when next reports a track. Otherwise the service stops.
            startTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        failed(trackTitle);
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            // Returning false below leaves other info events unhandled.
            onBufferingStarted();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            onBufferingEnded();
        }
        return false;
    }

    /**
     * Stops like stop, but logs no event and keeps the service started. Then it broadcasts ERROR
     * with the message formatted through R.string.error_message.
     */
    private void failed(String message) {
        player.stop();
        setPlayerState(PlayerState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_message, message));
        broadcastManager.sendBroadcast(intent);
    }

    protected void onBufferingStarted() {
        // The buffering text stays until onBufferingEnded puts the track title back.
        setNowPlayingText(getString(R.string.buffering));
    }

    protected void onBufferingEnded() {
        setNowPlayingText(getTrackTitle());
    }

    /** Logs how long the track had been playing when the event happened. */
    protected void onPlaybackEvent(String eventName, long eventStartTime) {
        // Example: a pause 5000 ms after the track started logs "pause after 5000 ms".
        Log.i("AudioService", eventName + " after " + (System.currentTimeMillis() - eventStartTime) + " ms");
    }

    protected void onPlaybackTitleChanged(String title) {
        setNowPlayingText(title);
    }

    protected void onPlaybackPrepared() {
        onPlaybackTitleChanged(getTrackTitle());
    }

    protected void onPlaybackCompleted() {
        onPlaybackEvent("completed", trackStartTime);
    }

    void setPlayerState(PlayerState newState) {
        // Also mirrored into the playlist, so holders of the playlist see the player state.
        // CURRENT_ITEM is null for URLs from playUrl.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        broadcastManager.sendBroadcast(intent);
        // Removing before posting keeps a single position chain, and a state other than Playing
        // ends it.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlayerState.Playing) {
            handler.post(positionUpdater);
        }
    }

    private void setNowPlayingText(String text) {
        // Kept for getNowPlayingText, so screens that bind later can read it without the
        // broadcast.
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // SEEK_POSITION is -1 without a player. FILE is null outside the playlist.
        intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
        intent.putExtra(EXTRA + "FILE", currentItem != null ? currentItem.url : null);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged(int index) {
        Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        broadcastManager.sendBroadcast(intent);
    }

    void setNotificationText(String text) {
        // Only stored. The text appears the next time startForegroundNotification builds the
        // notification.
        notificationText = text;
    }

    String getTrackTitle() {
        return trackTitle;
    }

    void startForegroundNotification() {
        // The channel is created on every call on API 26+; creating an existing channel again is
        // harmless. Low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .build();
        // The same NOTIFICATION_ID is used each time, so a new notification replaces the old one.
        startForeground(NOTIFICATION_ID, notification);
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest createAudioFocusRequest() {
        if (focusRequest == null) {
            // Built lazily with the gain type and this listener, then cached.
            focusRequest = new AudioFocusRequest.Builder(getFocusGainType())
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    int getFocusGainType() {
        // Overridable, like getFocusLossType, to change which focus is asked for.
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    /** The focus loss after which playback pauses and resumes when focus returns. */
    int getFocusLossType() {
        return AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
    }

    void requestAudioFocus() {
        // Skipped when already Focused. API 26+ uses the request object; older versions use the
        // gain type.
        if (focusState != FocusState.Focused && focusListener != null
                && (Build.VERSION.SDK_INT >= 26 ? focusListener.requestFocus(createAudioFocusRequest())
                        : focusListener.requestFocus(getFocusGainType()))) {
            focusState = FocusState.Focused;
        }
    }

    void abandonAudioFocus() {
        // Only a held focus is abandoned, and the state drops only if the system grants the
        // abandon.
        if (focusState == FocusState.Focused && focusListener != null
                && (Build.VERSION.SDK_INT >= 26 ? focusListener.abandonFocus(createAudioFocusRequest())
                        : focusListener.abandonFocus())) {
            focusState = FocusState.NoFocus;
        }
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** @return the item in the player, or AudioItem.empty() (the episode screens read its url unchecked) */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public PlayerState getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** @return whether the track in the player comes from the network */
    public boolean isStreaming() {
        // Both this and isPlayingFromCache return false while stopped.
        return state != PlayerState.Stopped && streaming;
    }

    /** @return whether the track in the player comes from a local, bundled or cached file */
    public boolean isPlayingFromCache() {
        // Example: a FILE item or a cached remote item returns true; an uncached remote item
        // returns false.
        return state != PlayerState.Stopped && !streaming;
    }

    public boolean isPrepared() {
        return player != null && player.isPrepared();
    }

    public boolean hasNowPlaying() {
        // An empty title counts as nothing playing, even when the player is not stopped.
        return state != PlayerState.Stopped && trackTitle.length() > 0;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** @return the position in ms, or -1 when unknown */
    public int getPosition() {
        return player != null ? player.getPosition() : -1;
    }

    /** @return the duration in ms, or -1 when unknown */
    public int getDuration() {
        return player != null ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    public Playlist.PlayOrder getPlayOrder() {
        // Defaults to SEQUENTIAL without a playlist, matching getRepeatMode's OFF.
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored without a playlist, so getRepeatMode then stays OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Whether a finished track is followed by the next one. */
    public void setAutoPlay(boolean autoPlay) {
        // Also gates downloadedReceiver, which plays a finished download only while this is on.
        this.autoPlay = autoPlay;
    }
}
