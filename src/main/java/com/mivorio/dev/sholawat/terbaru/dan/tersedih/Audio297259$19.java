package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.widget.Toast;

/**
 * Used when track info cannot be had: closes dialog 3 and shows a long toast.
 */
final class Audio297259$19 implements Runnable {
  final /* synthetic */ Audio297259 outer;

  Audio297259$19(Audio297259 audio297259) {
    outer = audio297259;
  }

  @Override
  public void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
