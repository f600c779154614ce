package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

final class Audio376383$16 implements AudioItemFetcher.ItemCallback {
    final Audio376383 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(AudioItemResult it) {
        Audio376383.access$3300(this.this$0, this.val$item, it);
    }

    @Override
    public final void onError(String errorMessage, int errorType) {
        // Only error types -3 and -1 keep the message, in lastBadHtml. Every other type is
        // ignored.
        switch (errorType) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = errorMessage;
            default:
        }
    }

    Audio376383$16(Audio376383 audio376383, AudioItem audioItem) {
        this.this$0 = audio376383;
        this.val$item = audioItem;
    }
}
