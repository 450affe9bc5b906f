/*
 * Opens the track info dialog for one AudioItem without fetched metadata. It removes dialog 3 and
 * clears the pending item and the track info task. Only the item's title and description are kept,
 * the other trackInfo fields are blanked, and then dialog 2 is shown.
 */
package com.mivorio.dev391844.app598321;

final class Audio138929ShowTrackInfoRunnable implements Runnable {
	final Audio138939 audio;
	final AudioItem item;
	
	Audio138929ShowTrackInfoRunnable(Audio138939 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		// Dismiss the please-wait dialog.
		audio.removeDialog(3);
		Audio138939.clearPendingInfoItem(audio);
		Audio138939.clearTrackInfoTask(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio138939.resetTrackInfoScrollY(audio);
		audio.showingTrackInfo = true;
		// Cause dialog to be shown.
		audio.showDialog(2);
	}
}
