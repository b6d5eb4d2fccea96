/*
 * Formats playback times with the seconds truncated, so 65999 ms gives 1:05 and 3725000 ms gives
 * 1:02:05.
 */
package com.mivorio.dev546104.app980555;

import java.util.Locale;

/**
 * The player's times: milliseconds as m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormat {
	private TimeFormat() {
	}

	public static String format(int milliseconds) {
		int seconds = milliseconds / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			// Locale.US keeps the digits ASCII whatever the device locale.
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
