package com.mivorio.dev391844.app598321;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common type of the track-info tasks, so a screen can hold and cancel whichever one runs.
 * The tag tasks read a file's embedded tags through readTags.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    /** The artist, album, genre and year tags of the retriever's data source. */
    static Metadata readTags(MediaMetadataRetriever retriever) {
        Metadata metadata = new Metadata();
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }
}
