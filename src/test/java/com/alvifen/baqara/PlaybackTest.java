/*
 * Plays the screen's default playlist through the audio service and checks the controls, list
 * highlighting, repeat and shuffle modes, menus and refresh. Host reports every media source as
 * 3000 ms long, so advancing the clock by 3100 ms finishes exactly one track. The tests rely on
 * the playlist the screen loads: three tones titled Morning, Noon and Evening in rows 0 to 2.
 * Clicks go through views or the shadowed activity, and every intent they start is served before
 * the assertions read service state, view texts and toasts.
 */
package com.alvifen.baqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private Application app;
	private Audio227513 screen;
	private AudioService service;

	@Before
	public void setUp() {
		app = Host.start();
		// The screen is opened once here; tests that need another playlist save it and reopen.
		screen = Host.open().get();
		service = Host.service(AudioService.class);
	}

	private String text(final int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void tapRow(final int row) {
		screen.recyclerView.getChildAt(row).performClick();
		Host.serve();
	}

	private void tap(final int id) {
		screen.findViewById(id).performClick();
		Host.serve();
	}

	@Test
	public void tappingARowPlaysThatTrackFromThePlaylistsAssets() {
		final List<String> states = new ArrayList<>();
		app.registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(final android.content.Context context, final android.content.Intent intent) {
				// Collects each state the service broadcasts, in order.
				states.add(intent.getStringExtra("com.alvifen.baqara.extra.STATE"));
			}
		}, new android.content.IntentFilter("com.alvifen.baqara.broadcast.STATE_CHANGED"));

		tapRow(1);

		// The title is the failure message, so a player error that took its place shows up in the
		// report.
		assertEquals(text(R.id.track_title), List.of("Preparing", "Playing"), states);
		assertEquals(AudioService.State.Playing, service.getState());
		assertFalse(service.isStreaming());
		assertEquals("Noon Tone", text(R.id.track_title));
		// 3000 ms shows as "0:03" and is also the seek bar's maximum.
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// Only the playing row is activated.
		assertTrue(screen.recyclerView.getChildAt(1).isActivated());
		assertFalse(screen.recyclerView.getChildAt(0).isActivated());
	}

	@Test
	public void aTrackOnTheInternetStreamsFromItsUri() throws Exception {
		Host.savePlaylist(0, new AudioItem("http://127.0.0.1:9/song.mp3", "Remote", "", AudioItem.TrackType.FILE));
		screen = Host.open().get();
		final List<DataSource> sources = new ArrayList<>();
		// The provider is replaced after the screen opens, so only sources the player is asked to
		// open are recorded.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			sources.add(ds);
			return new ShadowMediaPlayer.MediaInfo(3000, 0);
		});
		tapRow(0);
		assertEquals(AudioService.State.Playing, service.getState());
		assertTrue(service.isStreaming());
		// The player gets the uri itself rather than a cached path, and only once.
		assertEquals(List.of(DataSource.toDataSource("http://127.0.0.1:9/song.mp3")), sources);
	}

	@Test
	public void playPauseAndStopDriveTheServiceAndAPausedTrackBlinks() {
		tapRow(0);
		tap(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		final View time = screen.findViewById(R.id.time_current);
		// A paused track's time blinks, so two half-second steps must leave it with a different
		// visibility.
		Host.advance(500);
		final int first = time.getVisibility();
		Host.advance(500);
		assertNotEquals(first, time.getVisibility());

		tap(R.id.play);
		assertEquals(AudioService.State.Playing, service.getState());
		// Resuming shows the time again, and it stays visible after another half second.
		assertEquals(View.VISIBLE, time.getVisibility());
		Host.advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());

		tap(R.id.stop);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		tapRow(2);
		assertEquals(AudioService.State.Playing, service.getState());
		// The stop entry in the options menu stops the service as the button does.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		Host.serve();
		assertEquals(AudioService.State.Stopped, service.getState());
	}

	@Test
	public void previousAndNextMoveTheServiceOrOnlyTheList() {
		tapRow(1);
		// While the playlist plays, next and previous move the service itself; two previous steps
		// from Evening reach Morning.
		tap(R.id.next);
		assertEquals("Evening Tone", service.getNowPlayingText());
		tap(R.id.prev);
		tap(R.id.prev);
		assertEquals("Morning Tone", service.getNowPlayingText());
		assertTrue(screen.recyclerView.getChildAt(0).isActivated());
	}

	@Test
	public void withoutThePlaylistPlayingOnlyTheListMovesAndWithoutAPlaylistAToastSaysSo() {
		// With no playlist in the service, the buttons only move the list's highlight and the
		// service stays stopped.
		service.setPlaylist(null);
		tap(R.id.next);
		tap(R.id.next);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertTrue(screen.recyclerView.getChildAt(1).isActivated());
		tap(R.id.prev);
		assertTrue(screen.recyclerView.getChildAt(0).isActivated());

		// Built without Host's serving, this screen has no playlist loaded, so next shows the
		// no-playlist toast.
		final Audio227513 empty = org.robolectric.Robolectric.buildActivity(Audio227513.class).setup().get();
		empty.findViewById(R.id.next).performClick();
		assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFinishedTrackMovesOnByTheRepeatMode() {
		tapRow(2);
		// 3100 ms runs past the 3000 ms length; with repeat off, finishing the last row stops
		// playback.
		Host.advance(3100);
		assertEquals("after the last, off stops", AudioService.State.Stopped, service.getState());

		// Each tap moves the repeat mode on, from off to one track and then to all tracks.
		tap(R.id.indicator_repeat);
		tapRow(1);
		Host.advance(3100);
		assertEquals("repeat one plays it again", "Noon Tone", service.getNowPlayingText());
		assertEquals(AudioService.State.Playing, service.getState());

		tap(R.id.indicator_repeat);
		tapRow(2);
		Host.advance(3100);
		assertEquals("repeat all wraps", "Morning Tone", service.getNowPlayingText());
		assertEquals(AudioService.State.Playing, service.getState());
	}

	@Test
	public void shufflePlaysEveryTrackOnceInItsOrder() {
		// With shuffle on, play starts from the shuffled order rather than a chosen row.
		tap(R.id.indicator_shuffle);
		tap(R.id.play);
		final List<String> played = new ArrayList<>();
		for( int i = 0; i < 3; i++ ) {
			played.add(service.getNowPlayingText());
			// Each 3100 ms step ends one track; after three, the run has stopped, having played
			// each title once.
			Host.advance(3100);
		}
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(3, new java.util.HashSet<>(played).size());
		final Playlist playlist = service.getPlaylist();
		for( int i = 0; i < 3; i++ ) {
			// The titles must follow shuffleOrder, which maps each play position to a track index.
			assertEquals(playlist.getItem(playlist.shuffleOrder.get(i)).title, played.get(i));
		}
	}

	@Test
	public void draggingTheSeekBarSeeksAndTheBarMovesWhilePlaying() {
		tapRow(0);
		final SeekBar bar = screen.findViewById(R.id.seekbar);
		// Calls the listener as a drag would, with fromUser true, to seek to 2000 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		Host.serve();
		assertEquals(2000, service.getCurrentPosition());
		assertEquals("0:02", text(R.id.time_current));

		tapRow(1);
		Host.advance(1000);
		// The bar updates on its own schedule, so after 1000 ms of play its progress is checked
		// within a window of 1000 to 1099.
		assertTrue(bar.getProgress() >= 1000 && bar.getProgress() < 1100);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void aPlayerErrorShowsInPlaceOfTheTitle() throws Exception {
		Host.savePlaylist(0, new AudioItem("http://127.0.0.1:9/bad.mp3", "Bad", "", AudioItem.TrackType.FILE));
		screen = Host.open().get();
		// Robolectric's player throws this IOException when asked to open the uri, and its message
		// replaces the title.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/bad.mp3"), new IOException("cannot open bad.mp3"));
		tapRow(0);
		assertEquals("cannot open bad.mp3", text(R.id.track_title));
		assertEquals(AudioService.State.Stopped, service.getState());
	}

	private Menu optionsMenu() {
		final Menu menu = shadowOf(screen).getOptionsMenu();
		assertNotNull(menu);
		// onPrepareOptionsMenu runs on every fetch, so checked states reflect the current modes.
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private int iconOf(final int id) {
		// Reads which drawable resource the button's image was created from.
		return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String sharedText() {
		// Each call consumes the next started activity, so shares must be read in the order they
		// were sent.
		final Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void theShuffleAndRepeatIndicatorsSetTheModeEverywhereAndItIsKept() {
		final ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
		// The filter in the off state, compared after the tap to show the indicator changed.
		final ColorFilter off = shuffle.getColorFilter();
		tap(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// A mode set through the indicator reaches both the service and the adapter's playlist.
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

		// Opening the screen again keeps both modes, so they persist across screens.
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
		// Modes chosen from the submenus reach the service and the indicator icon just as the taps
		// do.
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
		// With nothing playing, share sends the generic text.
		assertEquals("Listening to Audio", sharedText());

		screen.recyclerView.getChildAt(1).performClick();
		Host.serve();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Noon Tone", sharedText());

		// A row's context share uses that row's title, whichever track is playing.
		assertTrue(screen.onContextItemSelected(Host.contextItem(screen, 2, R.string.audio_context_menu_share)));
		assertEquals("Listening to Evening Tone", sharedText());

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshShowsProgressUntilTheExpandedPlaylistOrAnErrorArrives() {
		final MenuItem refresh = optionsMenu().findItem(R.id.refresh);
		// Selecting refresh puts a progress view in the item and starts an expand intent, which
		// serve then delivers.
		screen.onOptionsItemSelected(refresh);
		assertNotNull(refresh.getActionView());
		assertEquals("com.alvifen.baqara.Audio227513.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
		Host.serve();
		assertNull(refresh.getActionView());
		// The expanded playlist still has three rows.
		assertEquals(3, screen.recyclerView.getAdapter().getItemCount());

		screen.onOptionsItemSelected(refresh);
		assertNotNull(refresh.getActionView());
		// Clearing the manager's current playlist makes the next expansion fail, and the progress
		// view is removed on failure as well.
		Audio227513_PlaylistManager.setCurrentPlaylist(null);
		Host.serve();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio227513_PlaylistManager.getStatus(app));
		assertNull(refresh.getActionView());
	}
}
