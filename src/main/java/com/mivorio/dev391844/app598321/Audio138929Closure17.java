package com.mivorio.dev391844.app598321;

final class Audio138929Closure17 implements TrackInfoCallback {
	final Audio138929 audio;
	final AudioItem item;
	
	Audio138929Closure17(Audio138929 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Shows the track info dialog, filling in blanks when no metadata was found.
	 */
	@Override
	public final void onTrackInfoLoaded(Metadata metadata) {
		// Dismiss the please-wait dialog.
		audio.removeDialog(3);
		Audio138929.access$5300(audio);
		audio.infoTitle = item.title;
		if (metadata != null)
		{
			audio.infoArtist = metadata.artist;
			audio.infoAlbum = metadata.album;
			audio.infoGenre = metadata.genre;
		}
		else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		// Comment is always blanked because the metadata carries no comment field to show.
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio138929.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio138929.access$5500(audio);
		// Cause dialog to be shown.
		audio.showDialog(2);
	}
}
