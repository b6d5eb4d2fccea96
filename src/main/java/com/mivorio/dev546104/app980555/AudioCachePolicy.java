package com.mivorio.dev546104.app980555;

/**
 * Whether tracks may be downloaded into, and deleted from, the audio cache.
 */
public final class AudioCachePolicy {
    private AudioCachePolicy() {
    }

    /** The app has no setting that turns caching off, so it is always on. */
    public static boolean isEnabled() {
        return true;
    }
}
