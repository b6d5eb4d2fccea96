/*
 * Holds the mutable cache record of one track, whose key is fixed at construction. copy()
 * snapshots every field into a new record, so later changes to the original do not reach the copy.
 */
package com.mivorio.dev546104.app980555;

/**
 * The cache record of one track, kept by an AudioCacheMap under the track's key (its URI).
 */
public class CacheItem {
    /** A track's download state (QUEUED to READY) and its player state (PLAYING to STREAMING). */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    public final String key;
    public CacheState state = CacheState.NONE;
    /** True while the track's downloaded file is kept in the cache directory. */
    public boolean cached;
    /** The name of the track's file in the cache directory, "" until a download is queued. */
    public String fileName = "";
    /** Records of lower priority are dropped first when the map is full. */
    public int priority;
    /** Where the player is to start the track, in milliseconds. */
    public int playbackPosition;

    CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }

    CacheItem copy() {
        // Copies all five mutable fields; a new field must be added here too, or copies lose it.
        CacheItem item = new CacheItem(key);
        item.state = state;
        item.cached = cached;
        item.fileName = fileName;
        item.priority = priority;
        item.playbackPosition = playbackPosition;
        return item;
    }
}
