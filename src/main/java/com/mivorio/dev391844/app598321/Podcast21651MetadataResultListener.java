package com.mivorio.dev391844.app598321;

/**
 * A listener that receives the stream metadata lookup result for a track
 */
final class Podcast21651MetadataResultListener implements MetadataFetchTask.ResultListener {
	final Podcast21651 podcast;
	final AudioItem item;
	
	Podcast21651MetadataResultListener(Podcast21651 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		Podcast21651.showTrackInfoFor(podcast, item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only error codes -3 and -1 record the returned HTML; other codes are ignored.
		if (code == -3 || code == -1) {
			podcast.lastBadHtml = html;
		}
	}
}
