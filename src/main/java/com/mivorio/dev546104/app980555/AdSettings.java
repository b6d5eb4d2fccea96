/*
 * Holds only the position enum that AdManager.loadAd takes, and CONTENT is its single value.
 */
package com.mivorio.dev546104.app980555;

/**
 * Stand-in for the ad service's settings (see AdManager): where on a screen an ad goes.
 */
public final class AdSettings {
	public enum AdPosition {
		CONTENT
	}
}
