package com.alvifen.baqara;

/**
 * Base of the dashboard screens; it adds nothing to AndromoActivity yet.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
