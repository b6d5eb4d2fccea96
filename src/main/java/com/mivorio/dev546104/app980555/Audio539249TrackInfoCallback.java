/*
 * Receives the tag lookup result for one item and turns it into the Audio539249 screen's
 * track-info fields, then opens dialog 2. Clearing metadataTask and pendingTrack tells the screen
 * that no lookup is still running.
 */
package com.mivorio.dev546104.app980555;

final class Audio539249TrackInfoCallback
  implements TrackInfoListener
{
  final Audio539249 audio;
  final AudioItem item;
  
  Audio539249TrackInfoCallback(Audio539249 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The dialog with id 3 is removed before the info dialog (id 2) is shown.
    audio.removeDialog(3);
    // Cleared before the fields are filled, so the screen no longer treats the lookup as in
    // progress while the dialog opens.
    audio.metadataTask = null;
    audio.trackInfoTitle = item.title;
    // A null trackInfo leaves artist, album and year empty, so nothing from an earlier track
    // remains. Title and description always come from the item.
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // The new track's info starts scrolled to the top, not where the previous info was left.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.pendingTrack = null;
    audio.showDialog(2);
  }
}
