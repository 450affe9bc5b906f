/*
 * Turns a tag Metadata result for one AudioItem into the owner's track info state and opens dialog
 * 2. Title and description always come from the item. Artist, album and year come from the
 * metadata, or are empty strings when it is null. The stream stats field is always emptied.
 */
package com.mivorio.dev391844.app598321;

final class Audio138933TrackInfoReceiver implements TrackInfoCallback {
		final Audio138939 owner;
		final AudioItem item;

		Audio138933TrackInfoReceiver(
				final Audio138939 owner,
				final AudioItem item) {
		    this.owner = owner;
		    this.item = item;
	    }

		@Override
		public final void onTrackInfo(final Metadata metadata) {
	        owner.removeDialog(3);
	        Audio138939.clearPendingInfoItem(owner);

	        owner.trackInfoTitle = item.title;
	        if (metadata != null) {
	            owner.trackInfoArtist = metadata.artist;
	            owner.trackInfoAlbum = metadata.album;
	            owner.trackInfoYear = metadata.year;
	        }
	        else {
	            owner.trackInfoArtist = "";
	            owner.trackInfoAlbum = "";
	            owner.trackInfoYear = "";
	        }
	        owner.trackInfoShoutcast = "";
	        owner.trackInfoDescription = item.description;

	        Audio138939.resetTrackInfoScrollY(owner);

	        owner.showingTrackInfo = true;
	        
	        // Cleared after all fields are filled, just before showDialog(2).
	        Audio138939.clearTrackInfoTask(owner);

	        owner.showDialog(2);
	    }
	}
