/*
 * Shows dialog 2 for one AudioItem with no metadata. It removes dialog 3, clears the pending item
 * and task, keeps the item's title and description, blanks artist, album, year and stream stats,
 * and resets the scroll position.
 */
package com.mivorio.dev391844.app598321;

final class Audio138936ShowTrackInfoRunnable implements Runnable {
	final Audio138939 activity;
	final AudioItem item;
	Audio138936ShowTrackInfoRunnable(final Audio138939 audio, final AudioItem audioItem) {
		super();
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio138939.clearPendingInfoItem(activity);
		Audio138939.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio138939.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
