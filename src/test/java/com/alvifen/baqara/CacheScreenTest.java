/*
 * Opens the Audio227513 screen against a cache and player created by Host and a playlist saved
 * before the screen starts, and checks how its rows, context menu and lifecycle drive the cache.
 * The playlist has four rows: row 0 a downloadable file on the local server, row 1 a local name,
 * row 2 a stream on an unreachable port, and row 3 the slow file used for cancelling. Menu entries
 * are found as a long press would build them and chosen through the screen. Every intent that
 * results is served before the assertions run.
 */
package com.alvifen.baqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {
	private Application app;
	private AudioCacheService cache;
	private AudioService player;
	private HttpServer server;
	private String remote;
	private String slow;

	@Before
	public void setUp() throws Exception {
		app = Host.start();
		// Marks external storage as mounted before any service or screen reads its state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		cache = Host.service(AudioCacheService.class);
		player = Host.service(AudioService.class);
		server = AudioCacheTest.serve();
		remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
		slow = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
		// Saved with an age of 0, so the screen treats it as freshly written when it loads it.
		Host.savePlaylist(0, new AudioItem(remote, "Remote Song", "", AudioItem.TrackType.FILE),
				new AudioItem("noon.wav", "Noon", "", AudioItem.TrackType.FILE),
				new AudioItem("http://127.0.0.1:9/live", "Live", "", AudioItem.TrackType.STREAM),
				new AudioItem(slow, "Slow Song", "", AudioItem.TrackType.FILE));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void choose(final Audio227513 screen, final int row, final int entry) {
		// Also asserts that the screen reports the entry as handled; a missing entry fails inside
		// the call.
		assertTrue(screen.onContextItemSelected(Host.contextItem(screen, row, entry)));
		Host.serve();
	}

	private static boolean offered(final Audio227513 screen, final int row, final int entry) {
		return Host.contextItem(screen, row, entry) != null;
	}

	@Test
	public void theScreenBindsTheCacheSwitchesItToItsFileAndSyncsTheEntries() throws Exception {
		final AudioCacheMap stale = new AudioCacheMap();
		// An index entry that claims a downloaded file at a path that does not exist.
		stale.setPath(remote, new File(app.getFilesDir(), "gone.mp3").getPath());
		stale.setDownloaded(remote, true);
		// Written under the name the screen loads its cache index from, so opening the screen
		// picks it up.
		try( OutputStream out = app.openFileOutput("Audio227513_cache.dat", 0) ) {
			out.write(stale.toJson().toString().getBytes(StandardCharsets.UTF_8));
		}
		// A different index is loaded first, so the test can see the screen switch the service to
		// its own file.
		cache.loadCache("other.dat");
		Host.serve();
		assertEquals("other.dat", cache.loadedFileName);

		final ActivityController<Audio227513> controller = Host.open();
		assertEquals("Audio227513_cache.dat", cache.loadedFileName);
		// Switching away leaves other.dat written to disk, so the earlier index is not lost.
		assertTrue(new File(app.getFilesDir(), "other.dat").exists());
		assertTrue(cache.contains(remote));
		// The sync finds the stale entry's file missing and clears its downloaded flag; it can
		// finish after open returns, so it is polled.
		Host.await(() -> !cache.getItem(remote).downloaded);

		final int unbound = shadowOf(app).getUnboundServiceConnections().size();
		controller.pause().stop();
		// Stopping the screen unbinds two connections, the cache and the player, and removes its
		// DOWNLOADED receiver.
		assertEquals(unbound + 2, shadowOf(app).getUnboundServiceConnections().size());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.alvifen.baqara.AudioCache.broadcast.DOWNLOADED")).isEmpty());
	}

	@Test
	public void theSyncShowsThePlayingTracksEntryAsStreamingOrPaused() {
		final ActivityController<Audio227513> controller = Host.open();
		// Tapping row 0 plays the remote track, which is not downloaded and so streams.
		controller.get().recyclerView.getChildAt(0).performClick();
		Host.serve();
		assertTrue(player.isStreaming());
		// Cycling the screen through stop and restart runs the sync again, which copies the
		// player's state onto the playing track's entry.
		controller.pause().stop().restart().start().resume();
		Host.await(() -> cache.getStatus(remote) == CacheItem.Status.STREAMING);

		controller.get().findViewById(R.id.pause).performClick();
		Host.serve();
		controller.pause().stop().restart().start().resume();
		Host.await(() -> cache.getStatus(remote) == CacheItem.Status.PAUSED);
	}

	@Test
	public void theContextMenuOffersWhatEachRowAllowsAndDoesIt() {
		final Audio227513 screen = Host.open().get();
		// Row 0, an undownloaded file that is not playing, offers download, play and rewind but
		// none of the entries that need a running track or a finished download.
		assertTrue(offered(screen, 0, R.string.audio_context_menu_download_play));
		assertTrue(offered(screen, 0, R.string.audio_context_menu_download));
		assertTrue(offered(screen, 0, R.string.audio_context_menu_play));
		assertTrue(offered(screen, 0, R.string.audio_context_menu_rewind));
		assertFalse(offered(screen, 0, R.string.audio_context_menu_pause));
		assertFalse(offered(screen, 0, R.string.audio_context_menu_stop));
		assertFalse(offered(screen, 0, R.string.audio_context_menu_cancel_download));
		assertFalse(offered(screen, 0, R.string.audio_context_menu_delete_download));
		// The local row 1 offers no download, and the stream row 2 offers no download-and-play.
		assertFalse(offered(screen, 1, R.string.audio_context_menu_download));
		assertFalse(offered(screen, 2, R.string.audio_context_menu_download_play));

		choose(screen, 0, R.string.audio_context_menu_download);
		assertTrue(cache.getItem(remote).downloaded);
		// A plain download does not start playback.
		assertTrue(player.isStopped());
		assertTrue(offered(screen, 0, R.string.audio_context_menu_delete_download));

		choose(screen, 0, R.string.audio_context_menu_play);
		assertTrue(player.isPlaying());
		assertFalse("a downloaded track plays from its file", player.isStreaming());
		// A stored position and a second of play give rewind something to reset in both the cache
		// entry and the player.
		cache.setPosition(remote, 1500);
		Host.advance(1000);
		choose(screen, 0, R.string.audio_context_menu_rewind);
		assertEquals(0, cache.getItem(remote).position);
		assertTrue(player.getCurrentPosition() < 100);
		choose(screen, 0, R.string.audio_context_menu_pause);
		assertTrue(player.isPaused());
		choose(screen, 0, R.string.audio_context_menu_stop);
		assertTrue(player.isStopped());

		choose(screen, 0, R.string.audio_context_menu_delete_download);
		// Polled because the downloaded flag clears only once the deletion has finished.
		Host.await(() -> !cache.getItem(remote).downloaded);
		assertFalse(new File(cache.getPath(remote)).exists());

		// With the download gone, download-and-play fetches the file again and plays it from the
		// cache.
		choose(screen, 0, R.string.audio_context_menu_download_play);
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
		choose(screen, 0, R.string.audio_context_menu_stop);
		choose(screen, 0, R.string.audio_context_menu_download_play);
		assertTrue("already in the cache, it plays at once", player.isPlaying());

		assertTrue(cache.download(slow, false, false));
		// The downloader is started by hand so its background transfer runs while the test waits
		// for DOWNLOADING.
		Host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		Host.await(() -> cache.getStatus(slow) == CacheItem.Status.DOWNLOADING);
		// Row 3 is the slow track, so the cancel chosen from its menu reaches the running
		// download.
		choose(screen, 3, R.string.audio_context_menu_cancel_download);
		Host.await(() -> cache.getStatus(slow) == CacheItem.Status.CANCELLED);
	}

	@Test
	public void cacheBroadcastsRedrawTheRowsWhileTheScreenIsStarted() {
		final ActivityController<Audio227513> controller = Host.open();
		// A one-slot array lets the anonymous observer count redraws.
		final int[] redraws = {0};
		controller.get().recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				redraws[0]++;
			}
		});
		cache.setStatus(remote, CacheItem.Status.QUEUED);
		Host.serve();
		// One status change causes exactly one full adapter redraw.
		assertEquals(1, redraws[0]);
		assertNotNull(shadowOf(app).getReceiversForIntent(new Intent("com.alvifen.baqara.AudioCache.broadcast.STATUS_CHANGE")));

		controller.pause().stop();
		// Autoplay is asked for after the screen has stopped; the download still completes, but no
		// track becomes current.
		cache.download(remote, false, true);
		Host.serve();
		assertTrue(cache.getItem(remote).downloaded);
		assertNull(player.getCurrentItem());
	}
}
