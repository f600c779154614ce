package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

final class Audio360898$17
implements TrackInfoListener
{
  final Audio360898 audio;
  final AudioItem item;

  Audio360898$17(Audio360898 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Fields are overwritten for every track, and empty strings replace missing info, so dialog 2
   * never shows values left over from an earlier track.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio360898.access$5300(this.audio);
    this.audio.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackArtist = trackInfo.artist;
      this.audio.trackAlbum = trackInfo.album;
      this.audio.trackYear = trackInfo.year;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    // Shoutcast text is always cleared, because this item's info never supplies it.
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    Audio360898.access$5100(this.audio);
    // The flag is set before dialog 2 is shown.
    this.audio.showingTrackInfo = true;
    Audio360898.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
