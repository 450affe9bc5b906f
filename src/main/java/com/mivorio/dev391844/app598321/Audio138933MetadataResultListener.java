/*
 * Metadata reaches Audio138939.showTrackInfoFor with the owner and item given at construction.
 * onError keeps its string argument in owner.lastBadHtml only when the int argument is -3 or -1,
 * and ignores every other value.
 */
package com.mivorio.dev391844.app598321;

/**
 * Forwards metadata results for one item back to its Audio138939 owner.
 */
final class Audio138933MetadataResultListener implements MetadataFetchTask.ResultListener {
		final Audio138939 owner;
		final AudioItem item;

		Audio138933MetadataResultListener(
				final Audio138939 owner,
				final AudioItem item) {
		    this.owner = owner;
		    this.item = item;
	    }

		@Override
		public final void onMetadata(
				final StreamMetadata metadata) {
			Audio138939.showTrackInfoFor(owner, item, metadata);
		}

		@Override
		public final void onError(
				final String exceptionMessage,
				final int trackNumber) {
			if (trackNumber == -3
					|| trackNumber == -1) {
	            owner.lastBadHtml = exceptionMessage;
            }
		}
	}
