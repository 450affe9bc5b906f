package com.mivorio.dev391844.app598321;

import android.content.Context;

/**
 * One entry of the audio cache, keyed by the source URI in AudioCacheMap: its state, the name of its
 * file in the cache directory, whether that file is completely downloaded, and the saved play
 * position (-1 when there is none).
 */
public class CacheItem {
    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean downloaded;
    public int progress = -1;

    /**
     * A fresh item in state NONE, with no file and no position.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * The state of an item: its download and its playback. getLabel is the status text the
     * episode screens show.
     */
    public enum CacheState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.audio_notification_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        STREAMING(R.string.status_streaming);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }
}
