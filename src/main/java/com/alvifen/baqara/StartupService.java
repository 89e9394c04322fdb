/*
 * INSTANCE is made when Holder is first used, once per process.
 */
package com.alvifen.baqara;

/**
 * Singleton touched at startup so that it exists before any screen needs it.
 */
public final class StartupService {
	private StartupService() {
	}

	static final class Holder {
		static final StartupService INSTANCE = new StartupService();
	}
}
