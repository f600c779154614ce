package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

final class Audio359484$17
    implements TrackInfoCallback
{

  Audio359484$17(Audio359484 audio359484, AudioItem audioitem)
  {
    audio = audio359484;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the collected fields.
    audio.removeDialog(3);
    Audio359484.access$5300(audio);
    audio.trackInfoTitle = item.title;
    // Without track info, the artist, album and year are empty strings rather than null.
    if (trackinfo != null)
    {
      audio.trackInfoArtist = trackinfo.artist;
      audio.trackInfoAlbum = trackinfo.album;
      audio.trackInfoYear = trackinfo.year;
    } else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio359484.access$5100(audio);
    audio.showingTrackInfo = true;
    Audio359484.access$5500(audio);
    audio.showDialog(2);
  }

  final Audio359484 audio;
  final AudioItem item;
}
