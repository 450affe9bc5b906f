package com.mivorio.dev391844.app598321;

/**
 * Load listener that passes track info to the owning Audio138939 and records an error message for
 * it.
 */
final class Audio263147MetadataResultListener implements MetadataFetchTask.ResultListener {
    Audio263147MetadataResultListener(Audio138939 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata info) {
        Audio138939.showTrackInfoFor(owner, item, info);
    }

    @Override
    public final void onError(String message, int trackIndex) {
        // Only these two indexes store the message; other errors are dropped.
        if (trackIndex == -3 || trackIndex == -1) {
            owner.lastBadHtml = message;
        }
    }

    final Audio138939 owner;
    final AudioItem item;
}
