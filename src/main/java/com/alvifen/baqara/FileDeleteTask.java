/*
 * AsyncTask that deletes the given paths on a worker thread and reports one combined result to
 * DeleteCallback on the main thread.
 */
package com.alvifen.baqara;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback whether it is gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onComplete(boolean deleted);
	}

	private final DeleteCallback callback;

	FileDeleteTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		// Starts as false for an empty call, so deleting nothing reports failure.
		boolean deleted = paths.length > 0;
		for( final String path : paths ) {
			// Every path is still tried after a failure, but one failed delete makes the whole
			// result false.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(final Boolean deleted) {
		callback.onComplete(deleted);
	}
}
