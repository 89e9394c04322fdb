/*
 * Answers isConnected() from the active network that ConnectivityManager reports, using a context
 * stored once through init().
 */
package com.alvifen.baqara;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, through the context StartupHelper hands in.
 */
final class ConnectivityChecker {
	private static Context appContext;

	private ConnectivityChecker() {
	}

	static void init(final Context context) {
		appContext = context;
	}

	static boolean isConnected() {
		if( appContext == null ) {
			// Before init() has run, the device is reported as offline.
			return false;
		}
		final ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		// No active network, or one that is not yet connected, also counts as offline.
		return info != null && info.isConnected();
	}
}
