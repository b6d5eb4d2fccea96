/*
 * Holds one immutable snapshot of a stream's status. A single shared EMPTY instance makes an
 * identity check against empty() a reliable "no status" test.
 */
package com.mivorio.dev546104.app980555;

/**
 * A live stream's status as its Shoutcast server's 7.html page gives it. {@link #empty()} stands
 * for no status; the screens compare with it by identity.
 */
public class LoadedItem {
	/**
	 * Created once, so every empty() call returns the same object.
	 */
	private static final LoadedItem EMPTY = new LoadedItem(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero while the stream is on air. */
	public final int streamStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	/**
	 * Package-private, so only code in this package builds snapshots.
	 */
	LoadedItem(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static LoadedItem empty() {
		return EMPTY;
	}

	/** The song on air; empty when the server names none. */
	public String getSongTitle() {
		return songTitle;
	}
}
