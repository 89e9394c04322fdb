/*
 * Checks what the audio screen does when it opens and when it comes back. On first open it sends a
 * LOAD request; with no saved file it falls back to the shipped playlist, which it shows, saves
 * and reports as SAVED. On restart, the action it sends depends on the status stored in the
 * manager's preferences. titles() reads what the list's adapter holds. The last test checks that
 * the list's scroll position survives destroying the screen and building a new one.
 */
package com.alvifen.baqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {
	private static final String MANAGER = "com.alvifen.baqara.Audio227513.PlaylistManager.";
	private Application app;

	@Before
	public void setUp() {
		app = Host.start();
	}

	/**
	 * Reads titles through the adapter's playlist rather than the row views, so tracks off screen
	 * count too. With no adapter yet it gives an empty list.
	 */
	private static List<String> titles(final Audio227513 screen) {
		final List<String> titles = new ArrayList<>();
		final TrackListAdapter adapter = (TrackListAdapter) screen.recyclerView.getAdapter();
		for( int i = 0; adapter != null && i < adapter.getItemCount(); i++ ) {
			titles.add(adapter.playlist.getItem(i).title);
		}
		return titles;
	}

	@Test
	public void openingTheScreenLoadsThenExpandsAndSavesTheShippedPlaylist() {
		final Audio227513 screen = Robolectric.buildActivity(Audio227513.class).setup().get();
		// peek, not get, leaves the LOAD intent queued for Host.serve.
		final Intent load = shadowOf(app).peekNextStartedService();
		assertEquals(MANAGER + "action.LOAD", load.getAction());
		assertEquals("Audio227513_playlist.json", load.getStringExtra("com.alvifen.baqara.PlaylistManager.extra.FILENAME"));

		Host.serve();

		// Scans every broadcast rather than only the last, since later broadcasts may follow the
		// failed load; the last PLAYLIST_NOT_LOADED wins.
		Intent notLoaded = null;
		for( final Intent sent : shadowOf(app).getBroadcastIntents() ) {
			if( (MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(sent.getAction()) ) {
				notLoaded = sent;
			}
		}
		assertNotNull(notLoaded);
		// NOT_FOUND means no saved file existed. The shipped titles then fill the list and are
		// saved, which creates the file checked below.
		assertEquals("NOT_FOUND", notLoaded.getStringExtra("com.alvifen.baqara.PlaylistManager.extra.STATUS"));
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio227513_track_titles)), titles(screen));
		assertEquals(PlaylistStatus.SAVED, Audio227513_PlaylistManager.getStatus(screen));
		assertTrue(new File(app.getFilesDir(), "Audio227513_playlist.json").exists());

		assertEquals(View.VISIBLE, screen.findViewById(R.id.music_controls).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("Audio", screen.getTitle().toString());
		assertNotNull(((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getDrawable());
		assertNotNull(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable());
		assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void comingBackExpandsAfterExpandedAndReloadsAfterSaved() {
		final ActivityController<Audio227513> controller = Robolectric.buildActivity(Audio227513.class).setup();
		Host.serve();
		// Stopping after the save leaves the status at SAVED, which the restart below must answer
		// with LOAD.
		controller.pause().stop();
		Host.serve();
		assertEquals(PlaylistStatus.SAVED, Audio227513_PlaylistManager.getStatus(controller.get()));

		controller.restart();
		// getNextStartedService removes the intent, so the later check sees only the second
		// restart's request.
		assertEquals(MANAGER + "action.LOAD", shadowOf(app).getNextStartedService().getAction());
		Host.serve();
		controller.pause().stop();
		Host.serve();

		// Overwriting the stored status with EXPANDED makes the next restart send EXPAND. This
		// shows the choice is read from the stored status.
		app.getSharedPreferences("com.alvifen.baqara.Audio227513.PlaylistManager", 0).edit().putString("STATUS", "EXPANDED").commit();
		controller.restart();
		assertEquals(MANAGER + "action.EXPAND", shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void theListKeepsItsScrollPositionThroughPause() throws Exception {
		// Forty rows are enough for position 12 to sit at the top of the list, so the restore can
		// be seen.
		final AudioItem[] tracks = new AudioItem[40];
		for( int i = 0; i < tracks.length; i++ ) {
			tracks[i] = new AudioItem("t" + i + ".wav", "Track " + i, "", AudioItem.TrackType.FILE);
		}
		Host.savePlaylist(0, tracks);
		final ActivityController<Audio227513> controller = Robolectric.buildActivity(Audio227513.class).setup();
		Host.serve();
		assertEquals(40, titles(controller.get()).size());
		controller.get().layoutManager.scrollToPositionWithOffset(12, 0);
		Host.serve();
		// The activity is destroyed and the new one is built without saved state. The position
		// must therefore come back from storage that outlives the activity instance.
		controller.pause().stop().destroy();
		Host.serve();

		final Audio227513 again = Robolectric.buildActivity(Audio227513.class).setup().get();
		Host.serve();
		assertEquals(12, again.layoutManager.findFirstCompletelyVisibleItemPosition());
	}
}
