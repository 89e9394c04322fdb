/*
 * Holder builds INSTANCE on its first use, once per process.
 */
package com.alvifen.baqara;

/**
 * Singleton touched at startup, after StartupHelper.init has run.
 */
public final class StartupPlugin {
	private StartupPlugin() {
	}

	static final class Holder {
		static final StartupPlugin INSTANCE = new StartupPlugin();
	}
}
