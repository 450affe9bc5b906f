/*
 * Hands the result of a stream metadata fetch for one audio item back to its Podcast21653 screen:
 * metadata goes to showTrackInfoFor, and error codes -3 and -1 store the returned text.
 */
package com.mivorio.dev391844.app598321;

final class Podcast21653MetadataResultListener implements MetadataFetchTask.ResultListener {

	final Podcast21653 podcast;
	final AudioItem item;
	
	Podcast21653MetadataResultListener(Podcast21653 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		Podcast21653.showTrackInfoFor(podcast, item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// only these error codes keep the returned text
		if (errorCode == -3 || errorCode == -1) {
			podcast.lastBadHtml = html;
		}
	}
}
