/*
 * Exercises the soundboard player service through its start intents. A URL intent plays a media
 * item registered with the shadow player. A becoming-noisy broadcast pauses it. The
 * play-if-paused, pause-if-playing and stop actions move it between states. Finally, an intent
 * carrying the general audio service's pause action must leave a playing soundboard untouched.
 */
package com.mivorio.dev391844.app598321;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Each soundboard action is this prefix plus a suffix such as URL or STOP.
     */
    private static final String ACTION = "com.mivorio.dev391844.app598321.soundboard.action.";

    @Test
    public void answersItsActionsAndPausesWhenAudioBecomesNoisy() {
        Application app = RuntimeEnvironment.getApplication();
        String url = LocalHttpServer.BASE + "/bell.mp3";
        // Registers the URL with the shadow player as a 5000 ms item that prepares after 0 ms, so
        // playing it needs no network.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
        SoundboardService service = controller.get();

        controller.withIntent(new Intent(ACTION + "URL", Uri.parse(url), app, SoundboardService.class)).startCommand(0, 1);
        // Idling lets preparation finish on the main looper before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        // Sent through the application, so it reaches whatever receiver the service registered for
        // noisy-audio events.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlayerState.Paused, service.getState());

        // Each startCommand gets a new start id, and these state changes are read without idling.
        controller.withIntent(new Intent(ACTION + "PLAY_IF_PAUSED", null, app, SoundboardService.class)).startCommand(0, 2);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        controller.withIntent(new Intent(ACTION + "PAUSE_IF_PLAYING", null, app, SoundboardService.class)).startCommand(0, 3);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        controller.withIntent(new Intent(ACTION + "STOP", null, app, SoundboardService.class)).startCommand(0, 4);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // The audio service's own actions are not the soundboard's.
        controller.withIntent(new Intent(ACTION + "URL", Uri.parse(url), app, SoundboardService.class)).startCommand(0, 6);
        // This intent names no component; startCommand hands it straight to the soundboard, which
        // must ignore the foreign action.
        controller.withIntent(new Intent("com.mivorio.dev391844.app598321.audio.action.PAUSE")).startCommand(0, 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }
}
