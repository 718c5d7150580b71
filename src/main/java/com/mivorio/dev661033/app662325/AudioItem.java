package com.mivorio.dev661033.app662325;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and saved instance state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, written in lower case in the track_types arrays and the saved playlist:
	 * asset (a file under the playlist's asset folder), remote (an audio file at an http(s) url),
	 * stream (a live stream url) and playlist (the url of an M3U list, expanded into its entries).
	 */
	public enum TrackType {
		ASSET, REMOTE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType parse(String name) {
			// Trimming and upper-casing with the root locale read " remote" as REMOTE whatever the
			// device language. An unknown name throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
		}
	}

	public final String uri;
	public final TrackType type;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;

	private static final AudioItem EMPTY = new AudioItem(null, TrackType.ASSET, "", "", "", "", "");

	public AudioItem(String uri, TrackType type, String title, String description, String artist, String album, String year) {
		this.uri = uri;
		this.type = type;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** The empty item: it has no uri, so it matches no playlist entry. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote file: it can be downloaded, cached and set as a ringtone. */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE;
	}

	/** Whether the uri may appear in shared text; asset paths never do. */
	public boolean isUriShareable() {
		return type != TrackType.ASSET;
	}

	/** The same track: same kind and same uri. */
	public boolean isSameAs(AudioItem other) {
		// An item with a null uri is never the same as another, itself included, so the empty item
		// matches nothing.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// False whenever a is null, whatever b is.
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(type.name());
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Fields are read back in exactly the order writeToParcel writes them. Reordering
			// either side shifts every field. The type travels as its enum name, so valueOf
			// restores it exactly.
			return new AudioItem(in.readString(), TrackType.valueOf(in.readString()), in.readString(),
					in.readString(), in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
