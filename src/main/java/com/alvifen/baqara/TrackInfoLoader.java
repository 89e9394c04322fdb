/*
 * Only a nested callback; onResponse gets the page text and its status.
 */
package com.alvifen.baqara;

/**
 * A source of track info; Callback takes what it finds and the page it read.
 */
interface TrackInfoLoader {
	interface Callback {
		void onTrackInfo(ShoutcastInfo trackInfo);
		void onResponse(String html, int status);
	}
}
