/*
 * Tests AudioService on its own: intents go in through a ServiceController, and its four local
 * broadcasts about state, position, track and now-playing text are recorded. Both tracks are given
 * 3000 ms of media, so moving the main looper's clock past that ends a track. The first test walks
 * through play, auto-advance, pause, resume, rewind, skip and stop. The second checks that a play
 * intent carrying a playlist id and a PendingIntent makes the service ask the playlist manager to
 * load the playlist. The third checks that a cached track plays from its file while an uncached
 * one streams.
 */
package com.mivorio.dev391844.app598321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String APP = "com.mivorio.dev391844.app598321.";
    private static final String ONE = LocalHttpServer.BASE + "/one.mp3";
    private static final String TWO = LocalHttpServer.BASE + "/two.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Each remote URL gets a 3000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED"}) {
            filter.addAction(APP + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /**
     * Two remote tracks under the id Podcast21650/test, which the reload test matches against the
     * saved playlist.
     */
    private static Playlist playlist() {
        return new Playlist.PlaylistBuilder("Podcast21650/test", null).addTracks(new String[] {ONE, TWO},
                new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"REMOTE", "REMOTE"}).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends no track or player-type extras, as for pause, skip, rewind and
        // stop.
        if (trackIndex >= 0) {
            intent.putExtra(APP + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(APP + "extra.PLAYER_TYPE", 2);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Idling after each command lets the service's posted work and broadcasts run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String name) {
        // Scans from the end so the newest broadcast of that action is returned.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(APP + "broadcast." + name)) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + name);
    }

    /**
     * State is checked on the service and on its playlist, and the latest STATE_CHANGED and
     * TRACK_CHANGED must agree with both, including the player type 2 that send puts on.
     */
    private void assertPlaying(AudioService.PlayerState state, String url, int index) {
        assertEquals(state, service.getState());
        assertEquals(state, service.getPlaylist().playerState);
        assertEquals(index, service.currentTrackIndex);
        Intent changed = last("STATE_CHANGED");
        assertEquals(state.name(), changed.getStringExtra(APP + "extra.STATE"));
        assertEquals(2, changed.getIntExtra(APP + "extra.PLAYER_TYPE", 0));
        assertEquals(url, ((AudioItem) changed.getParcelableExtra(APP + "extra.CURRENT_ITEM")).url);
        assertEquals(index, last("TRACK_CHANGED").getIntExtra(APP + "extra.TRACK_INDEX", -1));
    }

    @Test
    public void playsThePlaylistInOrderAndAnswersPauseSkipRewindStop() {
        service.setPlaylist(playlist());
        service.setAutoPlay(true);
        send(service.getPlayAction(), 0);
        assertPlaying(AudioService.PlayerState.Playing, ONE, 0);
        assertEquals("One", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(APP + "extra.NOW_PLAYING_TEXT"));

        // 3100 ms passes track one's 3000 ms length. With auto-play the service moves to track
        // two, having reported a position of 2000 ms or more for track one on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertPlaying(AudioService.PlayerState.Playing, TWO, 1);
        assertTrue(broadcasts.stream().anyMatch(b -> b.getAction().endsWith("POSITION_CHANGED")
                && ONE.equals(b.getStringExtra(APP + "extra.FILE")) && b.getIntExtra(APP + "extra.SEEK_POSITION", 0) >= 2000));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Pause comes 1000 ms into track two, so it must report a position of at least 1000 that
        // equals getPosition.
        send(service.getPauseAction(), -1);
        assertPlaying(AudioService.PlayerState.Paused, TWO, 1);
        int position = last("POSITION_CHANGED").getIntExtra(APP + "extra.SEEK_POSITION", 0);
        assertTrue(position >= 1000 && position == service.getPosition());
        // Playing the same index resumes rather than restarting, so the position does not go back.
        send(service.getPlayAction(), 1);
        assertPlaying(AudioService.PlayerState.Playing, TWO, 1);
        assertTrue(service.getPosition() >= position);

        // Rewind from track two goes back to track one, and skip then returns to track two.
        send(service.getRewindAction(), -1);
        assertPlaying(AudioService.PlayerState.Playing, ONE, 0);
        send(service.getSkipAction(), -1);
        assertPlaying(AudioService.PlayerState.Playing, TWO, 1);
        send(service.getStopAction(), -1);
        assertPlaying(AudioService.PlayerState.Stopped, TWO, 1);
        // Stop leaves the track selected but reports a position of -1.
        assertEquals(-1, service.getPosition());

        // Without auto-play a finished track is the last one played.
        service.setAutoPlay(false);
        send(service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertPlaying(AudioService.PlayerState.Stopped, ONE, 0);
    }

    @Test
    public void reloadsItsPlaylistThroughTheLoadIntent() {
        // Saves the playlist to Podcast21650_playlist.json through the manager, so the service can
        // later load it from that file.
        Podcast21650_PlaylistManager.setCurrentPlaylist(playlist());
        Podcast21650_PlaylistManager manager = Robolectric.buildIntentService(Podcast21650_PlaylistManager.class).create().get();
        manager.onHandleIntent(new Intent(Podcast21650_PlaylistManager.getActionPrefix() + "action.SAVE")
                .putExtra(APP + "PlaylistManager.extra.FILENAME", "Podcast21650_playlist.json"));

        Intent play = new Intent(APP + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(APP + "extra.TRACK_INDEX", 1)
                .putExtra(APP + "extra.PLAYER_TYPE", 2)
                .putExtra(APP + "extra.PLAYLIST_ID", "Podcast21650/test")
                .putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", Podcast21650_PlaylistManager.getActionPrefix())
                .putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Podcast21650_PlaylistManager.createLoadIntent(app, "Podcast21650_playlist.json"), 0));
        // Cleared so that the next started service is the load request the play intent causes.
        shadowOf(app).clearStartedServices();
        controller.withIntent(play).startCommand(0, 1);
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Podcast21650_PlaylistManager.getActionPrefix() + "action.LOAD", load.getAction());
        // The service only gets its playlist once the manager handles LOAD and the looper runs;
        // playback then proceeds at index 1.
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Podcast21650/test", service.getPlaylist().id);
        assertPlaying(AudioService.PlayerState.Playing, TWO, 1);
    }

    @Test
    public void playsADownloadedTrackFromItsCachedFile() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Marks ONE as downloaded in a cache created here, and registers media info for its local
        // file path so the player can prepare from it.
        cache.download(ONE, false, false, null);
        cache.setItemFlag(ONE, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(ONE)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Binding to AudioCacheService returns this cache's binder, so the AudioService built next
        // is connected to it after the idle.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        service.setPlaylist(playlist());

        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying() && service.isPlayingFromCache());
        assertFalse(service.isStreaming());
        // Track two is not cached, so it streams.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying() && service.isStreaming());
    }
}
