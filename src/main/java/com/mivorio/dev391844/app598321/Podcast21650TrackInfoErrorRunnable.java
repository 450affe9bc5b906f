package com.mivorio.dev391844.app598321;

import android.widget.Toast;

// Tells the user that the track info could not be fetched
final class Podcast21650TrackInfoErrorRunnable
    implements Runnable
{

    final Podcast21650 podcast;

    Podcast21650TrackInfoErrorRunnable(Podcast21650 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG; dialog 3 is removed before the message appears.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
