package com.mivorio.dev391844.app598321;

final class Audio138936Closure17 implements TrackInfoCallback {
	final Audio138936 activity;
	final AudioItem item;
	Audio138936Closure17(final Audio138936 audio, final AudioItem audioItem) {
		super();
		activity = audio;
		item = audioItem;
	}

	/**
	 * Fills the track fields, using empty strings when metadata is null, and only then sets
	 * trackInfoReady and shows dialog 2.
	 */
	@Override
	public final void onMetadataLoaded(final Metadata metadata) {
		activity.removeDialog(3);
		Audio138936.access$5300(activity);
		activity.trackTitle = item.title;
		if (metadata != null) {
			activity.trackArtist = metadata.artist;
			activity.trackAlbum = metadata.album;
			activity.trackGenre = metadata.genre;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		activity.trackComment = "";
		activity.trackDescription = item.description;
		Audio138936.access$5100(activity);
		activity.trackInfoReady = true;
		Audio138936.access$5500(activity);
		activity.showDialog(2);
	}
}
