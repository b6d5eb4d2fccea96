package com.mivorio.dev546104.app980555;

/**
 * Passes metadata for one item to its owner. Only outcomes -3 and -1 record the URL.
 */
final class Audio539270$16 implements StreamMetadataTask.StreamMetadataCallback, StreamMetadataTask.ErrorCallback {
	final Audio539270 owner;
	final AudioItem item;

	Audio539270$16(Audio539270 audioEx, AudioItem puffinItem) {
		owner = audioEx;
		item = puffinItem;
	}

	@Override
	public final void onMetadataLoaded(LoadedItem loadedItem) {
		owner.showTrackInfoFor(item, loadedItem);
	}

	@Override
	public final void onError(String url, int outcome) {
		if (outcome == -3
				|| outcome == -1) {
			owner.lastBadHtml = url;
			// Tell the user; the address is not asked again.
			new Audio539270$19(owner).run();
		}
	}
}
