/*
 * Runnable that ends a failed track info fetch on the screen.
 */
package com.alvifen.baqara;

import android.widget.Toast;

/**
 * Failure path: closes the loading dialog and shows a long toast in its place.
 */
final class Audio227513_TrackInfoError implements Runnable {
	final Audio227513 activity;

	Audio227513_TrackInfoError(final Audio227513 activity) {
		this.activity = activity;
	}

	@Override public void run() {
		// Removing the loading dialog ends the wait, even though no info dialog follows.
		activity.removeDialog(Audio227513.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
