/*
 * Removes dialog 3 from the podcast screen and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev391844.app598321;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable {

    TrackInfoErrorRunnable(Podcast21652 context)
    {
        podcast = context;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast21652 podcast;
}
