package com.mivorio.dev661033.app945972;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The screens keep it in a Bundle and send it in intents, so it is
 * Parcelable.
 */
public class AudioItem implements Parcelable
{
    /**
     * What a track is. The names, lower-cased, are the values of the R.array.*_track_types
     * resources.
     */
    public enum TrackType
    {
        /** An RSS 2.0 podcast feed: a resource entry that the expander replaces by its episodes. */
        FEED,
        /** An audio file on a web server: streamed or downloaded. */
        REMOTE,
        /** A file bundled in the APK's assets, under Playlist.folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A live stream: it has no end, so it is neither downloaded nor cached. */
        LIVE;

        public boolean isLiveStream()
        {
            return this==LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", "", 0, TrackType.REMOTE);

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readInt(), TrackType.valueOf(in.readString()));
            return matchesEmpty(item) ? EMPTY : item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    /** The cache key of the track, and the FILE extra of the intents. */
    public final String url;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    /** Feed date text, read with DateParser.parse. */
    public final String date;
    public final String genre;
    /** In seconds, 0 when unknown. */
    public final int duration;
    public final TrackType type;

    AudioItem(String url, String title, String description, String artist, String album, String date, String genre,
            int duration, TrackType type)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.date = date;
        this.genre = genre;
        this.duration = duration;
        this.type = type;
    }

    /** The "no track" item, compared by identity; it is the same as no other item. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    private static boolean matchesEmpty(AudioItem item)
    {
        return "".equals(item.url) && "".equals(item.title) && "".equals(item.description) && "".equals(item.artist)
                && "".equals(item.album) && "".equals(item.date) && "".equals(item.genre) && item.duration==0
                && item.type==EMPTY.type;
    }

    public static boolean areSame(AudioItem first, AudioItem second)
    {
        return first!=null && first.isSameAs(second);
    }

    /** Same url. */
    public boolean isSameAs(AudioItem other)
    {
        return other!=null && this!=EMPTY && other!=EMPTY && url!=null && url.equals(other.url);
    }

    /** A file on a web server; a live stream is not one. */
    public boolean isRemote()
    {
        return type==TrackType.REMOTE;
    }

    public boolean isLocalFile()
    {
        return type==TrackType.FILE;
    }

    public boolean isAsset()
    {
        return type==TrackType.ASSET;
    }

    public boolean isLiveStream()
    {
        return type.isLiveStream();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeString(genre);
        out.writeInt(duration);
        out.writeString(type.name());
    }
}
