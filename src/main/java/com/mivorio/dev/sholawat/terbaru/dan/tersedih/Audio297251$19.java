package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.widget.Toast;

final class Audio297251$19 implements Runnable {
	final Audio297251 owner;

	   Audio297251$19(Audio297251 audio297251) {
	      owner = audio297251;
	   }

	   @Override
	   public final void run() {
	      owner.removeDialog(3);
	      // Duration 1 is Toast.LENGTH_LONG.
	      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	   }
	}
