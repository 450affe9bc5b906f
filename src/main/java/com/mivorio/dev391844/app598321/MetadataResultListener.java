/*
 * Passes a metadata fetch result for one audio item to the podcast screen: metadata goes to
 * showTrackInfo, and errors with code -3 or -1 keep their text in lastBadHtml while other errors
 * are dropped.
 */
package com.mivorio.dev391844.app598321;

final class MetadataResultListener implements MetadataFetchTask.ResultListener
{
    MetadataResultListener(Podcast21652 context, AudioItem mp3Item)
    {
        this.podcast = context;
        item = mp3Item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        podcast.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String code, int i)
    {
        if(i == -3 || i == -1)
            podcast.lastBadHtml = code;
    }

    final Podcast21652 podcast;
    final AudioItem item;
}
