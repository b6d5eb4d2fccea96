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
        Audio539270.access$5300(owner);
        Audio539270.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio539270.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2); 
	}
}
