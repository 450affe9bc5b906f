/*
 * Each intent is handled in turn on the IntentService worker thread: onHandleIntent reads the
 * item, folder and type extras, runs setRingtone, and reports the outcome as a local broadcast
 * whose action alone tells success from failure.
 */
package com.mivorio.dev391844.app598321;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type): copies its file (an asset under AUDIO_FOLDER, a local file, or the remote file) into the
 * matching public folder, adds it to the MediaStore and makes it the default. Broadcasts
 * RINGTONE_SET, or ERROR when that fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev391844.app598321.SetRingtoneService.";
    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the failure action and changes only after setRingtone returns normally, so any
        // IOException or RuntimeException leaves ERROR to be broadcast.
        String result = ERROR;
        try {
            // A missing type extra falls back to TYPE_RINGTONE; a missing item makes setRingtone
            // throw a NullPointerException, which the catch reports as ERROR.
            setRingtone((AudioItem) intent.getParcelableExtra(AUDIO_ITEM),
                    intent.getStringExtra(AUDIO_FOLDER),
                    intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
            result = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Sent on both outcomes with no extras; receivers tell them apart by action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm each pick their own public folder; every other type value goes to
        // the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The copy is named after the URL's last path segment, so two items whose URLs end in the
        // same file name overwrite each other's copy.
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        InputStream in;
        // An asset is opened under the folder extra when that is non-empty, e.g. folder "tones"
        // with url "a.mp3" opens "tones/a.mp3"; otherwise the url alone is the asset path.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else if (item.isLocalFile()) {
            in = new FileInputStream(item.url);
        } else {
            in = new URL(item.url).openStream();
        }
        // Both streams are closed even when the copy throws, and the exception reaches
        // onHandleIntent as a failure.
        try (InputStream from = in; OutputStream to = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Reads 8 KB chunks until read returns -1 at end of stream, writing only the n bytes
            // each read filled.
            for (int n; (n = from.read(buffer)) != -1; ) {
                to.write(buffer, 0, n);
            }
        }

        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A file set before keeps one MediaStore row.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(table, values);
        // A null insert result becomes an IOException, so the default is never set to a null uri
        // and ERROR is broadcast.
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
