package com.mivorio.dev391844.app598321;

import android.widget.Toast;

/**
 * Switches off progress spinner and
 * shows a toast indicating that the
 * track info cannot be obtained at
 * this time.
 *
 */
final class AudioTrackInfoErrorToast implements Runnable {

	final Audio138939 audio;

	AudioTrackInfoErrorToast(Audio138939 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {

		// Hide the progress indicator.
		audio.removeDialog(3);

		// Tell the user that something didn't work.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
