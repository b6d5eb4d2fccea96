/*
 * Ends a failed track-info request on the Audio539249 screen without opening dialog 2; the
 * track-info fields are left untouched.
 */
package com.mivorio.dev546104.app980555;

import android.widget.Toast;

final class Audio539249UnableToGetInfoRunnable
  implements Runnable
{
  final Audio539249 audio;
  
  Audio539249UnableToGetInfoRunnable(Audio539249 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
