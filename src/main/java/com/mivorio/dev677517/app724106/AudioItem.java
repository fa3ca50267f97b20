/*
 * Holds one playlist track's uri, texts and StreamType as public fields. The type decides how the
 * track plays and whether the cache may download it; together with the uri, it decides whether two
 * items are the same track. Parceling writes the fields in a fixed order and writes the type by
 * name.
 */
package com.mivorio.dev677517.app724106;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It travels in bundles and intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable
{
	/** The track types of a playlist's track_types array, by their lower-case names. */
	public enum StreamType
	{
		/** A file under the playlist's asset folder. */
		ASSET,
		/** A remote file, which may be downloaded. */
		FILE,
		/** A live stream. */
		STREAM,
		/** A station playlist that names live streams. */
		PLS,
		M3U;

		public boolean isLiveStream()
		{
			// Every type except ASSET and FILE counts as live, so STREAM, PLS and M3U all do.
			return this != ASSET && this != FILE;
		}

		public boolean isStationPlaylist()
		{
			return this == PLS || this == M3U;
		}

		/** The type a track_types entry names; an unknown entry is a remote file. */
		public static StreamType fromName(String name)
		{
			// Example: Stream and STREAM both give STREAM, while null or ogg matches nothing and
			// gives FILE.
			for (StreamType type : values())
			{
				if (type.name().equalsIgnoreCase(name))
				{
					return type;
				}
			}
			return FILE;
		}
	}

	/**
	 * Its type is FILE, not null, while its uri, title and description are null.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, StreamType.FILE);

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public StreamType type;

	public AudioItem(String uri, String title, String description, StreamType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** One shared item with nothing in it. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return type == StreamType.ASSET;
	}

	/** True when the uri is an http(s) address. */
	public boolean isRemote()
	{
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** True for a remote file, which the audio cache may download. */
	public boolean isCacheable()
	{
		return type == StreamType.FILE && isRemote();
	}

	public boolean isSameTrack(AudioItem other)
	{
		// Titles are ignored: two items are the same track when their uris match (null equals
		// null) and their types match.
		return other != null && TextUtils.equals(uri, other.uri) && type == other.type;
	}

	public static boolean areSameTrack(AudioItem first, AudioItem second)
	{
		// Two nulls count as the same track; a null and an item do not.
		return first == second || (first != null && first.isSameTrack(second));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		// type.name() needs a non-null type; createFromParcel reads the name back with valueOf.
		dest.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel source)
		{
			// Reads must follow writeToParcel's order; the constructor's arguments are evaluated
			// left to right, which keeps uri, title and description in order.
			AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(), null);
			item.album = source.readString();
			item.artist = source.readString();
			item.year = source.readString();
			item.type = StreamType.valueOf(source.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
