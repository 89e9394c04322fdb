/*
 * Stand-in for the ad network: no ad network here, so the content ad slot stays empty and hidden.
 */
package com.alvifen.baqara;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {
	private AdManager() {
	}

	static void setupContentAd(final Activity activity, final LinearLayout layout) {
		if( layout != null ) {
			layout.setVisibility(View.GONE);
		}
	}

	static void reset() {
	}
}
