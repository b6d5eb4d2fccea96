/*
 * Static lookup of per-app settings; getAdType ignores its context and always returns 0.
 */
package com.mivorio.dev546104.app980555;

import android.content.Context;

/**
 * The app's titles and the settings that go with them.
 */
public final class AppTitles {
	/**
	 * The kind of ad a screen shows. Ads are not rebuilt (see the AdManager stand-in): 0, none.
	 */
	public static int getAdType(Context context) {
		return 0;
	}
}
