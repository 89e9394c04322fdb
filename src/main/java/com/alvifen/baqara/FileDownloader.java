/*
 * Download requests carry no action and run one at a time on the IntentService worker thread.
 * CANCEL requests are recorded in onStartCommand, then queued like any other intent and dropped by
 * onHandleIntent. The cancelled set is synchronized because both the main thread and the worker
 * touch it. Each download streams into a .part file beside the target and renames it after the
 * last byte.
 */
package com.alvifen.baqara;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, reporting DOWNLOADING, DOWNLOADED,
 * CANCELLED or ERROR. The file appears at TO_PATH only once it is whole. CANCEL with the same
 * FROM_URI stops that download; it is taken on the main thread so a running download sees it.
 */
public class FileDownloader extends IntentService {
	private static final String BROADCAST = "com.alvifen.baqara.FileDownloader.broadcast.";
	private static final String EXTRA = "com.alvifen.baqara.extra.";

	/**
	 * Holds the uris whose running download should stop; an entry is removed once the download
	 * loop sees it.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if( intent != null && "com.alvifen.baqara.FileDownloader.action.CANCEL".equals(intent.getAction()) ) {
			// Recorded here, before the intent waits in the queue behind the running download, so
			// the copy loop can see it mid-transfer.
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// CANCEL and any other intent with an action stop here; only intents without an action are
		// downloads.
		if( intent == null || intent.getAction() != null ) {
			return;
		}
		final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		final boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
		final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
		// Clears a cancel left over from earlier, so it cannot stop this new download.
		cancelled.remove(fromUri);
		final File target = new File(toPath);
		final File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if( accept != null ) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			// Integer division groups codes by class: 200 and 206 pass, while 301 and 404 fail.
			if( code / 100 != 2 ) {
				throw new IOException(getString(R.string.download_failed, fromUri, "HTTP " + code));
			}
			final String type = connection.getContentType();
			// Parameters are dropped and the type is lower-cased: "Audio/MPEG; charset=x" becomes
			// "audio/mpeg" before the refusal check.
			final String mime = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			if( refused != null && refused.contains(mime) ) {
				throw new IOException(getString(R.string.download_failed, fromUri, mime));
			}
			// DOWNLOADING is sent only after the status and type checks pass.
			sendBroadcast(broadcast("DOWNLOADING", fromUri).putExtra(EXTRA + "TO_PATH", toPath));
			target.getParentFile().mkdirs();
			try( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part) ) {
				final byte[] buffer = new byte[8192];
				for( int n; (n = in.read(buffer)) > 0; ) {
					// Checked once per buffer of up to 8192 bytes, so a cancel takes effect at the
					// next read.
					if( cancelled.remove(fromUri) ) {
						// The stream is closed before the delete, so the .part file is no longer
						// held open; the try block closes it again, which does nothing.
						out.close();
						part.delete();
						sendBroadcast(broadcast("CANCELLED", fromUri));
						return;
					}
					out.write(buffer, 0, n);
				}
			}
			// If the rename fails, the catch below deletes the .part file and ERROR is sent.
			if( !part.renameTo(target) ) {
				throw new IOException(getString(R.string.download_failed, fromUri, toPath));
			}
			sendBroadcast(broadcast("DOWNLOADED", fromUri).putExtra(EXTRA + "TO_PATH", toPath).putExtra(EXTRA + "AUTOPLAY", autoplay));
		}
		catch( final IOException | RuntimeException e ) {
			// Any partial file is removed; the error message may be null for exceptions that carry
			// none.
			part.delete();
			sendBroadcast(broadcast("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		}
		finally {
			if( connection != null ) {
				// The connection is closed however the download ended, including after a cancel.
				connection.disconnect();
			}
		}
	}

	private static Intent broadcast(final String what, final String fromUri) {
		return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", fromUri);
	}
}
