/*
 * Fills the podcast screen's track info fields from the audio item alone, leaving artist, album,
 * year and stream fields blank, then shows dialog 2.
 */
package com.mivorio.dev391844.app598321;

/**
 * A runnable that shows the track info dialog without extra metadata
 */
final class Podcast21651ShowTrackInfoRunnable implements Runnable {
	final Podcast21651 podcast;
	final AudioItem item;

	Podcast21651ShowTrackInfoRunnable(Podcast21651 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and clears the pending item and info task before any field is set.
		podcast.removeDialog(3);
		Podcast21651.clearPendingInfoItem(podcast);
		Podcast21651.clearTrackInfoTask(podcast);
	
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast21651.resetTrackInfoScrollY(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
