/*
 * Runs soundboard playback as a bound and started service on top of AudioService, sending
 * action-string intents from onStartCommand to the inherited play, pause, skip, stop and rewind
 * methods. Audio focus is requested as transient with ducking, using one cached AudioFocusRequest
 * on API 26 and later. focusState guards every request and abandon so each happens only once per
 * change. A receiver registered in onCreate and removed in onDestroy turns headphone-unplug
 * broadcasts into a pause command. Once the player is prepared, the state moves to Playing and the
 * foreground notification starts.
 */
package com.mivorio.dev391844.app598321;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built lazily by createAudioFocusRequest and then reused, so the request passed to abandon is
     * the same object that was passed to request.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final AudioFocusRequest createAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // Delayed gain is accepted, and the app pauses itself instead of being ducked
            // automatically; focus changes go to the inherited focusListener.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final int getFocusGainType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }
    @Override
    final int getFocusLossType() {
        return 2;
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Focused is set only when the listener reports success, so a failed request leaves
            // focusState unchanged and a later call tries again.
            if ((focusState != FocusState.Focused) && (focusListener != null)
                    && (focusListener.requestFocus(createAudioFocusRequest()))) {

                focusState = FocusState.Focused;
            }
        } else {
            // Before API 26 the gain type is passed directly instead of a request object.
            if ((focusState != FocusState.Focused) && (focusListener != null)
                    && (focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))) {

                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Abandoning uses the cached request; if abandon fails, focusState stays Focused.
            if ((focusState == FocusState.Focused) && (focusListener != null)
                    && (focusListener.abandonFocus(createAudioFocusRequest()))) {

                focusState = FocusState.NoFocus;
            }
        } else {
            if ((focusState == FocusState.Focused) && (focusListener != null)
                    && (focusListener.abandonFocus())) {

                focusState = FocusState.NoFocus;
            }
        }
    }

    @Override public final String   getPlayAction() { return "com.mivorio.dev391844.app598321.soundboard.action.PLAY"; }

    @Override public final String   getPauseAction() { return "com.mivorio.dev391844.app598321.soundboard.action.PAUSE"; }

    @Override public final String   getStopAction() { return "com.mivorio.dev391844.app598321.soundboard.action.STOP"; }
    @Override public final String   getSkipAction() { return "com.mivorio.dev391844.app598321.soundboard.action.SKIP"; }
    
    @Override public final String   getRewindAction() { return "com.mivorio.dev391844.app598321.soundboard.action.REWIND"; }


    
    
    @Override public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context so that onDestroy can unregister it from that
            // same context; any exception from registering is ignored.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch(Exception e) { }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        try {
            // An exception here, such as the one thrown when the receiver is not registered, is
            // swallowed so destruction completes.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        }catch(Exception e) { }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches none of the strings, is ignored; equals is
        // called on the constant, so a null action never matches.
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
            } else if ("com.mivorio.dev391844.app598321.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev391844.app598321.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev391844.app598321.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }

    @Override public void onPrepared(MediaPlayer mediaPlayer) {
        setPlayerState(PlayerState.Playing);
        // Produces text like the track title followed by the playing string in parentheses.
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startForegroundNotification();
    }

    /**
     * These playback hooks do nothing in this service.
     */
    @Override protected final void onBufferingStarted() {
    }

    @Override protected final void onBufferingEnded() {
    }
    @Override protected final void onPlaybackEvent(String eventName, long eventStartTime) {
    }

    @Override protected final void onPlaybackTitleChanged(String title) {
    }

    @Override protected final void onPlaybackPrepared() {
    }

    @Override protected final void onPlaybackCompleted() {
    }

    @Override final void play(Intent intent) {
        // Restart the sound from the beginning if it is already playing
        if (state == PlayerState.Playing && player != null && player.supportsCommand(PlayerController.Command.SEEK_TO)) {
            player.seekTo(0);
        }
        super.play(intent);
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {

        @Override public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent names AudioService but is handed straight to this service's
                // onStartCommand, so it is handled in-process and reaches pause(true) with the
                // extra set.
                Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev391844.app598321.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

}
