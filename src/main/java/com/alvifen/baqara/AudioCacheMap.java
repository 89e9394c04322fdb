/*
 * Keeps cache entries in memory, keyed by uri, and turns them into the same JSON for the cache
 * file and for parcels. This lets AudioCacheLoader and AudioCacheSaver move a map between services
 * and disk. Every setter goes through entry(), which creates a missing entry, and only setStatus
 * notifies the listener. Paths for new files are built from the map's cache folder plus a hashed,
 * sanitised file name.
 */
package com.alvifen.baqara;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: an entry per uri, in the cache folder; status changes go to the listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private static String defaultCacheFolder = "";

	/**
	 * Insertion order is kept, so toJson writes entries in the order they were first touched, and
	 * fromJson restores that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	/**
	 * The folder is copied from the static default at construction, so a later
	 * setDefaultCacheFolder leaves existing maps where they are.
	 */
	private String cacheFolder = defaultCacheFolder;
	private CacheListener listener;

	AudioCacheMap() {
	}

	/** The folder new maps keep their files in; the service sets it from its context. */
	static void setDefaultCacheFolder(final String folder) {
		defaultCacheFolder = folder;
	}

	/**
	 * New entries start as READY rather than NONE, and any setter creates one, which also makes
	 * contains() true for that uri.
	 */
	private CacheItem entry(final String fileUri) {
		CacheItem item = items.get(fileUri);
		if( item == null ) {
			item = new CacheItem();
			item.status = CacheItem.Status.READY;
			items.put(fileUri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(final String fromPath) {
		final CacheItem item = items.get(fromPath);
		// An unknown uri gets a fresh CacheItem with status NONE and an empty path; writing to
		// that object never reaches the map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheFolder() {
		return cacheFolder;
	}

	@Override
	public void setListener(final CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setPosition(final String fileUri, final int position) {
		entry(fileUri).position = position;
	}

	@Override
	public void setPositionStatus(final String fileUri, final int position, final CacheItem.Status status) {
		// The position is stored before setStatus, so a listener reacting to the status already
		// finds the new position.
		setPosition(fileUri, position);
		setStatus(fileUri, status);
	}

	@Override
	public void setStatus(final String fileUri, final CacheItem.Status status) {
		entry(fileUri).status = status;
		// The listener is told on every call, even when the status did not change.
		if( listener != null ) {
			listener.onStatusChanged(fileUri, status);
		}
	}

	@Override
	public void setPath(final String fileUri, final String audioPath) {
		entry(fileUri).path = audioPath;
	}

	@Override
	public void setDownloaded(final String fileUri, final boolean downloaded) {
		entry(fileUri).downloaded = downloaded;
	}

	@Override
	public boolean contains(final String fileUri) {
		return items.containsKey(fileUri);
	}

	/** An entry counts as cached once a file path is kept for it. */
	@Override
	public boolean isCached(final String fileUri) {
		final CacheItem item = items.get(fileUri);
		return item != null && item.path.length() > 0;
	}

	@Override
	public CacheItem.Status getStatus(final String fileUri) {
		return getItem(fileUri).status;
	}

	@Override
	public String getPath(final String fileUri) {
		return getItem(fileUri).path;
	}

	/** The last part of the uri's path, or "audio" when it has none. */
	@Override
	public String getFileName(final String fileUri) {
		String name = AudioItem.normalizeUri(fileUri);
		final int query = name.indexOf('?');
		if( query >= 0 ) {
			name = name.substring(0, query);
		}
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return name.length() > 0 ? name : "audio";
	}

	/** A file in the cache folder, its name made unique by the uri's hash. */
	@Override
	public String createPath(final String fileUri) {
		// The prefix is String.hashCode of the uri in hex, negatives included, so two uris ending
		// in the same file name get different paths unless their hashes collide.
		return new File(cacheFolder, Integer.toHexString(fileUri.hashCode()) + "_" + getFileName(fileUri)).getPath();
	}

	/** The index as the JSON the cache file holds. */
	JSONObject toJson() throws JSONException {
		// Only the folder and the entries are stored; the listener is not.
		final JSONObject json = new JSONObject().put("folder", cacheFolder);
		final JSONArray entries = new JSONArray();
		for( final Map.Entry<String, CacheItem> e : items.entrySet() ) {
			final CacheItem item = e.getValue();
			entries.put(new JSONObject().put("uri", e.getKey()).put("status", item.status.name()).put("downloaded", item.downloaded)
					.put("position", item.position).put("path", item.path));
		}
		return json.put("items", entries);
	}

	static AudioCacheMap fromJson(final JSONObject json) throws JSONException {
		final AudioCacheMap map = new AudioCacheMap();
		// Missing keys make the getters throw JSONException, and an unknown status name makes
		// valueOf throw IllegalArgumentException.
		map.cacheFolder = json.getString("folder");
		final JSONArray entries = json.getJSONArray("items");
		for( int i = 0; i < entries.length(); i++ ) {
			final JSONObject o = entries.getJSONObject(i);
			final CacheItem item = new CacheItem();
			item.status = CacheItem.Status.valueOf(o.getString("status"));
			item.downloaded = o.getBoolean("downloaded");
			item.position = o.getInt("position");
			item.path = o.getString("path");
			map.items.put(o.getString("uri"), item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** Parcelled as the same JSON that the cache file holds. */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		try {
			dest.writeString(toJson().toString());
		}
		catch( final JSONException e ) {
			// writeToParcel cannot throw a checked exception, so a JSON failure is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel in) {
			try {
				// A map read from a parcel has no listener, so one must be set again.
				return fromJson(new JSONObject(in.readString()));
			}
			catch( final JSONException e ) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
