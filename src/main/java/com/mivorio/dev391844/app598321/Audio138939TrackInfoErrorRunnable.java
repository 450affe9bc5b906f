/*
 * Reports a failed track info request: removes the Audio138939.LOADING_DIALOG dialog, then shows a
 * long toast with unable_to_get_track_info on the outer activity.
 */
package com.mivorio.dev391844.app598321;

import android.widget.Toast;

final class Audio138939TrackInfoErrorRunnable
    implements Runnable
{
    final Audio138939 outer;

    Audio138939TrackInfoErrorRunnable(Audio138939 audio138939)
    {
        outer = audio138939;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio138939.LOADING_DIALOG);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
