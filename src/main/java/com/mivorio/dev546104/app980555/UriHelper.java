/*
 * Static helpers that classify links by scheme or path and turn them into display text or a dial
 * link.
 */
package com.mivorio.dev546104.app980555;

import android.net.Uri;

/**
 * Tells links apart and describes them for messages.
 */
public final class UriHelper {
	/**
	 * The app's own links, mivorio:, which name one of its screens.
	 */
	public static boolean isSpecialLink(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	/**
	 * The link without its scheme, for example "example.com/page" or "Audio539249".
	 */
	public static String describe(Uri uri) {
		String part = uri.getSchemeSpecificPart();
		return part.startsWith("//") ? part.substring(2) : part;
	}

	public static String formatDescription(String description) {
		return "\"" + description + "\"";
	}

	/**
	 * A tel link as the dialer takes it: tel:number, also from tel://number.
	 */
	public static Uri toDialUri(Uri uri) {
		return Uri.fromParts("tel", describe(uri), null);
	}

	/**
	 * The app's own pages: its assets.
	 */
	public static boolean isInternal(Uri uri) {
		// String.valueOf turns a null path, as on an opaque link, into "null", which fails the
		// prefix test.
		return "file".equals(uri.getScheme()) && String.valueOf(uri.getPath()).startsWith("/android_asset/");
	}
}
