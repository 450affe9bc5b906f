/*
 * Before any field is assigned, dialog 3 is removed and the activity's pending info item and track
 * info task are both cleared. Here the task is cleared before the fields are filled, while the
 * metadata receivers clear it after. The scroll position is reset and showingTrackInfo is set
 * before showDialog(2).
 */
package com.mivorio.dev391844.app598321;

/**
 * Fallback that shows the info dialog with only the item's title and description, all other fields empty.
 */
final class Audio138934ShowTrackInfoRunnable implements Runnable {

    final Audio138939 activity;
    final AudioItem item;

    Audio138934ShowTrackInfoRunnable(Audio138939 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio138939.clearPendingInfoItem(activity);
        Audio138939.clearTrackInfoTask(activity);

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio138939.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;

        // Called last, so the dialog opens only after every trackInfo field and showingTrackInfo
        // are set.
        activity.showDialog(2);
    }
}
