package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

final class Audio376383$17 implements TrackInfoCallback {
    final Audio376383 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is replaced by dialog 2. Without track info, artist, album and year are
        // cleared, while title and description always come from the item.
        this.this$0.removeDialog(3);
        Audio376383.access$5300(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Audio376383.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio376383.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }

    Audio376383$17(Audio376383 audio376383, AudioItem audioItem) {
        this.this$0 = audio376383;
        this.val$item = audioItem;
    }
}
