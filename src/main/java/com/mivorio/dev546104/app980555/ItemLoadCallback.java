package com.mivorio.dev546104.app980555;

/**
 * Forwards stream metadata and status reports for one item to the activity.
 */
final class ItemLoadCallback implements StreamMetadataTask.StreamMetadataCallback, StreamMetadataTask.ErrorCallback {
	final Audio539264 activity;
	final AudioItem item; 
	
	ItemLoadCallback(Audio539264 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(LoadedItem data) {
		activity.showTrackInfo(item, data);
	}

	@Override
	public final void onError(String url, int resp) {
		// Only codes -3 and -1 record the stream url as the activity's lastBadHtml, so it is not
		// asked again, and tell the user; others are ignored.
		if (resp == -3 || resp == -1) {
			activity.lastBadHtml = url;
			new TrackInfoErrorRunnable(activity).run();
		}
	}

}
