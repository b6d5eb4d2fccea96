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
        this_outer.trackInfoTask = null;
        this_outer.pendingTrackInfoItem = null;

        this_outer.trackInfoTitle = item.title;
        this_outer.trackInfoArtist = "";
        this_outer.trackInfoAlbum = "";
        this_outer.trackInfoYear = "";
        this_outer.trackInfoShoutcast = "";
        this_outer.trackInfoDescription = item.description;

        this_outer.trackInfoScrollY = 0;

        this_outer.showingTrackInfo = true;
        this_outer.showDialog(2);
    }

}
