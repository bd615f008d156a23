/*
 * Holds one track's address, display text and TrackType; the constructor turns null strings into
 * "", so comparisons and address checks need no null guards. The type decides how a track is
 * handled: assets are opened by name, remote files can be cached, streams are live and playlist
 * entries expand. Items travel as Parcelables, with the type sent by its enum name.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset in the playlist's folder, a remote file, a live stream or an
 * entry that expands into tracks.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in a screen's track_types array.
     */
    public enum TrackType {
        ASSET("asset"),
        FILE("file"),
        STREAM("stream"),
        PLAYLIST("playlist");

        /**
         * The lowercase word used in a track_types array; fromName matches it ignoring case and
         * surrounding spaces.
         */
        private final String resourceName;

        TrackType(String resourceName) {
            this.resourceName = resourceName;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PLAYLIST;
        }

        /**
         * The type named in a track_types array; an unknown or empty name is an asset.
         */
        public static TrackType fromName(String name) {
            for (TrackType type : values()) {
                // For " Stream " the trimmed name matches "stream" and gives STREAM; null is
                // compared as "" and so falls through to ASSET.
                if (type.resourceName.equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for an item with a web address: a remote file or a live stream.
     */
    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /**
     * Only remote files can be downloaded into the cache; a live stream never ends.
     */
    public boolean isCacheable() {
        return type == TrackType.FILE && isRemote();
    }

    public boolean isSameItem(AudioItem other) {
        // Description, artist, album and year are ignored, so two entries with the same address,
        // title and type count as one track; AudioService.play relies on this to resume a track
        // instead of restarting it.
        return other != null && uri.equals(other.uri) && title.equals(other.title) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item never do, whichever side the null is on.
        return a == b || (a != null && a.isSameItem(b));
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
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null and filled in below, because its name comes after the six
            // strings in the parcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
