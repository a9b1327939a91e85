package com.LanmeRo.Best;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Callers hand it on in intents, so it is Parcelable.
 *
 * <p>Its {@link TrackType} comes from the word of the track in a screen's
 * {@code <variant>_track_types} array:
 * <ul>
 * <li>{@code asset}: a file bundled in the app's assets, its uri relative to the playlist's folder;</li>
 * <li>{@code remote}: a file on a server (http), streamed or downloaded into the cache;</li>
 * <li>{@code stream}: a live stream on a server, never downloaded or cached;</li>
 * <li>{@code local}: a file on the device.</li>
 * </ul>
 * Any other word gives {@link TrackType#UNKNOWN}: such an item is restricted and is not played.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, named by the words of the track type arrays. */
    public enum TrackType {
        ASSET("asset"), REMOTE("remote"), STREAM("stream"), LOCAL("local"), UNKNOWN("");

        public final String word;

        TrackType(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type a track type word stands for; UNKNOWN for null or any other word. */
        public static TrackType fromWord(String word) {
            if (word != null) {
                String w = word.trim();
                for (TrackType t : values()) {
                    if (t != UNKNOWN && t.word.equalsIgnoreCase(w))
                        return t;
                }
            }
            return UNKNOWN;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String author;
    public String date;
    public String year;
    public String category;
    public String subtitle;
    /** Length in seconds; 0 when unknown. */
    public int duration;
    public TrackType type = TrackType.UNKNOWN;

    public AudioItem() {
    }

    /** An item with no uri: it matches no real item. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    public boolean isLocal() {
        return type == TrackType.LOCAL;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLiveStream() {
        return type != null && type.isLiveStream();
    }

    /** An item without a uri stands in for no real track. */
    public boolean isPlaceholder() {
        return uri == null || uri.length() == 0;
    }

    /** An item whose track type word is not known may not be played or downloaded. */
    public boolean isRestricted() {
        return type == null || type == TrackType.UNKNOWN;
    }

    /** The same track: same uri and kind. Never true against {@link #empty()}. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    /** {@link #isSameAs} for two items, either of which may be null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(author);
        out.writeString(date);
        out.writeString(year);
        out.writeString(category);
        out.writeString(subtitle);
        out.writeInt(duration);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.author = in.readString();
            item.date = in.readString();
            item.year = in.readString();
            item.category = in.readString();
            item.subtitle = in.readString();
            item.duration = in.readInt();
            String t = in.readString();
            item.type = t == null ? null : TrackType.valueOf(t);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
