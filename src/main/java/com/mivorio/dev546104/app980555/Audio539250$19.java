package com.mivorio.dev546104.app980555;

import android.widget.Toast;

final class Audio539250$19 implements Runnable
   {
   final Audio539250 owner;

   Audio539250$19(Audio539250 paramAudio539250){
      owner = paramAudio539250;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed and a long toast is shown instead of track info.
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
   }
}
