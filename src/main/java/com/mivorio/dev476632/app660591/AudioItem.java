/*
 * Holds a track's URI, its text fields and its Type, and decides whether it can be cached: only
 * http or https URIs that are not live streams. Identity has two strengths. equals compares every
 * field, while isSameTrack compares only the URIs, trimmed and with trailing slashes removed,
 * ignoring case. Items pass between components as Parcelables, written and read field by field in
 * the same order.
 */
package com.mivorio.dev476632.app660591;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A track of a playlist: a packaged asset (uri relative to the playlist's folder),
 * a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track; the names are the strings of R.array.Audio185650_track_types. */
    public enum Type {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * empty returns this single instance each time rather than a new item.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes REMOTE. CREATOR passes null here and then sets the type that was
        // written.
        this.type = type != null ? type : Type.REMOTE;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return PlaylistComparator.equal(uri, other.uri) && PlaylistComparator.equal(title, other.title)
                && PlaylistComparator.equal(description, other.description)
                && PlaylistComparator.equal(album, other.album) && PlaylistComparator.equal(artist, other.artist)
                && PlaylistComparator.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Uses only uri and type, which equals also compares, so equal items always get equal
        // hashes.
        return (uri != null ? uri.hashCode() : 0) * 31 + type.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow writeToParcel's order exactly. The null type is replaced two lines
            // down by the name that was written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;

        /**
         * album, artist and year stay null, and a null type becomes REMOTE.
         */
        public AudioItem build() {
            return new AudioItem(uri, title, description, type);
        }
    }
}
