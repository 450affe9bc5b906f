/*
 * Applies tag Metadata for one AudioItem to the owner and opens dialog 2. The item supplies title
 * and description. The metadata supplies artist, album and year, which become empty strings when
 * it is null. The stream stats field is always emptied.
 */
package com.mivorio.dev391844.app598321;

final class Audio263147TrackInfoReceiver implements TrackInfoCallback {
    Audio263147TrackInfoReceiver(Audio138939 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(Metadata metadata) {
        owner.removeDialog(3);
        Audio138939.clearPendingInfoItem(owner);
        owner.trackInfoTitle = item.title;
        if(metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio138939.resetTrackInfoScrollY(owner);
        owner.showingTrackInfo = true;
        // Cleared only once the fields are set and showingTrackInfo is true, just before the
        // dialog is shown.
        Audio138939.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }

    final Audio138939 owner;
    final AudioItem item;
}
