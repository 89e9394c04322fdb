/*
 * Runs one fixed creation sequence for every screen. onCreate calls the subclass's
 * setContentView() hook before it touches the action bar, and onPostCreate later resolves the
 * toolbar colours from theme attributes. Subclasses answer abstract questions, such as whether the
 * toolbar is enabled, whether a parent is reachable and which parents exist, and these answers
 * drive each step. ParentChecker reads the parent names of any AndromoActivity to decide whether
 * an Up target exists.
 */
package com.alvifen.baqara;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the content through the setContentView() hook, shows the
 * title in the action bar, offers Up only when a parent screen is reachable, and hands the
 * toolbar colours of the theme to onToolbarSwatchReady once the subclass has built its views.
 */
public abstract class AndromoActivity extends Activity {
	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();
	protected abstract boolean getHandleCustomWindowColor();
	public abstract String[] getParentClassNamesArray();
	protected abstract boolean isDetailActivity();
	protected abstract boolean isParentReachable();
	protected abstract boolean isToolbarEnabled();
	protected abstract void setContentView();
	protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		// getActionBar() returns null when the window has no action bar, so Up is set only when
		// there is one.
		final ActionBar actionBar = getActionBar();
		if( actionBar != null ) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/**
	 * Runs after the subclass's onCreate, so the views the swatch colours exist by then.
	 */
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if( isToolbarEnabled() ) {
			// A theme without toolbar_theme yields 0 here, and the text colour then comes from the
			// activity's own theme, while the background always does.
			final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			final Context toolbarContext = themeId != 0 ? ThemeUtils.getThemedContext(this, themeId) : this;
			onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), ThemeUtils.getPrimaryTextColor(toolbarContext));
		}
	}

	/** The window passes the title on to the action bar. */
	protected void setToolbarTitle(final int titleRes) {
		setTitle(titleRes);
	}

	protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean handled) {
		// The menu is shown when the framework's default says so, when it already holds items, or
		// when the subclass reports that it handled the menu itself.
		return super.onCreateOptionsMenu(menu) || menu.size() > 0 || handled;
	}

	/**
	 * This is final, so subclasses can keep state across a configuration change only through
	 * onRetainCustomNonConfigurationInstance, which returns null unless overridden.
	 */
	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	/**
	 * Tells whether a screen named in the parent list is the one Up would lead to.
	 */
	public static class ParentChecker {
		public boolean isReachable(final Activity activity, final String style) {
			if( !(activity instanceof AndromoActivity) ) {
				return false;
			}
			final String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			final String own = activity.getClass().getName();
			if( parents != null ) {
				for( final String parent : parents ) {
					// A parent counts only when it is non-empty and, prefixed with the package
					// name, differs from this activity's class; on com.alvifen.baqara.Main, a
					// parent "Main" is skipped.
					if( parent != null && parent.length() > 0 && !own.equals(activity.getPackageName() + "." + parent) ) {
						return true;
					}
				}
			}
			// This is also reached for a null or empty list, or for a list that names only this
			// screen.
			return false;
		}
	}
}
