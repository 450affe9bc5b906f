/*
 * Reports a failed track info request: removes dialog 3 from the activity, then shows
 * unable_to_get_track_info in a long toast.
 */
package com.mivorio.dev391844.app598321;

import android.widget.Toast;

final class Audio138934TrackInfoErrorRunnable implements Runnable {

    final Audio138939 activity;

    Audio138934TrackInfoErrorRunnable(Audio138939 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
