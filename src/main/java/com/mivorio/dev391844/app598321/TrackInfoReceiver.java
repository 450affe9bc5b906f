/*
 * Fills the podcast screen's track info fields for one audio item from fetched Metadata, clears
 * the pending item and task, resets scroll, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev391844.app598321;

final class TrackInfoReceiver
    implements TrackInfoCallback
{

    TrackInfoReceiver(Podcast21652 context, AudioItem mp3Item)
    {
        this.podcast = context;
        item = mp3Item;
    }

    @Override
    public final void onTrackInfo(Metadata metadata)
    {
        podcast.removeDialog(3);
        podcast.pendingItem = null;
        podcast.trackInfoTitle = item.title;
        // A null Metadata still opens the display, with artist, album and year blank; title and
        // description always come from the item.
        if(metadata != null)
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
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingTask = null;
        podcast.showDialog(2);
    }

    final Podcast21652 podcast;
    final AudioItem item;
}
