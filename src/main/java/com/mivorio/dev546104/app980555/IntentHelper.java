/*
 * Starts the activities that links lead to: external URLs, SMS links and the app's own links that
 * name one of its screens.
 */
package com.mivorio.dev546104.app980555;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents that links open.
 */
public final class IntentHelper {
	public static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev546104.app980555.NAVIGATION_PAGE";

	/**
	 * Opens the URL in an app that views it; throws ActivityNotFoundException when none does.
	 */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * An smsto link composes a message (SENDTO); an sms link is viewed.
	 */
	public static Intent buildIntent(Uri uri, String scheme) {
		// Any other scheme, sms included, falls back to ACTION_VIEW.
		return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}

	/**
	 * Opens an app link, mivorio://Screen/page, as the screen it names, handing the page on as
	 * NAVIGATION_PAGE. False when the app has no such screen.
	 */
	public static boolean launchUri(Activity activity, Uri uri) {
		try {
			Intent intent = new Intent(activity, Class.forName(activity.getPackageName() + "." + uri.getHost()));
			// getPath keeps the leading slash, so the page passed on is "/page".
			String page = uri.getPath();
			if (page != null && !page.isEmpty()) {
				intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
			}
			activity.startActivity(intent);
			return true;
		} catch (ClassNotFoundException | ActivityNotFoundException e) {
			return false;
		}
	}
}
