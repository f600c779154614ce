package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

/** Shows the track info dialog once the track info has been received. */
final class Audio297259$17 implements TrackInfoCallback {
  final /* synthetic */ Audio297259 outer;
  final /* synthetic */ AudioItem item;

  Audio297259$17(Audio297259 audio297259, AudioItem item) {
    outer = audio297259;
    this.item = item;
  }

  @Override
  public void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
    // year, so values from an earlier track are not shown.
    outer.removeDialog(3);
    outer.clearInfo();
    outer.trackTitle = item.title;
    if (trackInfo != null) {
      outer.trackArtist = trackInfo.artist;
      outer.trackAlbum = trackInfo.album;
      outer.trackYear = trackInfo.year;
    } else {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    outer.setActiveIcon();
    outer.trackInfoShowing = true;
    outer.monitorNetworkState();
    outer.showDialog(2);
  }
}
