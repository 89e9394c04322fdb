/*
 * Writes a debug log line under the Analytics tag whenever the analytics library reports a new
 * session.
 */
package com.alvifen.baqara;

import android.util.Log;

/**
 * The analytics session listener; it logs when a session starts.
 */
final class AnalyticsCallbacks implements com.flurry.android.a.SessionListener {
	@Override
	public void onSessionStarted() {
		Log.d("Analytics", "session started");
	}
}
