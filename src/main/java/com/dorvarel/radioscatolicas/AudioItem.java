package com.dorvarel.radioscatolicas;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type names are the ones R.array.Radio38335_track_types holds.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        /** A live stream, played by its uri. */
        STREAM,
        /** A file packed in the app's assets, under the playlist folder. */
        ASSET,
        /** A file on a server, which may be downloaded to the cache. */
        REMOTE;

        public boolean isStream() {
            return this == STREAM;
        }

        public boolean isAsset() {
            return this == ASSET;
        }

        public boolean isDownloadable() {
            return this == REMOTE;
        }
    }

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;

        public AudioItem build() {
            return new AudioItem(uri, title, description, type, null, null, null);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.STREAM, null, null, null);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public final String album;
    public final String year;
    public final String genre;

    public AudioItem(String uri, String title, String description, Type type, String album, String year,
            String genre) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Type.STREAM;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isDownloadable() {
        return type.isDownloadable();
    }

    public boolean isAsset() {
        return type.isAsset();
    }

    /**
     * An asset's uri is only a name inside the app, so it is not shared; any other address is.
     */
    public boolean shareIncludesUrl() {
        return !type.isAsset() && uri != null && uri.length() > 0;
    }

    /**
     * Leading and trailing blanks and a trailing slash do not make another address.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String s = uri.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * The same track: both present and at the same address, in any spelling normalizeUri allows.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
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
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && type == other.type
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(genre, other.genre);
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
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
        dest.writeString(type.name());
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(genre);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
