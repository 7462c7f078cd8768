/*
 * Describes one playlist track and carries it between components as a Parcelable. Its type decides
 * how it is played and shared: ASSET items open from the APK, FILE items may come from the cache,
 * and STREAM counts as live. isSameAs and areSame tell whether two items stand for the same track.
 * writeToParcel and CREATOR move the fields in one fixed order.
 */
package com.mivorio.dev886230.app1021315;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable rather than Serializable, so putExtra(String, item) is not
 * ambiguous.
 */
public class AudioItem implements Parcelable {

    /** The kinds named in the *_track_types arrays, written there in lower case. */
    public enum TrackType {
        ASSET, FILE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * This shared instance has a null uri, so isSameAs is false against every item, itself
     * included. areSame still matches it to itself by reference.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Cache key, download source, stream URL, or asset path relative to Playlist.folder. */
    public String uri;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls match, but a null and an item do not.
        return a == b || (a != null && a.isSameAs(b));
    }

    /** The same track: same uri, kind and title. A changed title only matches by uri. */
    public boolean isSameAs(AudioItem other) {
        // Example: two FILE items with uri x and title A match, while titles A and null, or FILE
        // against STREAM, do not.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public boolean isCacheable() {
        return type == TrackType.FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** An asset path means nothing to whoever gets the share text. */
    public boolean hasShareableUri() {
        return type != TrackType.ASSET && uri != null && uri.length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel: uri, title, description, type, then artist,
        // album, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // type must be non-null, since its name is written and valueOf turns it back into the
        // constant.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three readString calls take uri,
            // title and description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
