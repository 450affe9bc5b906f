package com.mivorio.dev391844.app598321;

import android.widget.Toast;

/**
 * A runnable that notifies the user when the info for a track
 * cannot be retrieved
 */
final class Podcast21651TrackInfoErrorRunnable implements Runnable {
	final Podcast21651 podcast;

	Podcast21651TrackInfoErrorRunnable(Podcast21651 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		// Removes dialog 3 before showing the error message.
		podcast.removeDialog(3);
		// Shown in place of the track info dialog, which stays closed.
		Toast
			 .makeText(
				podcast, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
