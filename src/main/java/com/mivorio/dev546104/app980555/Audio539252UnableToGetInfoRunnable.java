/*
 * Ends a failed Audio539252 track-info request with a toast instead of the info dialog;
 * trackInfoTask and trackInfoItem are left as they are.
 */
package com.mivorio.dev546104.app980555;

import android.widget.Toast;

final class Audio539252UnableToGetInfoRunnable implements Runnable
   {
   final Audio539252 owner;

   Audio539252UnableToGetInfoRunnable(Audio539252 owner){
      this.owner = owner;
   }

   @Override
   public final void run() {
      // The progress dialog is removed and a long toast is shown instead of track info.
      owner.removeDialog(Audio539252.TASK_PROGRESS_DIALOG);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
