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
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this_outer.removeDialog(3);
        this_outer.finishTrackInfoRequest();

        this_outer.infoTitle = item.title;
        // A null trackInfo gives empty artist, album and genre, never null. Comment is always
        // cleared.
        if (trackInfo != null) {
            this_outer.infoArtist = trackInfo.artist;
            this_outer.infoAlbum = trackInfo.album;
            this_outer.infoGenre = trackInfo.genre;
        } else {
            this_outer.infoArtist = "";
            this_outer.infoAlbum = "";
            this_outer.infoGenre = "";
        }

        this_outer.infoComment = "";
        this_outer.infoDescription = item.description;

        this_outer.updateTrackInfoFields();

        this_outer.trackInfoLoaded = true;
        this_outer.refreshTrackInfoDialog();
        this_outer.showDialog(2);
    }

}
