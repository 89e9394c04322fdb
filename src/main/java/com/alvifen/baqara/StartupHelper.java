/*
 * Sets process-wide defaults from a context at startup.
 */
package com.alvifen.baqara;

import android.content.Context;

import java.io.File;

/**
 * Hands the application context to the parts that need one without a screen: the
 * connectivity check and the audio cache's folder.
 */
final class StartupHelper {
	private StartupHelper() {
	}

	static void init(final Context context) {
		// The application context outlives any screen passed in.
		ConnectivityChecker.init(context.getApplicationContext());
		// The cache folder is audio_cache under the app's private files directory.
		AudioCacheMap.setDefaultCacheFolder(new File(context.getFilesDir(), "audio_cache").getPath());
	}
}
