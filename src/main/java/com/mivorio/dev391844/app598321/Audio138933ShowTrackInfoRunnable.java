/*
 * Used in place of a metadata lookup for one item: it swaps dialog 3 for dialog 2 on the owner,
 * clearing the pending item and the task before any field is written.
 */
package com.mivorio.dev391844.app598321;

/**
 * Fallback that shows the details dialog with only title and description, clearing all other fields.
 */
final class Audio138933ShowTrackInfoRunnable implements Runnable {
		final Audio138939 owner;
		final AudioItem item;

		Audio138933ShowTrackInfoRunnable(
				final Audio138939 owner,
				final AudioItem item) {
		    this.owner = owner;
		    this.item = item;
	    }

		@Override
		public final void run() {
	        owner.removeDialog(3);
	        Audio138939.clearPendingInfoItem(owner);
	        Audio138939.clearTrackInfoTask(owner);

	        owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            // The stream stats are blanked too, so none from an earlier item stay on show.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            Audio138939.resetTrackInfoScrollY(owner);
	        owner.showingTrackInfo = true;
	        owner.showDialog(2);
	    }
	}
