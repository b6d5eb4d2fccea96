/*
 * Carries one StreamMetadataTask outcome for an item back to the Audio539252 screen. Loaded
 * metadata goes to showTrackInfo with the requested item, and status-page failures go to
 * Audio539252UnableToGetInfoRunnable.
 */
package com.mivorio.dev546104.app980555;

final class Audio539252LoadedItemCallback implements StreamMetadataTask.StreamMetadataCallback, StreamMetadataTask.ErrorCallback
   {
   final Audio539252 owner;
   final AudioItem item;

   Audio539252LoadedItemCallback(Audio539252 owner, AudioItem item)
      {
      this.owner = owner;
      this.item = item;
      }

   @Override
   public final void onMetadataLoaded(LoadedItem loadedItem) {
      owner.showTrackInfo(item, loadedItem);
   }

   @Override
   public final void onError(String url, int errorCode) {
      // Only these two error codes keep the failing stream in owner.lastBadHtml, so it is not asked
      // again, and tell the user; any other code is ignored.
      if(errorCode == StreamMetadataTask.ERROR_NO_STATUS_PAGE || errorCode == StreamMetadataTask.ERROR_NOT_STATUS_LINE){
         owner.lastBadHtml = url;
         // This runs directly inside onError, so the toast is requested before onError returns.
         new Audio539252UnableToGetInfoRunnable(owner).run();
      }
   }
}
