/*
 * Receives the tag lookup result for one item on the Audio539270 screen. It first clears infoTask
 * and pendingItem to mark the lookup as done, then sets the info fields and requests dialog 2.
 */
package com.mivorio.dev546104.app980555;

/**
 * Fills the owner's track-info fields from the lookup result and then shows dialog 2.
 */
final class Audio539270TrackInfoCallback implements TrackInfoListener {
	
	final AudioItem item;
	final Audio539270 owner;

	Audio539270TrackInfoCallback(Audio539270 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before anything else, so it is gone by the time dialog 2 opens.
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with blank artist, album and year instead of
		// values left from an earlier track.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
		}
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    // onPrepareDialog fills the dialog's views from these fields
	    owner.showingTrackInfo = true;
	    // The scroll position returns to the top for the new info.
	    owner.trackInfoScrollY = 0;
		owner.showDialog(2);    
	}
}
