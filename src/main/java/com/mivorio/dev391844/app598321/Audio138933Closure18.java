package com.mivorio.dev391844.app598321;

/**
 * Fallback that shows the details dialog with only title and URL, clearing all other fields.
 */
final class Audio138933Closure18 implements Runnable {
		final Audio138933 owner;
		final AudioItem item;

		Audio138933Closure18(
				final Audio138933 owner,
				final AudioItem item) {
		    this.owner = owner;
		    this.item = item;
	    }

		@Override
		public final void run() {
	        owner.removeDialog(3);
	        Audio138933.access$5300(owner);
	        Audio138933.access$5500(owner);

	        owner.detailTitle = item.title;
            owner.detailArtist = "";
            owner.detailAlbum = "";
            owner.detailGenre = "";
            owner.detailComment = "";
            owner.detailUrl = item.url;

            Audio138933.access$5100(owner);
	        owner.showingDetails = true;
	        owner.showDialog(2);
	    }
	}
