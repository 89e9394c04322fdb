/*
 * Drives the audio cache service with intents against a local HTTP server and checks the status
 * broadcasts, index entries and files that result. Each test starts a fresh host, gets the service
 * through it, and starts a server on a free loopback port that serves one fixed 64 KiB payload
 * under every path. Only the path's prefix changes the content type and the pacing. Requests go in
 * as started-service intents whose action and extra names are built from the CACHE and EXTRA
 * prefixes, and Host.serve delivers them until none remain. Results are read back from the
 * application's recorded broadcasts and the service's getters.
 */
package com.alvifen.baqara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix for every action and broadcast name the cache uses; "action." or "broadcast." plus a
	 * name is appended to it.
	 */
	private static final String CACHE = "com.alvifen.baqara.AudioCache.";
	/**
	 * Prefix for the extra keys read and written here: FROM_URI, AUTOPLAY, STATUS, TO_PATH and
	 * FILENAME.
	 */
	private static final String EXTRA = "com.alvifen.baqara.extra.";
	/**
	 * The payload served for every path; it is package-private so other tests can compare
	 * downloaded bytes against it.
	 */
	static final byte[] SONG = new byte[64 * 1024];
	private Application app;
	private AudioCacheService cache;
	private HttpServer server;

	static {
		for( int i = 0; i < SONG.length; i++ ) {
			// The cast keeps only the low eight bits, so the values wrap around instead of
			// overflowing a byte.
			SONG[i] = (byte) (i * 31);
		}
	}

	/** Serves /song.mp3 as audio, /slow.mp3 a little at a time, /page.mp3 as a web page. */
	static HttpServer serve() throws Exception {
		// Port 0 lets the system pick a free port, which uri() reads back from the server address.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			// Only paths starting with "/page" are labelled HTML; every other name, known or not,
			// is served as audio/mpeg.
			exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The full length is declared before the body, so the client knows the size in
			// advance.
			exchange.sendResponseHeaders(200, SONG.length);
			try( OutputStream out = exchange.getResponseBody() ) {
				// Writes in 1024-byte chunks; 64 * 1024 divides evenly, so the last write never
				// runs past the array.
				for( int i = 0; i < SONG.length; i += 1024 ) {
					out.write(SONG, i, 1024);
					out.flush();
					if( path.startsWith("/slow") ) {
						// 64 chunks with a 15 ms pause each stretch a "/slow" transfer to about a
						// second, long enough for a test to cancel it mid-download.
						Thread.sleep(15);
					}
				}
			}
			catch( final InterruptedException e ) {
				// Restores the interrupt flag that sleep cleared, so the server thread can still
				// see it.
				Thread.currentThread().interrupt();
			}
			catch( final java.io.IOException e ) {
				// the client went away
			}
		});
		server.start();
		return server;
	}

	@Before
	public void setUp() throws Exception {
		app = Host.start();
		cache = Host.service(AudioCacheService.class);
		server = serve();
	}

	@After
	public void tearDown() {
		// Stops without waiting for exchanges in progress, so a slow response still running does
		// not delay the next test.
		server.stop(0);
	}

	private String uri(final String name) {
		// Built from the port the server actually bound, since it changes on every run.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private void send(final String action, final String uri, final boolean autoplay) {
		// An explicit intent for the cache service; AUTOPLAY is always put, so passing false still
		// sends the extra.
		app.startService(new Intent(CACHE + "action." + action, null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", autoplay));
		// Delivers this intent and every intent it starts before returning, so the assertions see
		// the finished state.
		Host.serve();
	}

	private List<String> broadcasts(final String what) {
		final List<String> seen = new ArrayList<>();
		for( final Intent sent : shadowOf(app).getBroadcastIntents() ) {
			if( (CACHE + "broadcast." + what).equals(sent.getAction()) ) {
				// STATUS_CHANGE broadcasts are collected by their new status, every other kind by
				// its FROM_URI.
				seen.add(what.equals("STATUS_CHANGE") ? sent.getStringExtra(EXTRA + "STATUS") : sent.getStringExtra(EXTRA + "FROM_URI"));
			}
		}
		return seen;
	}

	private Intent last(final String what) {
		// Overwritten on each match, so the latest matching broadcast wins; the result is null
		// when none was sent.
		Intent found = null;
		for( final Intent sent : shadowOf(app).getBroadcastIntents() ) {
			if( (CACHE + "broadcast." + what).equals(sent.getAction()) ) {
				found = sent;
			}
		}
		return found;
	}

	@Test
	public void aDownloadGoesQueuedDownloadingDownloadedIntoTheCacheFolder() throws Exception {
		final String song = uri("song.mp3");
		send("DOWNLOAD", song, true);

		// One download emits exactly these three status changes, in this order.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), broadcasts("STATUS_CHANGE"));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(song));
		assertTrue(cache.getItem(song).downloaded);
		final File file = new File(cache.getPath(song));
		assertEquals(new File(cache.getCacheFolder()), file.getParentFile());
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertTrue(last("DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));

		// A second request for a cached uri answers ALREADY_IN_CACHE with the existing path
		// instead of downloading again.
		send("DOWNLOAD", song, false);
		assertEquals(song, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void aWebPageIsRefusedAndWithoutAConnectionNothingStarts() {
		final String page = uri("page.mp3");
		send("DOWNLOAD", page, false);
		// A response served as a web page ends in ERROR and leaves no file at the entry's path.
		assertEquals(CacheItem.Status.ERROR, cache.getStatus(page));
		assertNotNull(last("ERROR"));
		assertFalse(new File(cache.getPath(page)).exists());

		// Clearing the active network makes the device appear offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final String song = uri("song.mp3");
		app.startService(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", song));
		// Only this one intent is delivered; the peek then shows the service started nothing
		// further, and the uri stays NONE.
		Host.deliver(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).peekNextStartedService());
		assertEquals(CacheItem.Status.NONE, cache.getStatus(song));
	}

	@Test
	public void cancellingARunningDownloadEndsCancelled() {
		final String slow = uri("slow.mp3");
		// The download is only queued here; the downloader is started by hand below so its
		// transfer runs in the background while the test polls.
		assertTrue(cache.download(slow, false, false));
		Host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		// Waits until the transfer is under way, so the cancel hits a running download rather than
		// a queued one.
		Host.await(() -> cache.getStatus(slow) == CacheItem.Status.DOWNLOADING);

		// The cancel is addressed to the downloader, not the cache, and sent through the cache
		// service's context.
		cache.startService(new Intent("com.alvifen.baqara.FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", slow));
		Host.await(() -> cache.getStatus(slow) == CacheItem.Status.CANCELLED);
		assertFalse(cache.getItem(slow).downloaded);
		assertFalse(new File(cache.getPath(slow)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndLeavesTheEntryReady() {
		final String song = uri("song.mp3");
		send("DOWNLOAD", song, false);
		final File file = new File(cache.getPath(song));
		assertTrue(file.exists());

		send("DELETE", song, false);
		// Waits for the DELETED broadcast instead of assuming the deletion finished within one
		// serve.
		Host.await(() -> last("DELETED") != null);
		assertFalse(file.exists());
		// A deleted entry stays in the index as READY, with its downloaded flag cleared.
		assertEquals(CacheItem.Status.READY, cache.getStatus(song));
		assertFalse(cache.getItem(song).downloaded);
		assertEquals(song, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void theIndexIsSavedAndLoadedByNameAndALoadWaitsForARunningSave() {
		final String song = uri("song.mp3");
		send("DOWNLOAD", song, false);
		app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "one.dat"));
		Host.serve();
		assertNotNull(last("SAVED"));

		// Loading a file that was never written leaves the service named after that file and
		// without the earlier entry.
		app.startService(new Intent(CACHE + "action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "unwritten.dat"));
		Host.serve();
		assertEquals("unwritten.dat", cache.loadedFileName);
		assertFalse(cache.contains(song));

		// Starts a save to two.dat without delivering it, so the following load is started while a
		// save is still pending.
		cache.saveCache("two.dat");
		final Intent save = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		app.startService(new Intent(CACHE + "action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "one.dat"));
		// Delivering the load starts nothing more, as the peek below shows; only after the pending
		// save is delivered does serve finish loading one.dat.
		Host.deliver(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).peekNextStartedService());
		Host.deliver(save);
		Host.serve();
		assertEquals("one.dat", cache.loadedFileName);
		assertTrue(cache.getItem(song).downloaded);

		cache.setDownloaded(song, false);
		// Destroying the service starts one last save to the file it has loaded, which records the
		// cleared downloaded flag.
		cache.onDestroy();
		final Intent last = shadowOf(app).getNextStartedService();
		assertEquals("one.dat", last.getStringExtra(EXTRA + "FILENAME"));
		Host.deliver(last);
		// A fresh instance built outside Host shares no state with the first, so it can only know
		// the entry from the saved file.
		final AudioCacheService again = org.robolectric.Robolectric.buildService(AudioCacheService.class).create().get();
		again.loadCache("one.dat");
		Host.deliver(shadowOf(app).getNextStartedService());
		Host.serve();
		assertTrue(again.contains(song));
		assertFalse(again.getItem(song).downloaded);
	}
}
