/*
 * Takes the tags a tag task read for one item and shows them on the Podcast27485 screen. It
 * removes the waiting dialog, fills the trackInfo fields from the item and the tags, and opens the
 * track-info dialog.
 */
package com.mivorio.dev391844.app598321;

final class Podcast27485TrackInfoReceiver implements TrackInfoCallback {
    final Podcast27485 owner;
    final AudioItem item;

    Podcast27485TrackInfoReceiver(final Podcast27485 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(Metadata metadata) {
            owner.removeDialog(Podcast27485.DIALOG_WAIT_FOR_INFO);
            Podcast27485.clearPendingInfoItem(owner);
            owner.trackInfoTitle = item.title;

            // A null result leaves artist, album and year as empty strings instead of null.
            if (null != metadata) {
                owner.trackInfoArtist = metadata.artist;
                owner.trackInfoAlbum = metadata.album;
                owner.trackInfoYear = metadata.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // Blanked on every call, whatever the tags hold.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            Podcast27485.resetTrackInfoScrollY(owner);

            owner.showingTrackInfo = true;
            Podcast27485.clearTrackInfoTask(owner);
            owner.showDialog(Podcast27485.DIALOG_TRACK_INFO);
    }

}
