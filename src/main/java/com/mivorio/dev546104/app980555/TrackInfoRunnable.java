package com.mivorio.dev546104.app980555;

/**
 * Used when no track info is available. Shows dialog 2 with only title and description, other
 * fields empty.
 */
final class TrackInfoRunnable implements Runnable {

    final Audio539260 this_outer;
    final AudioItem item;

    TrackInfoRunnable(Audio539260 this_outer, AudioItem item) {
        this.this_outer = this_outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this_outer.removeDialog(3);
        this_outer.finishTrackInfoRequest();
        this_outer.refreshTrackInfoDialog();

        this_outer.infoTitle = item.title;
        this_outer.infoArtist = "";
        this_outer.infoAlbum = "";
        this_outer.infoGenre = "";
        this_outer.infoComment = "";
        this_outer.infoDescription = item.description;

        this_outer.updateTrackInfoFields();

        this_outer.trackInfoLoaded = true;
        this_outer.showDialog(2);
    }

}
