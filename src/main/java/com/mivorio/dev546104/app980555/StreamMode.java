/*
 * Names the one way remote tracks play: streamed from their address.
 */
package com.mivorio.dev546104.app980555;

/**
 * How the screens play remote tracks: streamed from their address.
 */
public enum StreamMode {
	STREAM
}
