/*
 * Resets the activity's track info to show only the given item: it drops any pending metadata
 * task, fills the title and description from the item, blanks the other fields and scroll
 * position, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev546104.app980555;

final class ResetAudioRunnable implements Runnable {
	final Audio539264 activity;
	final AudioItem item;
	
	ResetAudioRunnable(Audio539264 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
