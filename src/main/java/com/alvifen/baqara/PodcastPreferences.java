/*
 * Reads the player type from the app's default shared preferences.
 */
package com.alvifen.baqara;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * The stored player type, STREAM until one is chosen.
	 */
	static PlayerType getPlayerType(final Context context) {
		// valueOf throws IllegalArgumentException when the stored name matches no PlayerType
		// constant.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
	}
}
