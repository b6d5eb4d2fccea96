/*
 * Resolves attributes of a context's theme into resource ids and colours, and wraps a context in a
 * further theme. Every lookup goes through Theme.resolveAttribute with references followed, so an
 * attribute that points on to another value ends at that final value. A missing attribute gives 0
 * or the caller's fallback rather than an exception.
 */
package com.mivorio.dev546104.app980555;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the theme attributes the audio screens colour their player controls with: the toolbar
 * theme (R.attr.toolbar_theme) and its text colours.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource an attribute of the context's theme names, such as a style; 0 when unset. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// A value still of reference type carries its id in data; any other value records the
		// resource it came from in resourceId.
		return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
	}

	/** The colour an attribute of the context's theme gives; 0 when unset. */
	public static int getAttrColor(Context context, int attr) {
		return color(context, attr, 0);
	}

	/** The context under the given theme laid over its own. */
	public static Context getThemedContext(Context context, int theme) {
		return new ContextThemeWrapper(context, theme);
	}

	/**
	 * The theme's primary text colour; 0 when the theme sets none.
	 */
	public static int getPrimaryTextColor(Context context) {
		return color(context, android.R.attr.textColorPrimary, 0);
	}

	/** The theme's secondary text colour, or the given colour when the theme has none. */
	public static int getSecondaryTextColor(Context context, int fallback) {
		return color(context, android.R.attr.textColorSecondary, fallback);
	}

	private static int color(Context context, int attr, int fallback) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return fallback;
		}
		// An inline colour is already in data; anything else, such as a selector, is loaded as a
		// colour state list and its default colour is taken.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
	}
}
