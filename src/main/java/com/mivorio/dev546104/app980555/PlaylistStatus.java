/*
 * States of a playlist manager's loading, feed expansion and saving steps, each with the results
 * it can end in.
 */
package com.mivorio.dev546104.app980555;

/**
 * What a playlist manager is doing or last did. The managers store it by name, so a renamed
 * constant no longer reads back.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
