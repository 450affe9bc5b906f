/*
 * When track info cannot be fetched, closes the owner's wait-for-info dialog and shows a long
 * toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev391844.app598321;

import android.widget.Toast;

final class Podcast27485TrackInfoErrorRunnable implements Runnable {
    final Podcast27485 owner;

    Podcast27485TrackInfoErrorRunnable(final Podcast27485 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Podcast27485.DIALOG_WAIT_FOR_INFO);
        Toast.makeText(owner, 
        		R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
    }

}
