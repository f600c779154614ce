package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.widget.Toast;

final class Audio376383$19 implements Runnable {
    final Audio376383 this$0;

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Removes dialog 3 and shows a long toast saying track info could not be fetched.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio376383$19(Audio376383 audio376383) {
        this.this$0 = audio376383;
    }
}
