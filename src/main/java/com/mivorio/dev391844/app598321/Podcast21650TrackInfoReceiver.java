package com.mivorio.dev391844.app598321;

// Fills the track info fields from the received metadata and shows the track info dialog
final class Podcast21650TrackInfoReceiver
    implements TrackInfoCallback
{

    final Podcast21650 podcast;
    final AudioItem item;

    Podcast21650TrackInfoReceiver(Podcast21650 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(Metadata metadata)
    {
        // Dialog 3 is removed before dialog 2 is shown; metadata fills artist, album and year, or
        // they are blanked when it is null.
        podcast.removeDialog(3);
        Podcast21650.clearPendingInfoItem(podcast);
        podcast.trackInfoTitle = item.title;
        if (metadata != null)
        {
            podcast.trackInfoArtist = metadata.artist;
            podcast.trackInfoAlbum = metadata.album;
            podcast.trackInfoYear = metadata.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The stream field is always cleared, as tag metadata gives no stream status.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast21650.resetTrackInfoScrollY(podcast);
        podcast.showingTrackInfo = true;
        Podcast21650.clearTrackInfoTask(podcast);
        podcast.showDialog(2);
    }
}
