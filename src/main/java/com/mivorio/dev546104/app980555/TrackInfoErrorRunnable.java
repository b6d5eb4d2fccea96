package com.mivorio.dev546104.app980555;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio539264 activity;
	
	TrackInfoErrorRunnable(Audio539264 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		// Removes dialog 3 first; duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();		
	}
}
