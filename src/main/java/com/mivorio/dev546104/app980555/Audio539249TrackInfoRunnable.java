/*
 * Leaves the Audio539249 screen in the same state as Audio539249TrackInfoCallback given a null
 * result, without waiting for any lookup.
 */
package com.mivorio.dev546104.app980555;

/**
 * Fallback that shows the info dialog with only the item's title and description. All other fields
 * are blank.
 */
final class Audio539249TrackInfoRunnable
  implements Runnable
{
  final Audio539249 audio;
  final AudioItem item;
  
  Audio539249TrackInfoRunnable(Audio539249 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.metadataTask = null;
    audio.pendingTrack = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Scroll is reset so the dialog opens at the top of the new text.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
