/*
 * Fills the activity's track info fields from tag Metadata for one AudioItem and opens dialog 2.
 * Title and description come from the item. Artist, album and year come from the metadata, or are
 * empty when it is null. The stream stats field is always emptied.
 */
package com.mivorio.dev391844.app598321;

final class Audio138931TrackInfoReceiver implements TrackInfoCallback {
    final Audio138939 activity;
    final AudioItem audioItem;

    Audio138931TrackInfoReceiver(Audio138939 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(Metadata trackInfo) {
        this.activity.removeDialog(3);
        Audio138939.clearPendingInfoItem(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio138939.resetTrackInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        // The task is cleared only after every trackInfo field is set, and showDialog(2) comes
        // last, so the dialog opens once that state is complete.
        Audio138939.clearTrackInfoTask(this.activity);
        this.activity.showDialog(2);
    }
}
