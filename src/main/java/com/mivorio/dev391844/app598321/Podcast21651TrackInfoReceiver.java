/*
 * Fills the podcast screen's track info fields when tag metadata arrives, then shows dialog 2. The
 * title and description come from the item. Artist, album and year come from the metadata, or are
 * blank when it is null.
 */
package com.mivorio.dev391844.app598321;

/**
 * A callback that receives the metadata of a track and shows the track info dialog
 */
final class Podcast21651TrackInfoReceiver implements TrackInfoCallback {
	final Podcast21651 podcast;
	final AudioItem item;
	
	Podcast21651TrackInfoReceiver(Podcast21651 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(Metadata metadata) {
		podcast.removeDialog(3);
		Podcast21651.clearPendingInfoItem(podcast);

		podcast.trackInfoTitle = item.title;
		if (null != metadata) {
			podcast.trackInfoArtist = metadata.artist;
			podcast.trackInfoAlbum = metadata.album;
			podcast.trackInfoYear = metadata.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// The stream field is always blank here, whatever the metadata holds.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast21651.resetTrackInfoScrollY(podcast);
		podcast.showingTrackInfo = true;
		// The info task is cleared only after the fields are filled, unlike the item-only
		// runnable.
		Podcast21651.clearTrackInfoTask(podcast);
		podcast.showDialog(2);
	}
}
