/*
 * Shows dialog 2 for an item without lookup data: after closing dialog 3 and clearing the task and
 * pending item, artist, album, year and shoutcast are blank, while title and description come from
 * the item.
 */
package com.mivorio.dev546104.app980555;

final class TrackInfoRunnable implements Runnable {

    final Audio539260 activity;
    final AudioItem item;

    TrackInfoRunnable(Audio539260 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
