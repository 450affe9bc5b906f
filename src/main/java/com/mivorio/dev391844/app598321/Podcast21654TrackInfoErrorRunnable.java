/*
 * When track info cannot be fetched, removes the owner's metadata progress dialog and shows a long
 * toast saying the track info could not be got.
 */
package com.mivorio.dev391844.app598321;

import android.widget.Toast;

final class Podcast21654TrackInfoErrorRunnable implements Runnable {
  final Podcast21654 owner;

  Podcast21654TrackInfoErrorRunnable (final Podcast21654 owner) {
    this.owner = owner;
  }

  @Override
  public final void run () {
    this.owner.removeDialog(Podcast21654.DIALOG_METADATA_PROGRESS);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
