package com.mivorio.dev391844.app598321;

// Passes stream metadata results for an audio item back to the podcast screen
final class Podcast21650MetadataResultListener
    implements MetadataFetchTask.ResultListener
{

    final Podcast21650 podcast;
    final AudioItem item;

    Podcast21650MetadataResultListener(Podcast21650 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        Podcast21650.showTrackInfoFor(podcast, item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 keep the stream URL as a bad one; other codes are ignored.
        if (i == -3 || i == -1)
        {
            podcast.lastBadHtml = s;
        }
    }
}
