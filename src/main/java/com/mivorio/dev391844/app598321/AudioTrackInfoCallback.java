/*
 * Fills the activity's track-info fields from the item and any fetched metadata, then replaces the
 * progress dialog with the info dialog.
 */
package com.mivorio.dev391844.app598321;

/**
 * Shows audio-track info once the track
 * data has been retrieved.
 */
final class AudioTrackInfoCallback implements TrackInfoCallback {

	final Audio138939 audio;
	final AudioItem item;

	AudioTrackInfoCallback(Audio138939 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(Metadata metadata) {

		// Hide the progress indicator.
		audio.removeDialog(3);

		Audio138939.clearPendingInfoItem(audio);
		audio.trackInfoTitle = item.title;
		// Without metadata, the artist, album and year are empty strings, so the dialog shows only
		// the item's title and description.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio138939.resetTrackInfoScrollY(audio);

		audio.showingTrackInfo = true;
		Audio138939.clearTrackInfoTask(audio);
		audio.showDialog(2);
	}
}
