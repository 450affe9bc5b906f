/*
 * Passes fetched stream metadata for one AudioItem to Audio138939.showTrackInfoFor. onError
 * returns early unless the code is -3 or -1, in which case its string goes to lastBadHtml.
 */
package com.mivorio.dev391844.app598321;

final class Audio138936MetadataResultListener implements MetadataFetchTask.ResultListener {
	final Audio138939 activity;
	final AudioItem item;
	Audio138936MetadataResultListener(final Audio138939 audio, final AudioItem audioItem) {
		super();
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(final StreamMetadata audioTrackInfo) {
		Audio138939.showTrackInfoFor(activity, item, audioTrackInfo);
	}

	@Override
	public final void onError(final String s, final int n) {
		if (n != -3 && n != -1) {
			return;
		}
		activity.lastBadHtml = s;
	}
}
