package com.mivorio.dev391844.app598321;

// Shows the track info dialog with only the audio item's own details
final class Podcast21650ShowTrackInfoRunnable
    implements Runnable
{

    final Podcast21650 podcast;
    final AudioItem item;

    Podcast21650ShowTrackInfoRunnable(Podcast21650 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same result as the metadata callback, but artist, album, year and stream status are always
        // blank.
        podcast.removeDialog(3);
        Podcast21650.clearPendingInfoItem(podcast);
        Podcast21650.clearTrackInfoTask(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast21650.resetTrackInfoScrollY(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
