package com.mivorio.dev391844.app598321;

/**
 * Switches off the progress spinner and shows
 * the track info without any stream metadata.
 */
final class AudioTrackInfoShower implements Runnable {

	final Audio138939 audio;
	final AudioItem item;

	AudioTrackInfoShower(Audio138939 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {

		// Hide the progress indicator.
		audio.removeDialog(3);
		// Same steps as AudioTrackInfoCallback, but without stream metadata the artist, album and
		// year fields are always empty.
		Audio138939.clearPendingInfoItem(audio);
		Audio138939.clearTrackInfoTask(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio138939.resetTrackInfoScrollY(audio);

		// The flag is set before showDialog so the dialog sees it when created.
		audio.showingTrackInfo = true;
		audio.showDialog(2);		        			
	}
}
