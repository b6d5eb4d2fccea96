package com.mivorio.dev546104.app980555;

final class TrackInfoCallback implements InfoCallback {
	final Audio539264 activity;
	final AudioItem item;
	
	TrackInfoCallback(Audio539264 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.stopGetTrackInfoProgressIndicator();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.fillTrackInfo();
		activity.showingTrackInfo = true;
		activity.startStopTrackInfoTimer();
		activity.showDialog(2);
	}
}
