/*
 * Describes a playable track and decides from its TrackType what can be done with it. Two items
 * count as the same track when their type and uri match, whatever their other fields hold. Items
 * travel between components as Parcelables, written and read field by field in one fixed order.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is a file name in the playlist's asset folder for an asset, a
 * path for a file, and a url for a remote file or a stream.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from, as the track types string array names it.
     */
    public enum TrackType {
        ASSET,
        FILE,
        REMOTE,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a track type as the string arrays write it ("asset", "file", "remote", "stream").
         * Anything else counts as an asset.
         */
        static TrackType parse(String name) {
            for (TrackType type : values()) {
                // Matching ignores case and outer spaces, and null is read as "". So " Remote "
                // gives REMOTE, while null or "mp3" fall through to ASSET.
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * Every empty() call returns this one instance; its uri, title and description are null.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return AudioItem.EMPTY;
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // Two nulls count as the same track, while a null and an item do not. Otherwise matches
        // decides, and its TextUtils.equals lets two null uris of one type match.
        return first == second || (first != null && first.matches(second));
    }

    /**
     * The same track: same source and same uri.
     */
    public boolean matches(AudioItem other) {
        return other != null && this.type == other.type && TextUtils.equals(this.uri, other.uri);
    }

    public boolean isAsset() {
        return this.type == TrackType.ASSET;
    }

    /**
     * Only a remote file can be downloaded into the offline cache; a stream has no end.
     */
    public boolean isDownloadable() {
        return this.type == TrackType.REMOTE;
    }

    /**
     * A remote file or a stream has a uri that means something to whoever the track is shared with.
     */
    public boolean isRemote() {
        return this.type == TrackType.REMOTE || this.type == TrackType.STREAM;
    }

    //region Parcelable
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Values are read in the order writeToParcel wrote them: uri, title and description,
            // then the type by name, then artist, album and year; changing one order means
            // changing the other. An unknown type name makes valueOf throw
            // IllegalArgumentException.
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.uri);
        out.writeString(this.title);
        out.writeString(this.description);
        // type must not be null here, because its name is written; createFromParcel turns the name
        // back into a type with valueOf.
        out.writeString(this.type.name());
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
    }
    //endregion
}
