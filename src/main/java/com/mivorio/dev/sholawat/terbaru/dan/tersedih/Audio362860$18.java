package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

final class Audio362860$18
  implements Runnable
{
  final Audio362860 this$0;
  final AudioItem val$item;

  Audio362860$18(Audio362860 paramAudio362860, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio362860;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    // Here the dialog is prepared before the fields are set. Artist, album and year are always
    // empty, since no lookup result exists.
    this.this$0.prepareTrackDialog();

    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";

    this.this$0.trackDescription = this.val$item.description;

    this.this$0.updateTrackViews();
    this.this$0.showingTrackInfo = true;

    this.this$0.showDialog(2);
  }
}
