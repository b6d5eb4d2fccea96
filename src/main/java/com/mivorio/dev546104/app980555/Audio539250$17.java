package com.mivorio.dev546104.app980555;

final class Audio539250$17 implements TrackInfoListener
   {
   final Audio539250 owner;
   final AudioItem item;

   Audio539250$17(Audio539250 paramAudio539250, AudioItem paramAudioItem)
      {
      owner = paramAudio539250;
      item = paramAudioItem;
      }

   @Override
   public final void onTrackInfo(TrackInfo paramMetadata) {
      // Dialog 3 is removed before the fields are filled, so it never shows alongside dialog 2.
      owner.removeDialog(3);
   
      owner.resetTrackInfo();
      owner.trackInfoTitle = item.title;
      // Null metadata still opens the info dialog, with artist, album and year set to empty
      // strings.
      if (paramMetadata != null)
      {
          owner.trackInfoArtist = paramMetadata.artist;
          owner.trackInfoAlbum = paramMetadata.album;
          owner.trackInfoYear = paramMetadata.year;
      }
      else
      {
          owner.trackInfoArtist = "";
          owner.trackInfoAlbum = "";
          owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      // The views are refreshed only after every field is set, and before showingTrackInfo is
      // raised and dialog 2 is shown.
      owner.updateTrackInfoViews();

      owner.showingTrackInfo = true;
      owner.dismissTrackInfoProgress();
      owner.showDialog(2);
   }
}
