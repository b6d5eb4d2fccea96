/*
 * The single callback through which the three metadata tasks hand back their result.
 */
package com.mivorio.dev546104.app980555;

/**
 * Takes the tags that an {@link AssetMetadataTask}, {@link RemoteMetadataTask} or
 * {@link FileMetadataTask} read, on the main thread; null when the track could not be opened.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
