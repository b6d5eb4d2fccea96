/*
 * Opens TRACK_INFO_DIALOG on the Audio539252 screen with only the item's title and description and
 * no tag lookup. It clears trackInfoTask and trackInfoItem just as the callback does, so no lookup
 * appears pending.
 */
package com.mivorio.dev546104.app980555;

final class Audio539252TrackInfoRunnable implements Runnable
   {
   final Audio539252 owner;
   final AudioItem item;

   Audio539252TrackInfoRunnable(Audio539252 owner, AudioItem item)
      {
      this.owner = owner;
      this.item = item;
      }

   @Override
   public final void run() {
      // Fallback with no metadata. It fills only the item's title and description, leaves the
      // other fields empty, and shows the same info dialog.
      owner.removeDialog(Audio539252.TASK_PROGRESS_DIALOG);

      owner.trackInfoTask = null;
      owner.trackInfoItem = null;
      owner.removeDialog(Audio539252.TASK_PROGRESS_DIALOG);
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      // Reset so the new info opens scrolled to the top.
      owner.trackInfoScrollY = 0;

      // showingTrackInfo is raised only after the views hold the new values.
      owner.showingTrackInfo = true;
      owner.showDialog(Audio539252.TRACK_INFO_DIALOG);
   }
}
