/*
 * Shows the owner's track-info dialog for one item using only the item's own title and
 * description, with the artist, album, year and stream fields blanked. As a Runnable it does this
 * whenever its poster runs it.
 */
package com.mivorio.dev391844.app598321;

final class Podcast21654ShowTrackInfoRunnable implements Runnable {
  final Podcast21654 owner;
  final AudioItem item;

  Podcast21654ShowTrackInfoRunnable (final Podcast21654 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run () {
    this.owner.removeDialog(Podcast21654.DIALOG_METADATA_PROGRESS);
    Podcast21654.clearPendingInfoItem(this.owner);
    // Runs before the fields are filled, unlike Podcast21654TrackInfoReceiver, where it runs after
    // showingTrackInfo is set.
    Podcast21654.clearTrackInfoTask(this.owner);
    this.owner.trackTitle = this.item.title;
    // These fields get empty strings, not null, because the item supplies no tags here.
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    Podcast21654.resetTrackInfoScrollY(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Podcast21654.DIALOG_TRACK_INFO);
  }
}
