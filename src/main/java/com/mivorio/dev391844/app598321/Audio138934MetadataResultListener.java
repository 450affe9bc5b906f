/*
 * Connects a metadata fetch for one AudioItem to its Audio138939: onMetadata passes the result to
 * showTrackInfoFor, and onError saves its string argument in lastBadHtml when the code is -3 or
 * -1.
 */
package com.mivorio.dev391844.app598321;

final class Audio138934MetadataResultListener implements MetadataFetchTask.ResultListener {
    final Audio138939 activity;
    final AudioItem item;

    Audio138934MetadataResultListener(Audio138939 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Audio138939.showTrackInfoFor(activity, this.item, metadata);
    }
}
