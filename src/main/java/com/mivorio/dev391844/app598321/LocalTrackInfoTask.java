/*
 * doInBackground reads the tags with a MediaMetadataRetriever off the main thread, and
 * onPostExecute passes the result to the callback on the main thread.
 */
package com.mivorio.dev391844.app598321;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded tags of a file, given by its path or its http(s) URL, and hands them, or
 * null, to its callback.
 */
public class LocalTrackInfoTask extends TrackInfoTask<String, Metadata> {
    private final TrackInfoCallback callback;

    public LocalTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Metadata doInBackground(String... paths) {
        String path = paths[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                // URLs go through the overload that takes request headers, here none; other paths
                // open as local files.
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Released whether reading worked or not; an error from release is ignored.
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        callback.onTrackInfo(metadata);
    }
}
