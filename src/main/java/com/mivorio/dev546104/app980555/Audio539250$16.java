package com.mivorio.dev546104.app980555;

final class Audio539250$16 implements StreamMetadataTask.StreamMetadataCallback, StreamMetadataTask.ErrorCallback
   {
   final Audio539250 owner;
   final AudioItem item;

   Audio539250$16(Audio539250 paramAudio539250, AudioItem paramAudioItem)
      {
      owner = paramAudio539250;
      item = paramAudioItem;
      }

   @Override
   public final void onMetadataLoaded(LoadedItem paramLoadedItem) {
      owner.showTrackInfo(item, paramLoadedItem);
   }

   @Override
   public final void onError(String s, int i) {
      // Only error codes -3 and -1 keep the failing stream in owner.lastBadHtml, so it is not asked
      // again, and tell the user; any other code is ignored.
      if(i == -3 || i == -1){
         owner.lastBadHtml = s;
         new Audio539250$19(owner).run();
      }
   }
}
