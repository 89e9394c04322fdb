package com.alvifen.baqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	private Application app;
	private Audio227513 screen;
	private AudioService service;

	@Before
	public void setUp() {
		app = Host.start();
		screen = Host.open().get();
		service = Host.service(AudioService.class);
	}

	private void tap(final int id) {
		screen.findViewById(id).performClick();
		Host.serve();
	}

	private Menu optionsMenu() {
		final Menu menu = shadowOf(screen).getOptionsMenu();
		assertNotNull(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private int iconOf(final int id) {
		return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String sharedText() {
		final Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void theShuffleAndRepeatIndicatorsSetTheModeEverywhereAndItIsKept() {
		final ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
		final ColorFilter off = shuffle.getColorFilter();
		tap(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, ((TrackListAdapter) screen.recyclerView.getAdapter()).playlist.shuffleMode);
		assertNotEquals(off, shuffle.getColorFilter());
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());

		tap(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
		tap(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(R.id.indicator_repeat));
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());

		screen = Host.open().get();
		assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, ((TrackListAdapter) screen.recyclerView.getAdapter()).playlist.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, ((TrackListAdapter) screen.recyclerView.getAdapter()).playlist.shuffleMode);
	}

	@Test
	public void theOptionsSubmenusSetTheModes() {
		final Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
		screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
		screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void shareSendsTheNowPlayingOrListeningToTextAndATracksOwnText() {
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		assertEquals("Listening to Audio", sharedText());

		screen.recyclerView.getChildAt(1).performClick();
		Host.serve();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Noon Tone", sharedText());

		assertTrue(screen.onContextItemSelected(Host.contextItem(screen, 2, R.string.audio_context_menu_share)));
		assertEquals("Listening to Evening Tone", sharedText());

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshShowsProgressUntilTheExpandedPlaylistOrAnErrorArrives() {
		final MenuItem refresh = optionsMenu().findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		assertNotNull(refresh.getActionView());
		assertEquals("com.alvifen.baqara.Audio227513.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
		Host.serve();
		assertNull(refresh.getActionView());
		assertEquals(3, screen.recyclerView.getAdapter().getItemCount());

		screen.onOptionsItemSelected(refresh);
		assertNotNull(refresh.getActionView());
		Audio227513_PlaylistManager.setCurrentPlaylist(null);
		Host.serve();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio227513_PlaylistManager.getStatus(app));
		assertNull(refresh.getActionView());
	}
}
