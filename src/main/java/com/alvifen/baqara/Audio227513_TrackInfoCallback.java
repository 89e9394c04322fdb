/*
 * Bridges TrackInfoLoader results to Audio227513: a finished lookup opens the info dialog for the
 * item, and some raw responses are kept on the activity.
 */
package com.alvifen.baqara;

/**
 * Passes loaded track info to the dialog; keeps the HTML only for status -3 or -1.
 */
final class Audio227513_TrackInfoCallback implements TrackInfoLoader.Callback {
	final AudioItem item;
	final Audio227513 activity;

	Audio227513_TrackInfoCallback(final Audio227513 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override public void onTrackInfo(final ShoutcastInfo trackInfo) {
		activity.showTrackInfoDialog(item, trackInfo);
	}

	@Override public void onResponse(final String html, final int status) {
		switch( status ) {
			case -3:
			case -1: {
				activity.lastFetchedHtml = html;
				break;
			}
			// Every other status leaves lastFetchedHtml as it was.
			default: {}
		}
	}
}
