/*
 * Turns a tag lookup result into the Audio539250 screen's track-info state and opens dialog 2.
 * Unlike the Audio539249 version, it calls the owner's own methods to reset the state, push the
 * values into the views and dismiss the progress indicator.
 */
package com.mivorio.dev546104.app980555;

final class Audio539250TrackInfoCallback implements TrackInfoListener
   {
   final Audio539250 owner;
   final AudioItem item;

   Audio539250TrackInfoCallback(Audio539250 owner, AudioItem item)
      {
      this.owner = owner;
      this.item = item;
      }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before the fields are filled, so it never shows alongside dialog 2.
      owner.removeDialog(3);
   
      // resetTrackInfo runs before every assignment below, so whatever it clears is then
      // overwritten with this item's values.
      owner.resetTrackInfo();
      owner.trackInfoTitle = item.title;
      // Null metadata still opens the info dialog, with artist, album and year set to empty
      // strings.
      if (trackInfo != null)
      {
          owner.trackInfoArtist = trackInfo.artist;
          owner.trackInfoAlbum = trackInfo.album;
          owner.trackInfoYear = trackInfo.year;
      }
      else
      {
          owner.trackInfoArtist = "";
          owner.trackInfoAlbum = "";
          owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      // The views are refreshed only after every field is set, and before showingTrackInfo is
      // raised and dialog 2 is shown.
      owner.updateTrackInfoViews();

      owner.showingTrackInfo = true;
      // Progress is dismissed only after the views hold the new values and just before dialog 2 is
      // requested.
      owner.dismissTrackInfoProgress();
      owner.showDialog(2);
   }
}
