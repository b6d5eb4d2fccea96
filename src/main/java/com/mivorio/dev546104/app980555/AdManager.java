/*
 * Static ad hooks that screens call with their activity and ad layout, with or without a position,
 * and again when they restart; none of them reads its arguments or keeps any state.
 */
package com.mivorio.dev546104.app980555;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads no ad and leaves the screen's ad
 * layout as it is.
 */
public final class AdManager {
	public static void loadAd(Activity activity, LinearLayout adLayout, AdSettings.AdPosition position) {
	}

	/** An audio screen's ad, in its content ad layout. */
	public static void loadAd(Activity activity, LinearLayout adLayout) {
	}

	/** Called when a screen that shows ads starts again. */
	public static void onActivityRestart() {
	}
}
