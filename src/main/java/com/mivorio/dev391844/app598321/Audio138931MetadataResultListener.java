/*
 * Bridges a metadata fetch for one AudioItem back to its Audio138939: metadata goes to
 * showTrackInfoFor with the same activity and item, and an error may store its string in
 * lastBadHtml.
 */
package com.mivorio.dev391844.app598321;

final class Audio138931MetadataResultListener implements MetadataFetchTask.ResultListener {
    final Audio138939 activity;
    final AudioItem audioItem;

    Audio138931MetadataResultListener(Audio138939 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata audioTrackInfo) {
        Audio138939.showTrackInfoFor(this.activity, this.audioItem, audioTrackInfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the response text
        if (i == -3 || i == -1) {
            // A later qualifying error overwrites the string stored by an earlier one.
            this.activity.lastBadHtml = s;
        }
    }
}
