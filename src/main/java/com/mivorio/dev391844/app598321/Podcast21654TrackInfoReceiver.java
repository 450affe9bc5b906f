/*
 * Callback for a tag task on one item. It removes the metadata progress dialog, fills the owner's
 * track fields from the item and the read tags, and shows the track-info dialog.
 */
package com.mivorio.dev391844.app598321;

final class Podcast21654TrackInfoReceiver implements TrackInfoCallback {
  final Podcast21654 owner;
  final AudioItem item;

  Podcast21654TrackInfoReceiver (final Podcast21654 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo (final Metadata metadata) {
    this.owner.removeDialog(Podcast21654.DIALOG_METADATA_PROGRESS);
    Podcast21654.clearPendingInfoItem(this.owner);
    this.owner.trackTitle = this.item.title;
    // Null tags, meaning the file could not be read, blank artist, album and year. The title and
    // description still come from the item.
    if (metadata != null) {
      this.owner.trackArtist = metadata.artist;
      this.owner.trackAlbum = metadata.album;
      this.owner.trackYear = metadata.year;
    } else {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }
    // The shoutcast field is cleared on every call, whatever the tags hold.
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    Podcast21654.resetTrackInfoScrollY(this.owner);
    this.owner.showingTrackInfo = true;
    Podcast21654.clearTrackInfoTask(this.owner);
    this.owner.showDialog(Podcast21654.DIALOG_TRACK_INFO);
  }
}
