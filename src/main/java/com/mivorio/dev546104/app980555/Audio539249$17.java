package com.mivorio.dev546104.app980555;

final class Audio539249$17
  implements TrackInfoListener
{
  final Audio539249 audio;
  final AudioItem item;
  
  Audio539249$17(Audio539249 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The dialog with id 3 is removed before the info dialog (id 2) is shown.
    audio.removeDialog(3);
    Audio539249.clearTrackInfoState(audio);
    audio.infoTitle = item.title;
    // A null trackInfo leaves artist, album and year empty, so nothing from an earlier track
    // remains. Title and description always come from the item.
    if (trackInfo != null)
    {
      audio.infoArtist = trackInfo.artist;
      audio.infoAlbum = trackInfo.album;
      audio.infoYear = trackInfo.year;
    }
    else
    {
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoYear = "";
    }
    audio.infoComment = "";
    audio.infoDescription = item.description;
    Audio539249.updateTrackInfoView(audio);
    audio.showingTrackInfo = true;
    Audio539249.prepareTrackInfoDialog(audio);
    audio.showDialog(2);
  }
}
