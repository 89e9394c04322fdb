/*
 * Runs as an AsyncTask that downloads a stream server's status page, parses it into ShoutcastInfo
 * in the background, and hands the result to the listener on the main thread.
 */
package com.alvifen.baqara;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a stream server's status page (/7.html on the stream's host and port) and hands what it
 * says to the listener; a page that cannot be had gives ShoutcastInfo.empty().
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {
	interface Listener {
		void onShoutcastInfoReady(ShoutcastInfo shoutCastInfo);
	}

	private final Listener listener;
	private ShoutcastInfo info = ShoutcastInfo.empty();

	ShoutcastInfoTask(final Listener listener) {
		// No tag listener: this task reports only through its own listener.
		super(null);
		this.listener = listener;
	}

	@Override
	void setSource(final android.media.MediaMetadataRetriever retriever, final String uri) {
	}

	@Override
	protected String[] doInBackground(final String... uris) {
		HttpURLConnection connection = null;
		try {
			final URL stream = new URL(uris[0]);
			// A port of -1, when the stream URL has none, makes the URL use the protocol's default
			// port.
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// Such servers answer browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			final ByteArrayOutputStream page = new ByteArrayOutputStream();
			try( InputStream in = connection.getInputStream() ) {
				final byte[] buffer = new byte[4096];
				// A cancelled task stops reading; AsyncTask then skips onPostExecute.
				for( int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					page.write(buffer, 0, n);
				}
			}
			info = ShoutcastInfo.parse(page.toString("UTF-8"));
		}
		catch( final IOException | RuntimeException e ) {
			e.printStackTrace();
		}
		finally {
			if( connection != null ) {
				connection.disconnect();
			}
		}
		// The result is unused; onPostExecute reads info instead.
		return null;
	}

	@Override
	protected void onPostExecute(final String[] unused) {
		listener.onShoutcastInfoReady(info);
	}
}
