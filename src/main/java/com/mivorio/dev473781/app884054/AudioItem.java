/*
 * Describes a track by its URI, its text fields and its Source, and decides from these whether it
 * may be shared or downloaded. Items compare by value rather than by identity. The Parcelable form
 * writes all seven fields in a fixed order, and CREATOR reads them back in that same order.
 */
package com.mivorio.dev473781.app884054;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It travels through saved instance state and intents as a Parcelable.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from, as named in the track_types arrays: a packaged asset, a remote
	 * file, a live stream, or a podcast feed that the expander replaces by its episodes.
	 */
	public enum Source {
		ASSET, FILE, STREAM, PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** Case-insensitive; an unknown or missing type is a plain file. */
		static Source parse(String type) {
			for (Source source : values()) {
				// A null type is compared as "", which matches no name and falls through to FILE.
				// Surrounding spaces are ignored, so " Stream " gives STREAM.
				if (source.name().equalsIgnoreCase(type == null ? "" : type.trim())) {
					return source;
				}
			}
			return FILE;
		}
	}

	/**
	 * Its uri, title and description are null and its source is FILE.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.FILE);

	public String uri;
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public Source source;

	AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** The shared placeholder for "no item"; it is the same item as no real track. */
	static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** A remote file can be cached or downloaded. */
	public boolean isDownloadable() {
		// Example: a FILE item with an https URI is downloadable, but a STREAM item with the same
		// URI is not.
		return source == Source.FILE && shouldShareUrl();
	}

	/** Only web links are shared; assets and local files are not. */
	public boolean shouldShareUrl() {
		// The prefix check is case-sensitive, so a scheme written in capitals is not shared.
		return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** Compares values, so a reloaded copy of a track is the same item. */
	public boolean isSameItem(AudioItem other) {
		// artist, album and year are not compared, so two items that differ only in those count as
		// the same.
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
				&& TextUtils.equals(description, other.description) && source == other.source;
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a null and an item do not.
		return a == null ? b == null : a.isSameItem(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
		// source must be non-null here, because name() is called on it.
		out.writeString(source.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The first two reads are uri and title, matching the write order; the other fields
			// are filled in below.
			AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			// valueOf needs the exact name that writeToParcel stored.
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
