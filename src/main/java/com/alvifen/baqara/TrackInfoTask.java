/*
 * Each run makes its own MediaMetadataRetriever, lets the subclass set its source, reads title,
 * artist, album and year, and releases it; the four tags go to the listener on the main thread in
 * that order.
 */
package com.alvifen.baqara;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's tags off the main thread and hands them to the listener; a cancelled task hands
 * on nothing. Subclasses point the retriever at their kind of source.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, String[]> {
	interface Listener {
		void onTrackInfoReady(String title, String artist, String album, String year);
	}

	private final Listener listener;

	TrackInfoTask(final Listener listener) {
		this.listener = listener;
	}

	/** Points the retriever at the source. */
	abstract void setSource(MediaMetadataRetriever retriever, Params source) throws Exception;

	@Override
	protected String[] doInBackground(final Params... sources) {
		// Tags not read, after a failure, stay empty strings, never null.
		final String[] tags = {"", "", "", ""};
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first source is used.
			setSource(retriever, sources[0]);
			final int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
					MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
			for( int i = 0; i < keys.length; i++ ) {
				final String value = retriever.extractMetadata(keys[i]);
				tags[i] = value != null ? value : "";
			}
		}
		catch( final Exception e ) {
			e.printStackTrace();
		}
		finally {
			try {
				// Released in finally so the retriever's resources are freed even when reading
				// fails.
				retriever.release();
			}
			catch( final Exception e ) {
				e.printStackTrace();
			}
		}
		return tags;
	}

	@Override
	protected void onPostExecute(final String[] tags) {
		// A null listener, as ShoutcastInfoTask passes, gets nothing.
		if( listener != null ) {
			listener.onTrackInfoReady(tags[0], tags[1], tags[2], tags[3]);
		}
	}
}
