/*
 * Plugs a file-path source into TagTask's tag reading.
 */
package com.mivorio.dev546104.app980555;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track at a local path.
 */
public class FileMetadataTask extends MetadataTask.TagTask<String> {
	public FileMetadataTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String path) {
		retriever.setDataSource(path);
	}
}
