/*
 * Checks the Track info dialog for an asset track, a track on the internet and a live stream,
 * along with its cancel path and its return after the screen is recreated. setUp starts a local
 * HTTP server on a free port that serves one status page, waiting pageDelayMillis first. Tags come
 * from ShadowMediaMetadataRetriever, keyed by uri or by a DataSource; fileOf makes asset
 * descriptors comparable by file path and offset. trackInfo selects the menu entry, checks a
 * ProgressDialog appears first, then waits until the info dialog replaces it.
 */
package com.alvifen.baqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Asset folder of the shipped playlist; tracks in it are named relative to it.
	 */
	private static final String FOLDER = "Audio227513/playlist_708805_270287_227513/";
	private HttpServer server;
	/**
	 * volatile because the test thread writes it and the server's handler thread reads it.
	 */
	private volatile long pageDelayMillis;

	@Before
	public void setUp() throws Exception {
		Host.start();
		// Port 0 lets the system pick a free port, which base() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The stream items use base() + "/live", yet only this path is served, so the page the app
		// reads here is the one it derives from the stream's address.
		server.createContext("/7.html", exchange -> {
			try {
				Thread.sleep(pageDelayMillis);
			}
			catch( final InterruptedException e ) {
				// Restores the interrupt flag that catching InterruptedException cleared.
				Thread.currentThread().interrupt();
			}
			// From the asserts in aLiveStreamShowsTheServersStatusPage: 12 shows as listeners, 30
			// as peak, 100 as maximum, 8 as unique and 128 as bitrate. The song "Song A, Part 2"
			// keeps its own comma, so everything after the sixth comma is one field.
			final byte[] page = "<html><body>12,1,30,100,8,128,Song A, Part 2</body></html>".getBytes(StandardCharsets.UTF_8);
			// The length header is the UTF-8 byte count, matching what is written below.
			exchange.sendResponseHeaders(200, page.length);
			try( OutputStream out = exchange.getResponseBody() ) {
				out.write(page);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Names an open file by its path, which the process's descriptor table gives. */
	private static String fileOf(final FileDescriptor fd, final long offset) {
		try {
			// Reads FileDescriptor's private int field by reflection, then resolves it through
			// /proc/self/fd. This works only where that directory exists, and any failure fails
			// the test as an AssertionError.
			final Field number = FileDescriptor.class.getDeclaredField("fd");
			number.setAccessible(true);
			final String path = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))).toString();
			// Two assets packed in one file share a path but differ by offset, so the key
			// "path@offset" tells them apart.
			return path + "@" + offset;
		}
		catch( final Exception e ) {
			throw new AssertionError(e);
		}
	}

	private static String text(final Dialog dialog, final int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static int shown(final Dialog dialog, final int row) {
		return dialog.findViewById(row).getVisibility();
	}

	/** Opens Track info on a row and waits for the info dialog. */
	private static Dialog trackInfo(final Audio227513 screen, final int row) {
		screen.onContextItemSelected(Host.contextItem(screen, row, R.string.audio_context_menu_track_info));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// showingTrackInfo alone is not enough; the progress dialog must also be replaced before
		// the info dialog is returned.
		Host.await(() -> screen.showingTrackInfo && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void anAssetTracksTagsShowWithEmptyRowsHiddenAndTheOwnTitleAsFallback() throws Exception {
		final Audio227513 screen = Host.open().get();
		// With this transform, a DataSource is keyed by file and offset rather than by descriptor
		// number. A descriptor the app opens for the same asset therefore matches the tags added
		// below.
		DataSource.setFileDescriptorTransform(TrackInfoTest::fileOf);
		final AssetFileDescriptor noon = screen.getAssets().openFd(FOLDER + "noon.wav");
		final DataSource noonSource = DataSource.toDataSource(noon.getFileDescriptor(), noon.getStartOffset(), noon.getLength());
		ShadowMediaMetadataRetriever.addMetadata(noonSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Noon Tag");
		ShadowMediaMetadataRetriever.addMetadata(noonSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
		ShadowMediaMetadataRetriever.addMetadata(noonSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		final Dialog dialog = trackInfo(screen, 1);
		assertEquals("Noon Tag", text(dialog, R.id.title_text));
		assertEquals("The Bells", text(dialog, R.id.artist_text));
		assertEquals("2024", text(dialog, R.id.year_text));
		// Artist has a tag, so its heading shows. Album has none, so its heading, line and text
		// are gone; the stream status text is gone for a file track.
		assertEquals(View.VISIBLE, shown(dialog, R.id.artist_heading));
		assertEquals(View.GONE, shown(dialog, R.id.album_heading));
		assertEquals(View.GONE, shown(dialog, R.id.album_line));
		assertEquals(View.GONE, shown(dialog, R.id.album_text));
		assertEquals(View.GONE, shown(dialog, R.id.shoutcast_text));
		// The description comes from the playlist entry, not from the tags.
		assertEquals("A short steady tone.", text(dialog, R.id.description_text));

		// Robolectric prepares a managed dialog only when it first creates it, so a fresh screen shows the next one.
		assertEquals("Evening Tone", text(trackInfo(Host.open().get(), 2), R.id.title_text));
	}

	@Test
	public void aTrackOnTheInternetIsReadFromItsUri() throws Exception {
		final String uri = base() + "/tagged.mp3";
		Host.savePlaylist(0, new AudioItem(uri, "Remote", "From afar", AudioItem.TrackType.FILE));
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Tag");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Away");
		final Dialog dialog = trackInfo(Host.open().get(), 0);
		assertEquals("Remote Tag", text(dialog, R.id.title_text));
		assertEquals("Far Away", text(dialog, R.id.album_text));
		// With no artist tag, the artist row is hidden.
		assertEquals(View.GONE, shown(dialog, R.id.artist_text));
	}

	@Test
	public void aLiveStreamShowsTheServersStatusPage() throws Exception {
		Host.savePlaylist(0, new AudioItem(base() + "/live", "Live Radio", "", AudioItem.TrackType.STREAM));
		final Dialog dialog = trackInfo(Host.open().get(), 0);
		final String nl = System.getProperty("line.separator");
		// The title is the item's title, a blank line, then the song named on the status page.
		assertEquals("Live Radio" + nl + nl + "Song A, Part 2", text(dialog, R.id.title_text));
		assertEquals("Online" + nl + "Listeners: 12 (8 unique)" + nl + "Peak listeners: 30" + nl + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps",
				text(dialog, R.id.shoutcast_text));
		// An empty description hides its heading as well.
		assertEquals(View.GONE, shown(dialog, R.id.description_heading));
	}

	@Test
	public void cancellingTheProgressDialogStopsTheTask() throws Exception {
		// The 600 ms delay keeps the task waiting while the progress dialog is cancelled. The 1000
		// ms sleep below lets the page arrive anyway, so a task that was still running would have
		// shown a new dialog.
		pageDelayMillis = 600;
		Host.savePlaylist(0, new AudioItem(base() + "/live", "Live Radio", "", AudioItem.TrackType.STREAM));
		final Audio227513 screen = Host.open().get();
		screen.onContextItemSelected(Host.contextItem(screen, 0, R.string.audio_context_menu_track_info));
		final Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		Host.serve();
		Thread.sleep(1000);
		Host.serve();
		assertFalse(screen.showingTrackInfo);
		// No dialog appeared after the progress dialog, and that dialog is closed.
		assertEquals(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
	}

	@Test
	public void turningTheScreenBringsTheDialogBackAsItWas() throws Exception {
		final StringBuilder description = new StringBuilder();
		// Eighty lines make the text taller than the scroll view, so a scroll of 120 is possible.
		for( int i = 0; i < 80; i++ ) {
			description.append("Line ").append(i).append('\n');
		}
		Host.savePlaylist(0, new AudioItem("noon.wav", "Noon", description.toString(), AudioItem.TrackType.FILE));
		final ActivityController<Audio227513> controller = Host.open();
		final Dialog dialog = trackInfo(controller.get(), 0);
		final ScrollView scroll = dialog.findViewById(R.id.scrollview);
		scroll.scrollTo(0, 120);
		assertEquals(120, scroll.getScrollY());

		controller.recreate();
		// The system brings back the managed dialogs that were open; Robolectric keeps its own list
		// of them and restores none, so the host does that part here.
		assertTrue(controller.get().showingTrackInfo);
		// The screen keeps showingTrackInfo through recreation; the new dialog must rebuild the
		// title, the full description and the 120 scroll from the state that was kept.
		controller.get().showDialog(Audio227513.DIALOG_TRACK_INFO);
		Host.serve();
		final Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again != dialog && again.isShowing());
		assertEquals("Noon", text(again, R.id.title_text));
		assertEquals(description.toString(), text(again, R.id.description_text));
		assertEquals(120, ((ScrollView) again.findViewById(R.id.scrollview)).getScrollY());
	}
}
