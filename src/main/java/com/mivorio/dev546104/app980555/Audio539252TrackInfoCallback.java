/*
 * Applies a tag lookup result to the Audio539252 screen. It clears the running task and the
 * pending item, fills the info fields from the result and the item, and shows TRACK_INFO_DIALOG,
 * using the screen's named dialog ids instead of bare numbers.
 */
package com.mivorio.dev546104.app980555;

final class Audio539252TrackInfoCallback implements TrackInfoListener
   {
   final Audio539252 owner;
   final AudioItem item;

   Audio539252TrackInfoCallback(Audio539252 owner, AudioItem item)
      {
      this.owner = owner;
      this.item = item;
      }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // The progress dialog is removed before the fields are filled, so it never shows alongside
      // the info dialog.
      owner.removeDialog(Audio539252.TASK_PROGRESS_DIALOG);
   
      // Clearing trackInfoTask and trackInfoItem marks the lookup as finished before the dialog
      // opens.
      owner.trackInfoTask = null;
      owner.trackInfoItem = null;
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
      // The views take every field when the info dialog is shown and prepared; the new info starts
      // at the top.
      owner.trackInfoScrollY = 0;

      // Set before showDialog, so the screen's state already says that info is shown when the
      // dialog is created.
      owner.showingTrackInfo = true;
      owner.removeDialog(Audio539252.TASK_PROGRESS_DIALOG);
      owner.showDialog(Audio539252.TRACK_INFO_DIALOG);
   }
}
