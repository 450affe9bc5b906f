/*
 * Opens the track info display for one audio item using only its own title and description: it
 * removes dialog 3, clears the pending item and task, blanks artist, album, year and shoutcast,
 * resets scroll to the top, and shows dialog 2.
 */
package com.mivorio.dev391844.app598321;

final class ShowTrackInfoRunnable
    implements Runnable
{

    ShowTrackInfoRunnable(Podcast21652 context, AudioItem mp3Item)
    {
        this.podcast = context;
        item = mp3Item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.pendingItem = null;
        podcast.pendingTask = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast21652 podcast;
    final AudioItem item;
}
