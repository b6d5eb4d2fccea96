/*
 * Hands a StreamMetadataTask outcome for one item to the Audio539270 screen. On success,
 * showTrackInfoFor receives both items; any other error code is dropped without a message.
 */
package com.mivorio.dev546104.app980555;

/**
 * Passes metadata for one item to its owner. Only outcomes ERROR_NO_STATUS_PAGE and
 * ERROR_NOT_STATUS_LINE record the URL.
 */
final class Audio539270LoadedItemCallback implements StreamMetadataTask.StreamMetadataCallback, StreamMetadataTask.ErrorCallback {
	final Audio539270 owner;
	final AudioItem item;

	Audio539270LoadedItemCallback(Audio539270 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(LoadedItem loadedItem) {
		owner.showTrackInfoFor(item, loadedItem);
	}

	@Override
	public final void onError(String url, int outcome) {
		if (outcome == StreamMetadataTask.ERROR_NO_STATUS_PAGE
				|| outcome == StreamMetadataTask.ERROR_NOT_STATUS_LINE) {
			// Stored on the owner before the runnable runs, so it outlives this callback.
			owner.lastBadHtml = url;
			// Tell the user; the address is not asked again.
			new Audio539270UnableToGetInfoRunnable(owner).run();
		}
	}
}
