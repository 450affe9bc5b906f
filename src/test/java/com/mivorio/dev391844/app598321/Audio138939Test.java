/*
 * Drives the Audio138939 list screen as a user would: it opens the screen from the launcher list,
 * then taps rows, control buttons and context-menu items. Started intents are drained by hand.
 * deliverToService passes AudioService's intents to the single bound instance and skips the rest.
 * idle runs the main looper so the screen's broadcasts and updates land before assertions. Every
 * media source is given a 60-second length, so a track finishes when the main looper's clock moves
 * past that length.
 */
package com.mivorio.dev391844.app598321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The audio list screen: its tracks, playing through AudioService, its controls and its context menu. */
@RunWith(RobolectricTestRunner.class)
public class Audio138939Test {
    /**
     * Asset folder of this screen's tracks; the ringtone test expects the folder extra without the
     * trailing slash.
     */
    private static final String FOLDER = "Audio138939/playlist_8/";

    private Application app;
    private AudioService service;
    private Audio138939 activity;
    private final TestServices services = new TestServices();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Assets open with a new descriptor each time: their offset in the package names them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source reports a 60000 ms duration with no preparation delay, which is why the
        // completion test idles for 61 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Runs AsyncTask work inline on the calling thread, so tasks the screen starts finish
        // within the click that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = services.bind(AudioService.class, "audio.action.START");
        services.bind(AudioCacheService.class, "AudioCache.action.START");
        // Opened from the launcher, as the app starts it.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = (ListView) launcher.findViewById(R.id.launcher_list);
        // Clicks the launcher row at the position of this screen's class name in the launcher's
        // class array, so the row-to-class mapping is exercised as well.
        screens.performItemClick(null, Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Audio138939.class.getName()), 0);
        // Builds the screen from the intent the launcher started, so it receives whatever extras
        // the launcher puts on it.
        activity = Robolectric.buildActivity(Audio138939.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        // Replaces setUp's asset-offset keying with a transform that keys sources by descriptor
        // and offset together.
        DataSource.setFileDescriptorTransform((fd, offset) -> fd.toString() + offset);
    }

    @Test
    public void listsTheTracksOfItsArrays() {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        String[] titles = app.getResources().getStringArray(R.array.Audio138939_track_titles);
        // There is one adapter item for each entry of the track-title array; row 1 is the track
        // that tapRow(1) plays in the next test.
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        assertEquals("River", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsShowPlaying() {
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("River", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("River", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void controlsChangeTheServiceState() {
        tapRow(0);
        // From row 0, next moves to row 1's track and prev returns to row 0's.
        click(R.id.next);
        assertEquals("River", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning", service.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // The indicators share colour filters: shuffle's filter must change when enabled, repeat's
        // off filter must equal shuffle's off one, and repeat's on filter must equal shuffle's on
        // one.
        ColorFilter off = ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlayOrder.SHUFFLE, service.getPlayOrder());
        ColorFilter on = ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter();
        assertNotEquals(off, on);
        assertEquals(off, ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(on, ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void aFinishedTrackIsFollowedByTheNextAndTheLastOneStopsTheList() {
        tapRow(0);
        // 61 seconds passes the 60000 ms length every source gets, so row 0's track completes and
        // the service moves on to row 1's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(service.isPlaying());
        assertEquals("River", service.getCurrentItem().title);

        // This test treats row 3 as the list's end: after that track completes, the service stops
        // and keeps it as the current item.
        tapRow(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(service.isStopped());
        assertEquals("Live stream", service.getCurrentItem().title);
    }

    @Test
    public void trackInfoDialogShowsTheTags() throws IOException {
        // The source built here from a fresh descriptor matches the one the screen builds for the
        // same asset only because setUp keys asset sources by offset alone.
        try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "evening.mp3")) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana Mivorio");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        }
        // Group 6 with item id 2 is the menu item this test expects to open the info dialog for
        // evening.mp3.
        contextItem(6, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ana Mivorio", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2018", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        // No album tag was added, so its row is hidden rather than shown empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void setAsRingtoneStartsSetRingtoneServiceWithTheItem() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Drains the services started during setUp so that the next one read is the one the menu
        // item starts.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        contextItem(1, 0);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        AudioItem item = started.getParcelableExtra("com.mivorio.dev391844.app598321.SetRingtoneService.AUDIO_ITEM");
        assertEquals("morning.mp3", item.url);
        assertEquals("Audio138939/playlist_8",
                started.getStringExtra("com.mivorio.dev391844.app598321.SetRingtoneService.AUDIO_FOLDER"));
        // A missing extra would read as the default 0, so this checks the menu item really set the
        // type to 1.
        assertEquals(1, started.getIntExtra("com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    private void tapRow(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.getChildAt(position).performClick();
        deliverToService();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliverToService();
    }

    private void contextItem(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        // Calls the activity's handler directly, without opening a context menu, then runs the
        // looper so any dialog or service start has happened.
        activity.onContextItemSelected(item);
        idle();
    }

    /** Hands the intents the screen started to AudioService, as the system would. */
    private void deliverToService() {
        // Reads until the queue is empty, so intents AudioService starts while handling one are
        // delivered in the same call; intents for other services are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
            idle();
        }
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
