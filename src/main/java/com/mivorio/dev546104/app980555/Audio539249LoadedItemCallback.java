/*
 * Connects StreamMetadataTask to the Audio539249 screen for one item. A loaded item goes to
 * showTrackInfo together with the item it was requested for, and the two status-page errors become
 * a remembered address and a toast.
 */
package com.mivorio.dev546104.app980555;

/**
 * Callback for a live stream's status: failures may keep the stream's address, and every result goes
 * on to showing track info.
 */
final class Audio539249LoadedItemCallback
  implements StreamMetadataTask.StreamMetadataCallback, StreamMetadataTask.ErrorCallback
{
  final Audio539249 audio;
  final AudioItem item;
  
  Audio539249LoadedItemCallback(Audio539249 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // Only these two error codes store the address, so it is not asked again, and tell the user;
    // all other errors are dropped.
    if ((errorCode == StreamMetadataTask.ERROR_NO_STATUS_PAGE) || (errorCode == StreamMetadataTask.ERROR_NOT_STATUS_LINE)) {
      audio.lastBadHtml = url;
      // This runs at once inside onError rather than being posted, and it removes dialog 3 before
      // the toast is shown.
      new Audio539249UnableToGetInfoRunnable(audio).run();
    }
  }
  
  @Override
  public final void onMetadataLoaded(LoadedItem loadedItem)
  {
    audio.showTrackInfo(item, loadedItem);
  }
}
