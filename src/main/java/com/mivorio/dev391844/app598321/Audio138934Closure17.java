package com.mivorio.dev391844.app598321;

/**
 * Callback that fills the info dialog fields from fetched track metadata and shows dialog 2 in
 * place of dialog 3.
 */
final class Audio138934Closure17 implements TrackInfoCallback {
    final Audio138934 activity;
    final AudioItem item;

    Audio138934Closure17(Audio138934 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(Metadata metadata) {
        activity.removeDialog(3);

        Audio138934.access$5300(activity);

        activity.infoTitle = item.title;
        // Null metadata still opens the dialog, with empty artist, album and genre.
        if (metadata != null) {
            activity.infoArtist = metadata.artist;
            activity.infoAlbum = metadata.album;
            activity.infoGenre = metadata.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audio138934.access$5100(activity);
        activity.infoDialogShown = true;

        Audio138934.access$5500(activity);

        activity.showDialog(2);
    }
}
