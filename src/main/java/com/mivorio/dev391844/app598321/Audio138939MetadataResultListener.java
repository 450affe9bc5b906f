/*
 * Returns a metadata fetch for one AudioItem to the outer Audio138939. Results go to
 * showTrackInfoFor, and an error with code -3 or -1 leaves its string in lastBadHtml.
 */
package com.mivorio.dev391844.app598321;

final class Audio138939MetadataResultListener implements MetadataFetchTask.ResultListener
{
    final Audio138939 outer;
    final AudioItem item;

    Audio138939MetadataResultListener(Audio138939 audio138939, AudioItem audioitem)
    {
        outer = audio138939;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        Audio138939.showTrackInfoFor(outer, item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
        }
    }
}
