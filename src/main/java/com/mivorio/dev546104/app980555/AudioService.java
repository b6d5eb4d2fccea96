package com.mivorio.dev546104.app980555;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The audio player service. So far it holds what the playlist managers hand it: the playlist they
 * last loaded or expanded. Playback comes with the next part.
 */
public class AudioService extends Service {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	/** The playlist a playlist manager last loaded, or last expanded (as it was before expansion). */
	static volatile Playlist managerPlaylist;

	static void onPlaylistLoaded(Playlist playlist) {
		managerPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		managerPlaylist = playlist;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
