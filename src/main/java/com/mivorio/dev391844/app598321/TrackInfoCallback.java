package com.mivorio.dev391844.app598321;

/**
 * Receives the tags a tag task read, or null when the file could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(Metadata metadata);
}
