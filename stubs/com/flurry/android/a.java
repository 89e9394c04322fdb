/*
 * Stand-in for the analytics library: no analytics server here. It keeps the version, key and
 * settings it is given and tells the session listener that a session started.
 */
package com.flurry.android;

import android.content.Context;

public final class a {
	private static String version;
	private static String apiKey;

	private a() {
	}

	public interface SessionListener {
		void onSessionStarted();
	}

	/** The library version the app asks for. */
	public static void a(final String libraryVersion) {
		version = libraryVersion;
	}

	/** Settings: b log enabled, c log level, d session timeout, e..h reporting switches. */
	public static final class a_2 {
		public static SessionListener a;
		public boolean b = true;
		public int c = 5;
		public long d = 10000L;
		public boolean e = true;
		public boolean f = true;
		public boolean g = true;
		public boolean h = true;
	}

	/** Starts a session with the given listener and settings. */
	public static void a(final SessionListener listener, final boolean logEnabled, final int logLevel, final long sessionTimeout,
			final boolean crashReporting, final boolean pulse, final boolean performance, final boolean captureUncaught,
			final Context context, final String key) {
		// Only the key is kept. The logging, timeout and reporting arguments are ignored, whereas
		// Flurry's agent would apply them.
		apiKey = key;
		if( listener != null ) {
			listener.onSessionStarted();
		}
	}
}
