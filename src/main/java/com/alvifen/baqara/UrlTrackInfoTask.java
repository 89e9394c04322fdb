/*
 * Tag reader for remote tracks.
 */
package com.alvifen.baqara;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track on the internet, from its uri.
 */
final class UrlTrackInfoTask extends TrackInfoTask<String> {
	UrlTrackInfoTask(final Listener listener) {
		super(listener);
	}

	@Override
	void setSource(final MediaMetadataRetriever retriever, final String uri) {
		// An empty header map sends the request with no extra headers.
		retriever.setDataSource(uri, new HashMap<String, String>());
	}
}
