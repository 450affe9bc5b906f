package com.mivorio.dev391844.app598321;

/**
 * Fills the track fields from the item alone, with empty metadata, and then shows dialog 2.
 */
final class Audio263147Closure18 implements Runnable {
    Audio263147Closure18(Audio263147 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio263147.access$5300(owner);
        Audio263147.access$5500(owner);
        owner.title = item.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.comment = "";
        owner.url = item.url;
        Audio263147.access$5100(owner);
        owner.infoLoaded = true;
        owner.showDialog(2);
    }

    final Audio263147 owner;
    final AudioItem item;
}
