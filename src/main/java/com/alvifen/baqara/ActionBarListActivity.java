/*
 * Abstract base for list screens: an AndromoActivity that also receives list item clicks.
 */
package com.alvifen.baqara;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
