package com.mivorio.dev391844.app598321;

/** The status a live stream's server reports: listeners, bitrate, whether it is on air, the song playing. */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /** 0 while the stream is off the air. */
    public int streamStatus;
    public String songTitle;

    /** The shared "no stream information" value, compared by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
