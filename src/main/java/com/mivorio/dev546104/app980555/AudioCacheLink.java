/*
 * Holds StatusListener, which AudioCacheMap calls with a key and its new state only when that
 * state really changes.
 */
package com.mivorio.dev546104.app980555;

/**
 * What the audio cache offers those who use it: word of each change of a record's status.
 */
public interface AudioCacheLink {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
