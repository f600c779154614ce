package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.widget.Toast;

final class Audio362860$19
  implements Runnable
{
  final Audio362860 this$0;

  Audio362860$19(Audio362860 paramAudio362860)
  {
    this.this$0 = paramAudio362860;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // Removes dialog 3 and reports the failure with a long toast (1 is Toast.LENGTH_LONG).
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
