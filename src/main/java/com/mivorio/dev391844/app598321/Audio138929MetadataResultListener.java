/*
 * Routes a metadata fetch result for one AudioItem to Audio138939.showTrackInfoFor; an error with
 * code -3 or -1 stores its string in lastBadHtml, and other codes are dropped.
 */
package com.mivorio.dev391844.app598321;

final class Audio138929MetadataResultListener implements MetadataFetchTask.ResultListener {
	final Audio138939 audio;
	final AudioItem item;
	
	Audio138929MetadataResultListener(Audio138939 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onError(String mediaId, int errorCode) {
		if ((errorCode == -3) ||
			(errorCode == -1)) {
			audio.lastBadHtml = mediaId;
		}
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		Audio138939.showTrackInfoFor(audio, item, metadata);
	}
}
