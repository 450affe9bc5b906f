package com.mivorio.dev391844.app598321;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: where it is, what it is called, and what kind of track it is. */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track. The names are the words of the *_track_types arrays: an asset file under
     * the playlist folder, a file on the device, a remote file, a live stream, or a feed whose
     * episodes the playlist is expanded into.
     */
    public enum TrackType {
        ASSET, FILE, REMOTE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.REMOTE);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** The asset name, file path or URL; also the item's key in the cache. */
    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** The date as the feed gives it; read with DateParser. */
    public String date;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public TrackType type;

    AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared "no item" value, compared by identity; it is the same item as no other. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether a and b (either may be null) are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameItem(b));
    }

    public boolean isSameItem(AudioItem other) {
        return other != null && url != null && url.equals(other.url) && TextUtils.equals(title, other.title);
    }

    public boolean isLocalFile() {
        return type == TrackType.FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Remote files and live streams, both fetched over the network. */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    /** Whether texts about the track (sharing, "listening to") add its URL: only one others can open. */
    public boolean shouldShowUrl() {
        return isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
    }
}
