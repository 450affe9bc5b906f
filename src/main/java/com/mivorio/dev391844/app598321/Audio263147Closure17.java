package com.mivorio.dev391844.app598321;

/**
 * Callback that fills the owner's track fields from loaded metadata and then switches from dialog
 * 3 to dialog 2.
 */
final class Audio263147Closure17 implements TrackInfoCallback {
    Audio263147Closure17(Audio263147 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(Metadata metadata) {
        owner.removeDialog(3);
        Audio263147.access$5300(owner);
        owner.title = item.title;
        if(metadata != null) {
            owner.artist = metadata.artist;
            owner.album = metadata.album;
            owner.genre = metadata.genre;
        } else {
            // Without metadata the fields become empty strings instead of nulls.
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        owner.comment = "";
        owner.url = item.url;
        Audio263147.access$5100(owner);
        owner.infoLoaded = true;
        Audio263147.access$5500(owner);
        owner.showDialog(2);
    }

    final Audio263147 owner;
    final AudioItem item;
}
