/*
 * Gives constant answers to the cache code's checks, so every branch guarded by either method
 * always takes its enabled path.
 */
package com.mivorio.dev546104.app980555;

/**
 * The switches of the audio cache, as AudioCacheService reads them before it downloads or deletes
 * and the screens read them when they bring its records in line with the files on disk. The app
 * has no setting that turns either off, so both are on.
 */
public final class CachePolicy {
	private CachePolicy() {
	}

	/** Cached files count: a track keeps its cached or downloaded flag while its file exists. */
	public static boolean isCachingEnabled() {
		return true;
	}

	/** Tracks left queued for download are queued again. */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
