package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.widget.Toast;

final class Audio360898$19
implements Runnable
{
  final Audio360898 audio;

  Audio360898$19(Audio360898 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the toast. A duration of 1 is Toast.LENGTH_LONG.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
