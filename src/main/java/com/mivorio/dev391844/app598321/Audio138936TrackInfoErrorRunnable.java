/*
 * On a failed track info request, removes dialog 3 and shows a long toast with
 * unable_to_get_track_info.
 */
package com.mivorio.dev391844.app598321;

import android.widget.Toast;

final class Audio138936TrackInfoErrorRunnable implements Runnable {
	final Audio138939 activity;
	Audio138936TrackInfoErrorRunnable(final Audio138939 audio) {
		super();
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
