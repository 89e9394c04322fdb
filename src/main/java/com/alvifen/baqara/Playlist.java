/*
 * Holds a screen's track list and steps through it in list or shuffled order under the repeat
 * mode, keeping the position in currentIndex. Builder makes the first list, Expander fills a fresh
 * list under an existing id, and Loader writes every field but the player state as JSON and reads
 * it back for the Playlist(Loader, Context) constructor, which needs Loader.read to have finished.
 * The move methods all take their sequence from order(), which rebuilds the shuffle order whenever
 * its length no longer matches the items.
 */
package com.alvifen.baqara;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The tracks of one screen, with the current track, the shuffle order and the repeat and shuffle
 * modes. The id is the playlist's path, and its asset tracks live in the assets folder of that
 * name, so an expanded or loaded playlist still finds them and still matches the one it replaces.
 */
public class Playlist {
	/**
	 * These mode names are written to the playlist file and read back with valueOf, so renaming a
	 * constant makes saved files fail to load.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** MANUAL is the user's prev or next; AUTOMATIC is a track that finished. */
	public enum AdvanceType { MANUAL, AUTOMATIC }

	public enum LoadType { AUTOMATIC, MANUAL }

	/**
	 * One generator for all playlists, made on the first shuffle by ensureInitialized.
	 */
	private static Random random;

	/**
	 * matches() compares only this; it equals path except when read from a file.
	 */
	String id;
	String title = "";
	String description = "";
	String album = "";
	String artist = "";
	String artworkUrl = "";
	String path;
	/**
	 * Folder of the asset tracks; path unless a loaded file names another.
	 */
	String folder;
	ArrayList<AudioItem> items = new ArrayList<>();
	/**
	 * A permutation of item indexes when valid; shuffle() puts the current track first.
	 */
	ArrayList<Integer> shuffleOrder = new ArrayList<>();
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	LoadType loadType = LoadType.AUTOMATIC;
	String ownerClassName;
	/**
	 * Not written by Loader.write, so a loaded playlist starts Stopped.
	 */
	AudioService.State playerState = AudioService.State.Stopped;
	/**
	 * -1 means no current track.
	 */
	private int currentIndex = -1;

	private Playlist(final String path) {
		this.id = path;
		this.path = path;
		this.folder = path;
	}

	/** The playlist in the file a Loader has read. */
	Playlist(final Playlist.Loader loader, final Context context) throws IOException {
		final JSONObject json = loader.json;
		try {
			path = json.getString("path");
			id = json.getString("id");
			// Files without a folder key use the path, as the plain constructor does.
			folder = json.optString("folder", path);
			title = json.optString("title");
			description = json.optString("description");
			album = json.optString("album");
			artist = json.optString("artist");
			artworkUrl = json.optString("artworkUrl");
			// null, not an empty string, when the file has no owner.
			ownerClassName = json.optString("owner", null);
			// valueOf throws IllegalArgumentException on an unknown name, which the catch below
			// turns into IOException.
			shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			loadType = LoadType.valueOf(json.optString("loadType", LoadType.AUTOMATIC.name()));
			// items and each track's uri are required; a missing one fails the whole load.
			final JSONArray tracks = json.getJSONArray("items");
			for( int i = 0; i < tracks.length(); i++ ) {
				final JSONObject o = tracks.getJSONObject(i);
				final AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
						AudioItem.TrackType.from(o.optString("type")));
				item.artist = o.optString("artist");
				item.album = o.optString("album");
				item.year = o.optString("year");
				items.add(item);
			}
			// Optional and taken as stored; if its length differs from the items, order()
			// reshuffles.
			final JSONArray order = json.optJSONArray("shuffleOrder");
			for( int i = 0; order != null && i < order.length(); i++ ) {
				shuffleOrder.add(order.getInt(i));
			}
			// Must come after the items load, because setCurrentIndex checks against them; a saved
			// 5 with three items becomes -1.
			setCurrentIndex(json.optInt("currentIndex", -1));
		}
		catch( final JSONException | IllegalArgumentException e ) {
			throw new IOException("Bad playlist file", e);
		}
	}

	static void ensureInitialized() {
		if( random == null ) {
			random = new Random();
		}
	}

	/** Whether the screen's playlist is built by the playlist manager rather than at once. */
	static boolean isExpandable(final Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	/** Two playlists match when they are the same list of the same screen, whatever their state. */
	boolean matches(final Playlist other) {
		// Only ids count, so two playlists with null ids also match.
		return other != null && ObjectUtils.equal(id, other.id);
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The uri of the track at index, or null. */
	String getTrack(final int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(final int index) {
		// Any index outside 0..size-1, such as 3 in a three-track list, becomes -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	boolean isCurrentIndex(final int index) {
		// isCurrentIndex(-1) is false even when nothing is current.
		return currentIndex != -1 && currentIndex == index;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The play order: the shuffle order when shuffling, else the list's own. */
	private ArrayList<Integer> order() {
		if( shuffleMode == ShuffleMode.SHUFFLE ) {
			// Reshuffle when the item count changed, for example after expansion or a load with a
			// stale order.
			if( shuffleOrder == null || shuffleOrder.size() != items.size() ) {
				shuffle();
			}
			return shuffleOrder;
		}
		// The sequential order is built anew on each call: 0, 1, ..., size-1.
		final ArrayList<Integer> order = new ArrayList<>();
		for( int i = 0; i < items.size(); i++ ) {
			order.add(i);
		}
		return order;
	}

	/** Moves to the track before the current one in play order, wrapping to the last. */
	boolean moveToPrevious() {
		if( items.isEmpty() ) {
			return false;
		}
		final ArrayList<Integer> order = order();
		// indexOf gives -1 when nothing is current; position <= 0 covers that and the first track,
		// both wrapping to the last. With order [2,0,1], current 2 or -1 moves to 1.
		final int position = order.indexOf(currentIndex);
		currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
		return true;
	}

	/**
	 * Moves to the next track in play order. A finished track stays current under repeat one,
	 * wraps to the first under repeat all, and ends the playlist (false) after the last otherwise;
	 * the user's next always moves on and wraps.
	 */
	boolean moveToNext(final AdvanceType advanceType) {
		if( items.isEmpty() ) {
			return false;
		}
		// Repeat one holds only automatic advances and only with a valid current track; a manual
		// next still moves on.
		if( advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex) ) {
			return true;
		}
		final ArrayList<Integer> order = order();
		// With nothing current the position is -1, so the first track in play order is chosen;
		// with order [0,1,2] and current 1 the next is 2.
		final int position = order.indexOf(currentIndex);
		if( position + 1 < order.size() ) {
			currentIndex = order.get(position + 1);
			return true;
		}
		// Returning false leaves currentIndex on the last track.
		if( advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF ) {
			return false;
		}
		// A manual next, or repeat all, wraps to the start of the order.
		currentIndex = order.get(0);
		return true;
	}

	/** A new random order of all tracks, starting with the current one when there is one. */
	void shuffle() {
		ensureInitialized();
		shuffleOrder = new ArrayList<>();
		for( int i = 0; i < items.size(); i++ ) {
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder, random);
		if( isValidIndex(currentIndex) ) {
			// Integer.valueOf makes remove drop the value, not the element at position
			// currentIndex; [2,0,1] with current 0 becomes [0,2,1].
			shuffleOrder.remove(Integer.valueOf(currentIndex));
			shuffleOrder.add(0, currentIndex);
		}
	}

	/**
	 * All four arrays must be non-null; shorter titles, descriptions or types give "" or a null
	 * type to the later files.
	 */
	private void addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
		for( int i = 0; i < files.length; i++ ) {
			items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
					AudioItem.TrackType.from(i < types.length ? types[i] : null)));
		}
	}

	/** Builds the screen's playlist, from the track arrays or empty for the manager to expand. */
	static class Builder {
		enum Source { RESOURCES, MANAGER }

		/**
		 * Becomes the playlist's id, path and folder.
		 */
		String path;
		Source source = Source.MANAGER;
		LoadType loadType = LoadType.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerClassName;
		/**
		 * files, titles, descriptions and types, in setTracks order.
		 */
		private String[][] tracks;

		Builder(final Context context) {
		}

		Builder setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
			tracks = new String[][]{files, titles, descriptions, types};
			return this;
		}

		Playlist build() {
			final Playlist playlist = new Playlist(path);
			playlist.loadType = loadType;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			// Without setTracks the list stays empty.
			if( tracks != null ) {
				playlist.addTracks(tracks[0], tracks[1], tracks[2], tracks[3]);
			}
			// Shuffled after the tracks are added so the order covers them all; nothing is current
			// yet, so no track is put first.
			if( shuffleMode == ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/** Builds a playlist anew from the track arrays, keeping the id and text of the old one. */
	static class Expander {
		enum State { PENDING, RUNNING, DONE, CANCELLED }

		/**
		 * volatile so a state written on one thread, such as by cancel(), is seen on another.
		 */
		volatile State state = State.PENDING;
		String description;
		String album;
		String artist;
		String artworkUrl;
		private final Playlist playlist;

		Expander(final String id, final String title) {
			playlist = new Playlist(id);
			playlist.title = title;
		}

		Expander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
			// Only the first call from PENDING adds tracks; later calls and calls after cancel()
			// change nothing.
			if( state == State.PENDING ) {
				state = State.RUNNING;
				playlist.addTracks(files, titles, descriptions, types);
			}
			return this;
		}

		/** The new playlist, or null once cancelled. */
		Playlist build() {
			if( isCancelled() ) {
				return null;
			}
			// Text fields never set are copied as null.
			playlist.description = description;
			playlist.album = album;
			playlist.artist = artist;
			playlist.artworkUrl = artworkUrl;
			// DONE even when addTracks never ran, leaving an empty playlist.
			state = State.DONE;
			return playlist;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}

	/** Reads and writes a playlist as the JSON file its name says, with the time it was saved. */
	static class Loader {
		enum State { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		volatile State state = State.IDLE;
		/**
		 * The savedAt time from the last successful read.
		 */
		long savedAtMillis;
		private Playlist playlist;
		private JSONObject json;

		Loader() {
		}

		/**
		 * Writing needs the playlist; the no-argument form is for reading.
		 */
		Loader(final Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** Throws FileNotFoundException when the file is not there. */
		void read(final Context context, final String fileName) throws IOException {
			state = State.READING;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try( InputStream in = context.openFileInput(fileName) ) {
				final byte[] buffer = new byte[8192];
				// Stops at end of file or once the state is CANCELLED.
				for( int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
			}
			// A cancelled read leaves json unset and the state CANCELLED.
			if( isCancelled() ) {
				return;
			}
			try {
				// UTF-8 matches the encoding write uses.
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without savedAt fails like malformed JSON.
				savedAtMillis = json.getLong("savedAt");
				state = State.DONE;
			}
			catch( final JSONException e ) {
				state = State.FAILED;
				throw new IOException("Bad playlist file " + fileName, e);
			}
		}

		/**
		 * out is left open; the caller closes it.
		 */
		void write(final DataOutputStream out) throws IOException {
			try {
				final JSONObject json = new JSONObject();
				json.put("savedAt", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("path", playlist.path);
				json.put("folder", playlist.folder);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("album", playlist.album);
				json.put("artist", playlist.artist);
				json.put("artworkUrl", playlist.artworkUrl);
				// A null owner leaves the key out, so reading gives null again.
				json.put("owner", playlist.ownerClassName);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("loadType", playlist.loadType.name());
				// Saved raw, -1 included; reading restores it through setCurrentIndex.
				json.put("currentIndex", playlist.currentIndex);
				final JSONArray items = new JSONArray();
				for( final AudioItem item : playlist.items ) {
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
							.put("type", item.trackType.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				json.put("items", items);
				json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch( final JSONException e ) {
				throw new IOException(e);
			}
		}
	}
}
