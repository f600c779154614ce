package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.widget.Toast;

final class Audio359532$19 implements Runnable {
   Audio359532$19(Audio359532 owner) {
      this.owner = owner;
   }

   final Audio359532 owner;

   @Override
   public final void run() {
      owner.removeDialog(3);
      // 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
   }
}
