/*
 * Reads the tags of one asset through MediaMetadataRetriever in doInBackground, then passes the
 * Metadata, or null when the read fails, to the callback from onPostExecute; the retriever is
 * released and the descriptor closed after each read.
 */
package com.mivorio.dev391844.app598321;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the embedded tags of an asset file and hands them, or null, to its callback.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, Metadata> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Metadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset may lie inside a larger file, so the start offset and length bound the
            // read to it.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A failed read gives null, and the callback gets it in place of a result.
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        callback.onTrackInfo(metadata);
    }
}
