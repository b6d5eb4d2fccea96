package com.mivorio.dev546104.app980555;

/**
 * Callback for loading a single item: failures may keep the returned HTML, and successes go on to
 * showing track info.
 */
final class Audio539249$16
  implements ItemLoader.ItemCallback
{
  final Audio539249 audio;
  final AudioItem item;
  
  Audio539249$16(Audio539249 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onItemError(String html, int errorCode)
  {
    // Only error codes -3 and -1 store the HTML; all other errors are dropped.
    if ((errorCode == -3) || (errorCode == -1)) {
      audio.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onItemLoaded(LoadedItem loadedItem)
  {
    Audio539249.showTrackInfo(audio, item, loadedItem);
  }
}
