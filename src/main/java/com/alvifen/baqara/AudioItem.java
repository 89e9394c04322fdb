/*
 * Describes one playlist track and decides how it is played. isAsset selects the app's assets,
 * isCacheable marks remote files the audio cache may keep, and anything else remote is streamed.
 * Items travel as Parcelables, and equality compares every field, so AudioService can tell whether
 * its current track is still the same item.
 */
package com.alvifen.baqara;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: its text, its uri (an asset path under the playlist's folder, or a
 * remote uri) and its track type from Audio227513_track_types.
 */
public class AudioItem implements Parcelable {
	public enum TrackType {
		FILE,
		STREAM;

		public boolean isStream() {
			return this == STREAM;
		}

		/** Reads a track_types entry; anything but "stream" is a file. */
		static TrackType from(final String name) {
			// Trimmed and case-insensitive: " Stream " gives STREAM, while null, "" and "file"
			// give FILE.
			return "stream".equalsIgnoreCase(name != null ? name.trim() : null) ? STREAM : FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	String title;
	String description;
	String uri;
	String artist = "";
	String album = "";
	String year = "";
	TrackType trackType;

	AudioItem(final String uri, final String title, final String description, final TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	/** An asset is named by a path without a scheme. */
	boolean isAsset() {
		return uri != null && uri.length() > 0 && !uri.contains("://");
	}

	/** Where this asset track lies: under the playlist's folder when it has one. */
	String getAssetPath(final String folder) {
		// Folder "audio" with uri "a.mp3" gives "audio/a.mp3"; a null or empty folder leaves the
		// uri unchanged.
		return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
	}

	/** A remote file can be kept in the audio cache; a stream never ends, so it cannot. */
	boolean isCacheable() {
		return uri != null && uri.contains("://") && !trackType.isStream();
	}

	boolean hasShareableUri() {
		final String lower = uri != null ? uri.toLowerCase(Locale.US) : "";
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	static boolean isSame(final AudioItem a, final AudioItem b) {
		return ObjectUtils.equal(a, b);
	}

	/** The uri without surrounding blanks or a trailing slash, for comparing. */
	static String normalizeUri(final String uri) {
		String result = uri != null ? uri.trim() : "";
		while( result.endsWith("/") ) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	@Override
	public boolean equals(final Object o) {
		if( !(o instanceof AudioItem) ) {
			return false;
		}
		final AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
				&& ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year) && trackType == other.trackType;
	}

	@Override
	public int hashCode() {
		// Hashes the uri alone, which stays consistent with equals, because equal items share the
		// uri.
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The field order here must match the reads in CREATOR; trackType is written as its enum
		// name.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(trackType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			// The track type starts as null and is set from the parcel below, after the text
			// fields have been read in order.
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
