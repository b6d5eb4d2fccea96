/*
 * Resolves the app's display name in two steps: getTitleRes picks the title string resource, then
 * getAppName turns any resource id into text through the given context.
 */
package com.mivorio.dev546104.app980555;

import android.content.Context;

/**
 * The app's name as the screens put it into the "listening to" text when a track has none.
 */
public final class AppBranding {
	/**
	 * Private, so this holder of static helpers is never instantiated.
	 */
	private AppBranding() {
	}

	/** The string resource of the app's title: its name. */
	public static int getTitleRes(Context context) {
		return R.string.app_name;
	}

	public static String getAppName(Context context, int titleRes) {
		return context.getString(titleRes);
	}
}
