package com.mivorio.dev391844.app598321;

/**
 * Passes stream loading results back to the activity that started the load.
 */
final class Audio138936Closure16 implements StreamInfoTask.AudioLoadListener {
	final Audio138936 activity;
	final AudioItem item;
	Audio138936Closure16(final Audio138936 audio, final AudioItem audioItem) {
		super();
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final AudioTrackInfo audioTrackInfo) {
		Audio138936.access$3300(activity, item, audioTrackInfo);
	}

	@Override
	public final void onStatusMessage(final String s, final int n) {
		// Only codes -3 and -1 are kept as the stream error message; any other code is ignored.
		if (n != -3 && n != -1) {
			return;
		}
		activity.streamErrorMessage = s;
	}
}
