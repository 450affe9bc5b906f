/*
 * Handles a failed track info request by removing dialog 3 from the owner and showing
 * unable_to_get_track_info in a long toast.
 */
package com.mivorio.dev391844.app598321;

import android.widget.Toast;

final class Audio263147TrackInfoErrorRunnable implements Runnable {
    Audio263147TrackInfoErrorRunnable(Audio138939 audio) {
        super();
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio138939 owner;
}
