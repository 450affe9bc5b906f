/*
 * Passes one MetadataFetchTask's outcome for an item back to its Podcast27485 owner. Metadata goes
 * to showTrackInfoFor, and some errors are kept as lastBadHtml.
 */
package com.mivorio.dev391844.app598321;

final class Podcast27485MetadataResultListener implements MetadataFetchTask.ResultListener {
    final Podcast27485 owner;
    final AudioItem item;

    Podcast27485MetadataResultListener(final Podcast27485 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata result) {
        Podcast27485.showTrackInfoFor(owner, item, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        switch (errorCode) {
            case -3:
            // Code -3 falls through to -1; any other code leaves the switch and changes nothing.
            case -1:
                owner.lastBadHtml = errorMessage;
        }
    }

}
