/*
 * Runs the no-metadata path for one item on an Audio138939: it closes dialog 3, clears the pending
 * item and task, fills the info fields from the item alone and shows dialog 2.
 */
package com.mivorio.dev391844.app598321;

final class Audio138931ShowTrackInfoRunnable implements Runnable {
    final Audio138939 activity;
    final AudioItem audioItem;

    Audio138931ShowTrackInfoRunnable(Audio138939 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows dialog 2 with only the item's own title and description, and with
        // the other fields empty.
        this.activity.removeDialog(3);
        Audio138939.clearPendingInfoItem(this.activity);
        Audio138939.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        // Artist, album, year and stream stats are blanked so that no values from an item shown
        // earlier remain.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio138939.resetTrackInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
