package com.mivorio.dev391844.app598321;

/**
 * Handles track info for one item: closes dialog 3, fills the owner's detail fields and opens
 * dialog 2.
 */
final class Audio138933Closure17 implements TrackInfoCallback {
		final Audio138933 owner;
		final AudioItem item;

		Audio138933Closure17(
				final Audio138933 owner,
				final AudioItem item) {
		    this.owner = owner;
		    this.item = item;
	    }

		@Override
		public final void onTrackInfo(final Metadata metadata) {
	        owner.removeDialog(3);
	        Audio138933.access$5300(owner);

	        owner.detailTitle = item.title;
	        if (metadata != null) {
	            owner.detailArtist = metadata.artist;
	            owner.detailAlbum = metadata.album;
	            owner.detailGenre = metadata.genre;
	        }
	        else {
	            // Without metadata the fields become empty strings rather than keeping values from
	            // a previously shown item.
	            owner.detailArtist = "";
	            owner.detailAlbum = "";
	            owner.detailGenre = "";
	        }
	        owner.detailComment = "";
	        owner.detailUrl = item.url;

	        Audio138933.access$5100(owner);

	        owner.showingDetails = true;
	        
	        Audio138933.access$5500(owner);

	        owner.showDialog(2);
	    }
	}
