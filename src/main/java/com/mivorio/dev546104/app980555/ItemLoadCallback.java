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
	public final void onError(String url, int errorCode) {
		// Only a missing status page or a page that is no status line record the stream url as the
		// activity's lastBadHtml, so it is not asked again, and tell the user; others are ignored.
		if (errorCode == StreamMetadataTask.ERROR_NO_STATUS_PAGE
				|| errorCode == StreamMetadataTask.ERROR_NOT_STATUS_LINE) {
			activity.lastBadHtml = url;
			new TrackInfoErrorRunnable(activity).run();
		}
	}

}
