package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.widget.Toast;

final class Audio359484$19
    implements Runnable
{

  Audio359484$19(Audio359484 audio359484)
  {
    audio = audio359484;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio359484 audio;
}
