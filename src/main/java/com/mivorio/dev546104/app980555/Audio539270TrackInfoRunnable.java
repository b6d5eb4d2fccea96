/*
 * Fallback for the Audio539270 screen that skips the tag lookup; it leaves the owner in the same
 * state as Audio539270TrackInfoCallback given a null result, then requests dialog 2.
 */
package com.mivorio.dev546104.app980555;

/**
 * Shows the track-info dialog using only the item's own title and description. The other fields
 * are cleared so no earlier values remain.
 */
final class Audio539270TrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Audio539270 owner;

	Audio539270TrackInfoRunnable(Audio539270 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
        // Removes dialog 3 and clears infoTask and pendingItem, so no lookup appears pending.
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
