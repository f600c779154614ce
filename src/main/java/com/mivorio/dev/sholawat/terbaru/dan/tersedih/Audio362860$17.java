package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

final class Audio362860$17
  implements PlaylistCallback
{
  final Audio362860 this$0;
  final AudioItem val$item;

  Audio362860$17(Audio362860 paramAudio362860, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio362860;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(PlaylistInfo result)
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();

    this.this$0.trackTitle = this.val$item.title;
    // A null result blanks artist, album and year rather than keeping the previous track's values.
    if (result != null) {
      this.this$0.trackArtist = result.artist;
      this.this$0.trackAlbum = result.album;
      this.this$0.trackYear = result.year;
    } else {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackShoutcast = "";

    this.this$0.trackDescription = this.val$item.description;

    this.this$0.updateTrackViews();
    this.this$0.showingTrackInfo = true;

    // Fields are set and views updated before dialog 2 is prepared and shown, after dialog 3 was
    // removed.
    this.this$0.prepareTrackDialog();
    this.this$0.showDialog(2);
  }
}
