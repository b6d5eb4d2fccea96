/*
 * Ends a failed Audio539250 track-info request without opening dialog 2;
 * Audio539250LoadedItemCallback runs it for the two status-page error codes.
 */
package com.mivorio.dev546104.app980555;

import android.widget.Toast;

final class Audio539250UnableToGetInfoRunnable implements Runnable
   {
   final Audio539250 owner;

   Audio539250UnableToGetInfoRunnable(Audio539250 owner){
      this.owner = owner;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed and a long toast is shown instead of track info.
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
