/*
 * Abstract base that adds list item click handling to the dashboard activity.
 */
package com.alvifen.baqara;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
