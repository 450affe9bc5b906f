/*
 * Fills the podcast screen's track-info fields from one item and the tags a tag task read, then
 * removes dialog 3 and shows dialog 2. An instance is handed to that task as its
 * TrackInfoCallback.
 */
package com.mivorio.dev391844.app598321;

final class Podcast21653TrackInfoReceiver implements TrackInfoCallback {
	
	final Podcast21653 podcast;
	final AudioItem item;
	
	Podcast21653TrackInfoReceiver(Podcast21653 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(Metadata metadataObj) {
		podcast.removeDialog(3);
		Podcast21653.clearPendingInfoItem(podcast);
		podcast.trackInfoTitle = item.title;
		// A null result, which the callback gets when the file could not be read, leaves artist,
		// album and year as empty strings rather than null.
		if (metadataObj != null) {
			podcast.trackInfoArtist = metadataObj.artist;
			podcast.trackInfoAlbum = metadataObj.album;
			podcast.trackInfoYear = metadataObj.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast21653.resetTrackInfoScrollY(podcast);
		podcast.trackInfoShowing = true;
		Podcast21653.clearTrackInfoTask(podcast);
		podcast.showDialog(2);
	}
}
