/*
 * Drives the ringtone-setting service end to end for a local file. A fake provider answers the
 * MediaStore insert. The service is called directly with the track and the ringtone type as
 * extras. A local broadcast receiver collects the service's replies. The test then checks three
 * things: one success reply came back, the notification sound points at the inserted row, and the
 * file was copied into the public notifications folder.
 */
package com.mivorio.dev391844.app598321;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The rule creates a fresh folder for each test and removes it afterwards, so the track file
     * never outlives the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Stands in for the MediaStore: takes any audio row as row 1. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every insert yields row 1 under the given uri, whatever the values hold, which is why
         * the assertion below expects the external audio uri with id 1.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void localTrackBecomesTheNotificationSound() throws Exception {
        // Three bytes are enough, because the copy is checked only by its length at the end.
        File track = folder.newFile("chime.mp3");
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        // Registering under the MediaStore authority routes the service's content resolver calls
        // to this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        // Both the success and the error actions are collected, so a failure shows as an ERROR
        // entry rather than as a missing reply.
        final List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev391844.app598321.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(service, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(track.getPath(), "Chime", null, AudioItem.TrackType.FILE));
        intent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_NOTIFICATION);
        // onHandleIntent is called on the test thread, so the work runs synchronously. The main
        // looper is then idled so the local broadcasts posted to it are delivered.
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        // Comparing the list's string form checks both that exactly one reply arrived and which
        // one it was.
        assertEquals("[com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_SET]", replies.toString());
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_NOTIFICATION));
        // A length of 3 matches the bytes written above, so the whole file was copied under its
        // original name.
        assertEquals(3, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "chime.mp3").length());
    }
}
