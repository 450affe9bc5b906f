package com.mivorio.dev391844.app598321;

/**
 * Load listener that passes track info to the owning Audio263147 and records an error message for
 * it.
 */
final class Audio263147Closure16 implements AudioTrackInfoLoader.AudioLoadListener {
    Audio263147Closure16(Audio263147 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioTrackInfo info) {
        Audio263147.access$3300(owner, item, info);
    }

    @Override
    public final void onLoadError(String message, int trackIndex) {
        // Only these two indexes store the message; other errors are dropped.
        if (trackIndex == -3 || trackIndex == -1) {
            owner.errorMessage = message;
        }
    }

    final Audio263147 owner;
    final AudioItem item;
}
