/*
 * Lets the shared tag-reading task read tags from a remote URL by handing the retriever the
 * address with an empty header map.
 */
package com.mivorio.dev546104.app980555;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class RemoteMetadataTask extends MetadataTask.TagTask<String> {
	public RemoteMetadataTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String url) {
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
