/*
 * Handles a finished track-info lookup for one item: it closes dialog 3, drops the activity's task
 * and pending item, fills the activity's track-info fields from the result and the item, and then
 * shows dialog 2.
 */
package com.mivorio.dev546104.app980555;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio539260 activity;
    final AudioItem item;

    TrackInfoCallback(Audio539260 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;

        activity.trackInfoTitle = item.title;
        // A null trackInfo gives empty artist, album and year, never null. Comment is always
        // cleared.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // The shoutcast field is always blank here, and the description comes from the item, not
        // from trackInfo.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        // The pending item is cleared before showDialog, so the dialog is built from fields that
        // are already set.
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }

}
