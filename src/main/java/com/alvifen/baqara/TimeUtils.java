/*
 * Formats playback times for display.
 */
package com.alvifen.baqara;

import java.util.Locale;

final class TimeUtils {
	private TimeUtils() {
	}

	/**
	 * Milliseconds as m:ss, or h:mm:ss from an hour on; a negative time reads 0:00.
	 */
	static String formatTime(final int millis) {
		// 3725000 ms gives 3725 s, so "1:02:05"; 65000 ms gives "1:05".
		final int seconds = Math.max(0, millis) / 1000;
		final int hours = seconds / 3600;
		if( hours > 0 ) {
			// Locale.US keeps the digits ASCII whatever the device locale.
			return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
