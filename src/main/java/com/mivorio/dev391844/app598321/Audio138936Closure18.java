package com.mivorio.dev391844.app598321;

/**
 * Fallback when no metadata is available: only the title and description come from the item, and
 * dialog 2 is still shown.
 */
final class Audio138936Closure18 implements Runnable {
	final Audio138936 activity;
	final AudioItem item;
	Audio138936Closure18(final Audio138936 audio, final AudioItem audioItem) {
		super();
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio138936.access$5300(activity);
		Audio138936.access$5500(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackDescription = item.description;
		Audio138936.access$5100(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
