/*
 * Passes fetched stream metadata on to Audio138939.showTrackInfoFor and records failed HTML for
 * some error indices.
 */
package com.mivorio.dev391844.app598321;

/**
 * Receives the result of loading an audio
 * track's info.
 */
final class AudioTrackLoadCallback implements MetadataFetchTask.ResultListener {

	final Audio138939 audio;
	final AudioItem item;

	AudioTrackLoadCallback(Audio138939 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata trackInfo) {
		Audio138939.showTrackInfoFor(audio, item, trackInfo);
	}

	@Override
	public final void onError(String lastGoodHtml, int index) {
		// Only indices -3 and -1 record the HTML; any other error index is ignored.
		if (index == -3 || index == -1) {
			audio.lastBadHtml = lastGoodHtml;
		}
	}		
}
