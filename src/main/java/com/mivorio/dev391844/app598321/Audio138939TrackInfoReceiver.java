package com.mivorio.dev391844.app598321;

final class Audio138939TrackInfoReceiver
    implements TrackInfoCallback
{
    final Audio138939 outer;
    final AudioItem item;

    Audio138939TrackInfoReceiver(Audio138939 audio138939, AudioItem audioitem)
    {
        outer = audio138939;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(Metadata metadata)
    {
        // Dismisses dialog 3 before the info fields are filled and dialog 2 is shown.
        outer.removeDialog(Audio138939.LOADING_DIALOG);
        Audio138939.clearPendingInfoItem(outer);
        outer.trackInfoTitle = item.title;
        String s;
        // Missing metadata gives empty artist, album and year rather than null.
        if(metadata != null)
        {
            s = metadata.artist;
        } else
        {
            s = "";
        }
        outer.trackInfoArtist = s;
        String s1;
        if(metadata != null)
        {
            s1 = metadata.album;
        } else
        {
            s1 = "";
        }
        outer.trackInfoAlbum = s1;
        String s2;
        if(metadata != null)
        {
            s2 = metadata.year;
        } else
        {
            s2 = "";
        }
        outer.trackInfoYear = s2;
        // The stream stats are always cleared; tag metadata supplies none.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio138939.resetTrackInfoScrollY(outer);
        // Set before showDialog(INFO_DIALOG) so the dialog sees the track info as ready.
        outer.showingTrackInfo = true;
        Audio138939.clearTrackInfoTask(outer);
        outer.showDialog(Audio138939.INFO_DIALOG);
    }
}
