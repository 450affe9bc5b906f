/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched; the info
 * fields and dialog 2 are left untouched.
 */
package com.mivorio.dev391844.app598321;

import android.widget.Toast;

final class Audio138931TrackInfoErrorRunnable implements Runnable {
    final Audio138939 activity;

    Audio138931TrackInfoErrorRunnable(Audio138939 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
