package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are cleared so
 * values from an earlier track do not remain.
 */
final class Audio376383$18 implements Runnable {
    final Audio376383 this$0;
    final AudioItem val$item;

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio376383.access$5300(this.this$0);
        Audio376383.access$5500(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Audio376383.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

    Audio376383$18(Audio376383 audio376383, AudioItem audioItem) {
        this.this$0 = audio376383;
        this.val$item = audioItem;
    }
}
