/*
 * Stand-in for the support library's PreferenceFragmentCompat: a() is where a subclass adds its
 * preferences, called once the fragment is created.
 */
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Unlike the real class, this extends the platform Fragment.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
	public abstract void a();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		a();
	}
}
