/*
 * Handles a failed track info lookup on the owner: dialog 3 is removed, then a long toast shows
 * unable_to_get_track_info.
 */
package com.mivorio.dev391844.app598321;

import android.widget.Toast;

final class Audio138933TrackInfoErrorRunnable implements Runnable {
	final Audio138939 owner;

	Audio138933TrackInfoErrorRunnable(final Audio138939 owner) {
	    this.owner = owner;
    }

	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(
			    owner,
			    R.string.unable_to_get_track_info,
			    Toast.LENGTH_LONG).show();
    }
}
