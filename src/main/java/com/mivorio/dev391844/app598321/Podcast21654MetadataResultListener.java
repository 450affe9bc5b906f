/*
 * Receives a MetadataFetchTask's outcome for one item. Metadata goes on to the owner's
 * showTrackInfoFor with that item, while an error only stores the returned html.
 */
package com.mivorio.dev391844.app598321;

final class Podcast21654MetadataResultListener implements MetadataFetchTask.ResultListener {
  final Podcast21654 owner;
  final AudioItem item;

  Podcast21654MetadataResultListener (final Podcast21654 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata (final StreamMetadata tracks) {
    Podcast21654.showTrackInfoFor(this.owner, this.item, tracks);
  }

  @Override
  public final void onError (String html, int error) {
    // Only these two codes keep the html; any other error is dropped with no effect.
    if (error == -3 || error == -1) {
      this.owner.lastBadHtml = html;
    }
  }
}
