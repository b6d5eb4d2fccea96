/*
 * Fallback for the Audio539250 screen when no tag lookup is made. It follows the same steps as
 * Audio539250TrackInfoCallback with a null result, except that the progress indicator is dismissed
 * before the fields are set.
 */
package com.mivorio.dev546104.app980555;

final class Audio539250TrackInfoRunnable implements Runnable
   {
   final Audio539250 owner;
   final AudioItem item;

   Audio539250TrackInfoRunnable(Audio539250 owner, AudioItem item)
      {
      this.owner = owner;
      this.item = item;
      }

   @Override
   public final void run() {
      // Fallback with no metadata. It fills only the item's title and description, leaves the
      // other fields empty, and shows the same dialog 2.
      owner.removeDialog(3);

      owner.resetTrackInfo();
      owner.dismissTrackInfoProgress();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      // Views are refreshed once, after all six fields hold this item's values.
      owner.updateTrackInfoViews();

      // showingTrackInfo is raised only after the views hold the new values.
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
