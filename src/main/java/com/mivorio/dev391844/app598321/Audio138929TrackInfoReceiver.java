package com.mivorio.dev391844.app598321;

final class Audio138929TrackInfoReceiver implements TrackInfoCallback {
	final Audio138939 audio;
	final AudioItem item;
	
	Audio138929TrackInfoReceiver(Audio138939 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Shows the track info dialog, filling in blanks when no metadata was found.
	 */
	@Override
	public final void onTrackInfo(Metadata metadata) {
		// Dismiss the please-wait dialog.
		audio.removeDialog(3);
		Audio138939.clearPendingInfoItem(audio);
		audio.trackInfoTitle = item.title;
		if (metadata != null)
		{
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The stream stats are always blanked because tag metadata carries none.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio138939.resetTrackInfoScrollY(audio);
		audio.showingTrackInfo = true;
		Audio138939.clearTrackInfoTask(audio);
		// Cause dialog to be shown.
		audio.showDialog(2);
	}
}
