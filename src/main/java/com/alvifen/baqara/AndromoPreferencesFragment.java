package com.alvifen.baqara;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The final empty a() keeps subclasses from adding preferences through it.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	// No preferences are set up here
	@Override
	public final void a() {
	}
}
