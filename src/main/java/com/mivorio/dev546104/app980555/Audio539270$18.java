package com.mivorio.dev546104.app980555;

/**
 * Shows the track-info dialog using only the item's own title and description. The other fields
 * are cleared so no earlier values remain.
 */
final class Audio539270$18 implements Runnable {

	final AudioItem item;
	final Audio539270 owner;

	Audio539270$18(Audio539270 audioEx, AudioItem puffinItem) {
		owner = audioEx;
		item = puffinItem;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // onPrepareDialog fills the dialog's views from these fields
        owner.showingTrackInfo = true;
        owner.showDialog(2); 
	}
}
