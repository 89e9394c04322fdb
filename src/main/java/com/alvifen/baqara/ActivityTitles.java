/*
 * Looks up a screen's title by its index in the activity_000_titles array, and reloads the array
 * on each call.
 */
package com.alvifen.baqara;

import android.content.Context;

/**
 * Titles of the screens listed in activity_000_classes, by the same index.
 */
final class ActivityTitles {
	private ActivityTitles() {
	}

	static String get(final Context context, final int index) {
		final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		// Any index outside 0 to length minus one, such as -1 or 4 with four titles, gives the app
		// name.
		return (index >= 0 && index < titles.length) ? titles[index] : context.getString(R.string.app_name);
	}
}
