/*
 * Shows dialog 2 with track info from the audio item alone: the title and description are set, and
 * the artist, album, year and stream fields are blank.
 */
package com.mivorio.dev391844.app598321;

final class Podcast21653ShowTrackInfoRunnable implements Runnable {

	final Podcast21653 podcast;
	final AudioItem item;
	
	Podcast21653ShowTrackInfoRunnable(Podcast21653 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Removes dialog 3 and clears the pending item and info task before any field is set.
		podcast.removeDialog(3);
		Podcast21653.clearPendingInfoItem(podcast);
		Podcast21653.clearTrackInfoTask(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast21653.resetTrackInfoScrollY(podcast);
		podcast.trackInfoShowing = true;
		podcast.showDialog(2);
	}
}
