/*
 * Runs the no-metadata path for one item: it removes dialog 3 and clears the owner's pending item
 * and task before the fields are written, then shows dialog 2.
 */
package com.mivorio.dev391844.app598321;

/**
 * Fills the track fields from the item alone, with empty metadata, and then shows dialog 2.
 */
final class Audio263147ShowTrackInfoRunnable implements Runnable {
    Audio263147ShowTrackInfoRunnable(Audio138939 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio138939.clearPendingInfoItem(owner);
        Audio138939.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio138939.resetTrackInfoScrollY(owner);
        // Set before showDialog(2), as the receivers also do, so the flag is already true when the
        // dialog opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio138939 owner;
    final AudioItem item;
}
