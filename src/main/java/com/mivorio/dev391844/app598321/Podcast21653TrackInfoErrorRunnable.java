/*
 * Failure path of a track info lookup: closes dialog 3, then shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev391844.app598321;

import android.widget.Toast;

final class Podcast21653TrackInfoErrorRunnable implements Runnable {

	final Podcast21653 podcast;
	
	Podcast21653TrackInfoErrorRunnable(Podcast21653 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
