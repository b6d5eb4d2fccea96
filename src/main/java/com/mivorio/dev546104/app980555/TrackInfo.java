/*
 * Copies five tags out of a MediaMetadataRetriever once, so the values outlive the retriever. The
 * retriever must already have its data source set when the constructor runs.
 */
package com.mivorio.dev546104.app980555;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags as MediaMetadataRetriever reads them; a missing tag is an empty string.
 */
public class TrackInfo {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String genre;

	TrackInfo(MediaMetadataRetriever retriever) {
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// extractMetadata returns null for an absent tag; the empty string spares callers a null
		// check.
		return value != null ? value : "";
	}
}
