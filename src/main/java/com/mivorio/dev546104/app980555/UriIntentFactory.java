package com.mivorio.dev546104.app980555;

import android.net.Uri;

/**
 * Turns links into the form that the apps opening them take.
 */
public final class UriIntentFactory {
	/**
	 * The link with its scheme in lower case, as intent filters match it. The code names the
	 * caller's kind of link; no kind is treated differently here.
	 */
	public static Uri transform(Uri uri, int code) {
		return uri.normalizeScheme();
	}

	public static Uri toExternalUri(Uri uri) {
		return uri.normalizeScheme();
	}
}
