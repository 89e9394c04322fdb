/*
 * Points a MediaMetadataRetriever at an asset track, so the TrackInfoTask base can read its tags.
 */
package com.alvifen.baqara;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track in the app's assets.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	AssetTrackInfoTask(final Listener listener) {
		super(listener);
	}

	@Override
	void setSource(final MediaMetadataRetriever retriever, final AssetFileDescriptor fd) throws Exception {
		try {
			// The descriptor may cover only part of a larger file, so the offset and length bound
			// what is read.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
		finally {
			// The descriptor is closed whether or not setDataSource throws, so the caller never
			// closes it.
			fd.close();
		}
	}
}
