package com.mivorio.dev391844.app598321;

// Passes stream metadata results for an audio item back to the podcast screen
final class Podcast21650Closure15
    implements StreamMetadataReader.ResultListener
{

    final Podcast21650 podcast;
    final AudioItem item;

    Podcast21650Closure15(Podcast21650 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata streammetadata)
    {
        Podcast21650.access$2700(podcast, item, streammetadata);
    }

    @Override
    public final void onStatusChanged(String s, int i)
    {
        // Only status codes -3 and -1 are kept as the error message; other codes are ignored.
        if (i == -3 || i == -1)
        {
            podcast.streamErrorMessage = s;
        }
    }
}
