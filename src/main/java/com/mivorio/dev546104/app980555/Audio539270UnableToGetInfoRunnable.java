/*
 * Used by Audio539270LoadedItemCallback after a status-page error has stored the address; it
 * leaves the track-info fields and dialog 2 untouched.
 */
package com.mivorio.dev546104.app980555;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
final class Audio539270UnableToGetInfoRunnable implements Runnable {
	
	final Audio539270 owner;

	Audio539270UnableToGetInfoRunnable(Audio539270 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	        
	}
}
