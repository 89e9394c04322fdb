/*
 * Repeats a tick on a Handler every half second for as long as running stays true.
 */
package com.alvifen.baqara;

import android.os.Handler;

/**
 * Runs a tick every intervalMillis on the main thread while running is set.
 */
final class BlinkTimer {
	boolean running;
	final Handler handler = new Handler();
	final long intervalMillis = 500L;
	final Runnable runnable;

	BlinkTimer(final Runnable tick) {
		runnable = new Runnable() {
			@Override
			public void run() {
				// Clearing running ends the loop at the next tick, because the runnable then posts
				// nothing; to start it, a caller sets running and posts runnable to handler.
				if( running ) {
					tick.run();
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}
}
