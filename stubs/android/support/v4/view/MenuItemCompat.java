/*
 * Stand-in for the support library's MenuItemCompat, whose shrunk members b (show progress on
 * the item) and a (take it away) this code calls; the served support-compat has neither.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

public final class MenuItemCompat {
	private MenuItemCompat() {
	}

	/** Shows an indeterminate progress wheel in place of the item's icon. */
	public static void b(final MenuItem item) {
		final ProgressBar progress = new ProgressBar(android.app.ActivityThread.currentApplication());
		progress.setIndeterminate(true);
		item.setActionView(progress);
	}

	/** Takes the progress wheel away again. */
	public static void a(final MenuItem item) {
		item.setActionView(null);
	}
}
