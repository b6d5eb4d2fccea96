package com.mivorio.dev546104.app980555;

import android.widget.Toast;

final class Audio539249$19
  implements Runnable
{
  final Audio539249 audio;
  
  Audio539249$19(Audio539249 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
