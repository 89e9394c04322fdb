/*
 * Single-method callback taking a lookup's TrackDetails.
 */
package com.alvifen.baqara;

interface TrackLookupListener {
	/** track is null when the lookup found nothing. */
	void onTrackFound(TrackDetails track);
}
