/*
 * Ends a failed track info request: dialog 3 is removed, then a long toast shows
 * unable_to_get_track_info on the activity.
 */
package com.mivorio.dev391844.app598321;

import android.widget.Toast;

final class Audio138929TrackInfoErrorRunnable implements Runnable {
	final Audio138939 audio;
	
	Audio138929TrackInfoErrorRunnable(Audio138939 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public void run() {
		// Dismiss the please-wait dialog.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	
}
