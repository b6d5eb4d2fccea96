/*
 * Supplies the asset-specific step of MetadataTask.TagTask, which hands an asset's file
 * descriptor, start offset and length to the retriever.
 */
package com.mivorio.dev546104.app980555;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets; the task closes the descriptor.
 */
public class AssetMetadataTask extends MetadataTask.TagTask<AssetFileDescriptor> {
	public AssetMetadataTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException {
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		}
		finally {
			// The close is in finally, so the descriptor is released even when setDataSource
			// throws.
			file.close();
		}
	}
}
