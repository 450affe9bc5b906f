/*
 * Receives the tag lookup result for one item and shows it on the Audio138939: dialog 3 is
 * removed, the info fields are filled from the item and the Metadata, and dialog 2 is shown.
 */
package com.mivorio.dev391844.app598321;

final class Audio138936TrackInfoReceiver implements TrackInfoCallback {
	final Audio138939 activity;
	final AudioItem item;
	Audio138936TrackInfoReceiver(final Audio138939 audio, final AudioItem audioItem) {
		super();
		activity = audio;
		item = audioItem;
	}

	/**
	 * Fills the track fields, using empty strings when metadata is null, and only then sets
	 * showingTrackInfo and shows dialog 2.
	 */
	@Override
	public final void onTrackInfo(final Metadata metadata) {
		activity.removeDialog(3);
		Audio138939.clearPendingInfoItem(activity);
		// The title and the description always come from the item, never from the Metadata.
		activity.trackInfoTitle = item.title;
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Blanked on both paths, because this receiver takes nothing for the stream stats.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio138939.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		Audio138939.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
}
