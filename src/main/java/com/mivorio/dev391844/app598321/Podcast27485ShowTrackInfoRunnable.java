/*
 * Opens the track info dialog for one item of a Podcast27485 screen when no fetched metadata is
 * used, filling the owner's shared track info fields directly.
 */
package com.mivorio.dev391844.app598321;

/**
 * Shows track info from the item's own title and description alone, with every metadata field
 * blank.
 */
final class Podcast27485ShowTrackInfoRunnable implements Runnable {
    final Podcast27485 owner;
    final AudioItem item;

    Podcast27485ShowTrackInfoRunnable(final Podcast27485 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Podcast27485.DIALOG_WAIT_FOR_INFO);
        Podcast27485.clearPendingInfoItem(owner);
        Podcast27485.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // The owner's fields are shared between lookups, so blanking artist, album, year and
        // stream status keeps values from an earlier track out of this dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast27485.resetTrackInfoScrollY(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Podcast27485.DIALOG_TRACK_INFO);
    }

}
