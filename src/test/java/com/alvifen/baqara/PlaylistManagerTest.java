/*
 * Checks the playlist manager service's save, load, expand and cancel paths and the status it
 * stores. Each test starts from Host.start() with no current playlist. Requests are built by
 * intent(), which names an action under the manager prefix and always sets the same playlist file.
 * Results are read two ways: from getStatus, and from the last broadcast's action with its prefix
 * removed by lastBroadcast(). The status lives in shared preferences, so the last test writes it
 * directly to check how getStatus and the isLoading, isSaving and isExpanding queries read it.
 */
package com.alvifen.baqara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Both the action and the broadcast names start with this prefix. The extras use EXTRA
	 * instead, which lacks the Audio227513 part.
	 */
	private static final String MANAGER = "com.alvifen.baqara.Audio227513.PlaylistManager.";
	private static final String EXTRA = "com.alvifen.baqara.PlaylistManager.extra.";
	private Application app;

	@Before
	public void setUp() {
		app = Host.start();
		// The current playlist is set through a static method, so it is cleared before each test
		// to stop one test seeing a playlist left by another.
		Audio227513_PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * Every request carries the FILENAME extra. A test that needs another name calls putExtra
	 * again with the same key, which replaces the value.
	 */
	private Intent intent(final String action) {
		return new Intent(MANAGER + "action." + action, null, app, Audio227513_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", "Audio227513_playlist.json");
	}

	private String lastBroadcast() {
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the newest broadcast counts. Cutting off the prefix plus "broadcast." turns the
		// action ending "broadcast.ERROR" into "ERROR". With no broadcast at all, get(-1) throws.
		return sent.get(sent.size() - 1).getAction().substring(MANAGER.length() + "broadcast.".length());
	}

	/**
	 * Passes the four resource arrays for files, titles, descriptions and types, with SHUFFLE mode
	 * and the shipped asset folder as path. Tests can then compare against the playlist the app
	 * ships.
	 */
	private static Playlist shippedPlaylist(final Application app) {
		final Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = "Audio227513/playlist_708805_270287_227513";
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.setTracks(app.getResources().getStringArray(R.array.Audio227513_track_files), app.getResources().getStringArray(R.array.Audio227513_track_titles),
				app.getResources().getStringArray(R.array.Audio227513_track_descriptions), app.getResources().getStringArray(R.array.Audio227513_track_types));
		return builder.build();
	}

	@Test
	public void aSavedPlaylistLoadsBackAsItWasWithinTheMaximumAge() {
		final Playlist saved = shippedPlaylist(app);
		// The index and the shuffle are changed before saving, so the load is checked for keeping
		// position and shuffle order as well as the items.
		saved.setCurrentIndex(2);
		saved.shuffle();
		Audio227513_PlaylistManager.setCurrentPlaylist(saved);
		Host.deliver(intent("SAVE"));
		assertEquals(PlaylistStatus.SAVED, Audio227513_PlaylistManager.getStatus(app));
		// Clearing the playlist after the save means the load must read it back from the file
		// rather than reuse the object in memory.
		Audio227513_PlaylistManager.setCurrentPlaylist(null);

		// A 60000 ms maximum age keeps a playlist saved moments ago FRESH.
		Host.deliver(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
		Host.serve();

		assertEquals("PLAYLIST_LOADED", lastBroadcast());
		assertEquals(PlaylistStatus.FRESH, Audio227513_PlaylistManager.getStatus(app));
		final Playlist loaded = Audio227513_PlaylistManager.getCurrentPlaylist();
		assertEquals(saved.items, loaded.items);
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
		assertTrue(loaded.matches(saved));
	}

	@Test
	public void aPlaylistOlderThanTheMaximumAgeIsStale() throws Exception {
		// The playlist is saved with an age of 2 × 86400000 ms (two days) while the load allows
		// 86400000 ms (one day). It is therefore refused as STALE and no playlist is set.
		Host.savePlaylist(2 * 86400000L, new AudioItem("a.wav", "A", "", AudioItem.TrackType.FILE));
		Host.deliver(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		Host.serve();
		assertEquals(PlaylistStatus.STALE, Audio227513_PlaylistManager.getStatus(app));
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
		assertNull(Audio227513_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandingWithoutACurrentPlaylistAndSavingWithoutANameFail() {
		// setUp left no current playlist, so EXPAND has nothing to work on.
		Host.deliver(intent("EXPAND"));
		Host.serve();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio227513_PlaylistManager.getStatus(app));
		assertEquals("ERROR", lastBroadcast());

		Audio227513_PlaylistManager.setCurrentPlaylist(shippedPlaylist(app));
		// The empty FILENAME replaces the name intent() set, so the save has a playlist but no
		// file name.
		Host.deliver(intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
		Host.serve();
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio227513_PlaylistManager.getStatus(app));
		assertEquals("ERROR", lastBroadcast());
	}

	@Test
	public void aLoadAfterCancelEndsCancelled() throws Exception {
		Host.savePlaylist(0, new AudioItem("a.wav", "A", "", AudioItem.TrackType.FILE));
		// CANCEL goes through onStartCommand and LOAD through onHandleIntent, both on this one
		// service instance. That way the cancel is already recorded when the load runs.
		final Audio227513_PlaylistManager manager = Host.service(Audio227513_PlaylistManager.class);
		manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(intent("LOAD"));
		Host.serve();
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio227513_PlaylistManager.getStatus(app));
		assertEquals("ERROR", lastBroadcast());
	}

	@Test
	public void theStatusQueriesReadTheStoredStatus() {
		// Rows follow the order of statuses. EXPANDING counts as loading, saving and expanding at
		// once, while SAVED counts as none of them.
		final boolean[][] expected = {
				// status: isLoading, isSaving, isExpanding
				{true, true, true}, {true, false, false}, {false, true, false}, {false, false, false}};
		final String[] statuses = {"EXPANDING", "LOADING", "SAVING", "SAVED"};
		for( int i = 0; i < statuses.length; i++ ) {
			// The stored strings must match enum names, since getStatus is compared with valueOf
			// of the same string.
			app.getSharedPreferences("com.alvifen.baqara.Audio227513.PlaylistManager", 0).edit().putString("STATUS", statuses[i]).commit();
			assertEquals(PlaylistStatus.valueOf(statuses[i]), Audio227513_PlaylistManager.getStatus(app));
			assertArrayEquals(statuses[i], expected[i], new boolean[]{Audio227513_PlaylistManager.isLoading(app),
					Audio227513_PlaylistManager.isSaving(app), Audio227513_PlaylistManager.isExpanding(app)});
		}
		// With the preferences cleared no status is stored, and getStatus falls back to UNKNOWN.
		app.getSharedPreferences("com.alvifen.baqara.Audio227513.PlaylistManager", 0).edit().clear().commit();
		assertEquals(PlaylistStatus.UNKNOWN, Audio227513_PlaylistManager.getStatus(app));
		assertFalse(Audio227513_PlaylistManager.isLoading(app));
	}
}
