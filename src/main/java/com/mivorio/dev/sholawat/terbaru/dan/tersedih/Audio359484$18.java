package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

final class Audio359484$18
    implements Runnable
{

  Audio359484$18(Audio359484 audio359484, AudioItem audioitem)
  {
    audio = audio359484;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    // Same result as a lookup that returned no info: only the item's title and description are
    // filled in.
    audio.removeDialog(3);
    Audio359484.access$5300(audio);
    Audio359484.access$5500(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio359484.access$5100(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

  final Audio359484 audio;
  final AudioItem item;
}
