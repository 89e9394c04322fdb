/*
 * Reads colours and resources from a context's current theme, and wraps contexts in another theme.
 */
package com.alvifen.baqara;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
	private ThemeUtils() {
	}

	static int getAttrResourceId(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		// Without resolving references, a reference attribute leaves its resource id in data; 0
		// when the theme lacks attr.
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	/**
	 * The theme's colour for attr, or -1 when the theme has none.
	 */
	static int getAttrColor(final Context context, final int attr) {
		final TypedArray array = context.obtainStyledAttributes(new int[]{attr});
		final int color = array.getColor(0, -1);
		// The TypedArray goes back to the pool and must not be read after recycle.
		array.recycle();
		return color;
	}

	static Context getThemedContext(final Context context, final int themeId) {
		// The wrapper takes its resources from context but applies themeId.
		return new ContextThemeWrapper(context, themeId);
	}

	static int getPrimaryTextColor(final Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The theme's secondary text colour, or the fallback when it has none.
	 */
	static int getSecondaryTextColor(final Context context, final int fallback) {
		final int color = getAttrColor(context, android.R.attr.textColorSecondary);
		return color != -1 ? color : fallback;
	}
}
