package com.mivorio.dev546104.app980555;

/**
 * Fills the info fields from the loaded track info and swaps dialog 3 for dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {

    final Audio539260 this_outer;
    final AudioItem item;

    TrackInfoCallback(Audio539260 this_outer, AudioItem item) {
        this.this_outer = this_outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this_outer.removeDialog(3);
        this_outer.trackInfoTask = null;

        this_outer.trackInfoTitle = item.title;
        // A null trackInfo gives empty artist, album and year, never null. Comment is always
        // cleared.
        if (trackInfo != null) {
            this_outer.trackInfoArtist = trackInfo.artist;
            this_outer.trackInfoAlbum = trackInfo.album;
            this_outer.trackInfoYear = trackInfo.year;
        } else {
            this_outer.trackInfoArtist = "";
            this_outer.trackInfoAlbum = "";
            this_outer.trackInfoYear = "";
        }

        this_outer.trackInfoShoutcast = "";
        this_outer.trackInfoDescription = item.description;

        this_outer.trackInfoScrollY = 0;

        this_outer.showingTrackInfo = true;
        this_outer.pendingTrackInfoItem = null;
        this_outer.showDialog(2);
    }

}
