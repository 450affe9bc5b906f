/*
 * Receives tag Metadata for one AudioItem and opens dialog 2 with it. Title and description always
 * come from the item, and artist, album and year come from the metadata when it is present.
 */
package com.mivorio.dev391844.app598321;

final class Audio138934TrackInfoReceiver implements TrackInfoCallback {
    final Audio138939 activity;
    final AudioItem item;

    Audio138934TrackInfoReceiver(Audio138939 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(Metadata metadata) {
        activity.removeDialog(3);

        Audio138939.clearPendingInfoItem(activity);

        activity.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with empty artist, album and year.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always blanked, whether or not metadata arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio138939.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;

        // The task is cleared only after every trackInfo field is set and showingTrackInfo is
        // true; showDialog(2) follows as the final step.
        Audio138939.clearTrackInfoTask(activity);

        activity.showDialog(2);
    }
}
