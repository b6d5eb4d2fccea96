/*
 * Static lookup of playback preferences for the audio screens; it cannot be instantiated, and the
 * stream mode is fixed.
 */
package com.mivorio.dev546104.app980555;

import android.content.Context;

/**
 * The audio screens' playback preferences.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The app has no setting for the mode and knows one mode only, so tracks are streamed. */
	public static StreamMode getStreamMode(Context context) {
		return StreamMode.STREAM;
	}
}
