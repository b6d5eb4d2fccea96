/*
 * Hands out increasing integers, starting at 1, from one counter shared by all threads under a
 * lock.
 */
package com.mivorio.dev546104.app980555;

/**
 * Request codes for the screens' PendingIntents: each call gives a new one, so no two of them
 * replace each other.
 */
public final class RequestCodes {
	private static int last;

	private RequestCodes() {
	}

	public static synchronized int next() {
		return ++last;
	}
}
