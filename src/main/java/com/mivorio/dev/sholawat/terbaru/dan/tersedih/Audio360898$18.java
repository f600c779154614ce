package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

final class Audio360898$18
implements Runnable
{
  final Audio360898 audio;
  final AudioItem item;

  Audio360898$18(Audio360898 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Fallback that shows dialog 2 with only the item's title and description. All other track
   * fields are cleared so no earlier values remain.
   */
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio360898.access$5300(this.audio);
    Audio360898.access$5500(this.audio);
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    Audio360898.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
