package com.mivorio.dev546104.app980555;

import android.widget.Toast;

final class Audio539252$19 implements Runnable
   {
   final Audio539252 owner;

   Audio539252$19(Audio539252 paramAudio539252){
      owner = paramAudio539252;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed and a long toast is shown instead of track info.
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
   }
}
