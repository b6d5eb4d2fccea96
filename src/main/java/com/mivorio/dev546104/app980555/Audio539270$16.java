package com.mivorio.dev546104.app980555;

/**
 * Passes metadata for one item to its owner. Only outcomes -3 and -1 record the URL.
 */
final class Audio539270$16 implements MetadataDownloader.DownloadListener2 {
	final Audio539270 owner;
	final AudioItem item;

	Audio539270$16(Audio539270 audioEx, AudioItem puffinItem) {
		owner = audioEx;
		item = puffinItem;
	}

	@Override
	public final void meta(TrackMetadata metadata) {
		Audio539270.access$3300(owner, item, metadata);
	}

	@Override
	public final void updateComplete(String url, int outcome) {
		if (outcome == -3
				|| outcome == -1) {
			owner.lastBadHtml = url;
		}
	}
}
