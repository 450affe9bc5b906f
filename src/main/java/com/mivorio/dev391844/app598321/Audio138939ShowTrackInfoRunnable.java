package com.mivorio.dev391844.app598321;

final class Audio138939ShowTrackInfoRunnable
    implements Runnable
{
    final Audio138939 outer;
    final AudioItem item;

    Audio138939ShowTrackInfoRunnable(Audio138939 audio138939, AudioItem audioitem)
    {
        outer = audio138939;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio138939.LOADING_DIALOG);
        Audio138939.clearPendingInfoItem(outer);
        Audio138939.clearTrackInfoTask(outer);
        // Fallback used when no metadata is available: only the title and description are kept, and the
        // rest is blanked.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio138939.resetTrackInfoScrollY(outer);
        // Marked as showing even though only the title and description are known.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio138939.INFO_DIALOG);
    }
}
