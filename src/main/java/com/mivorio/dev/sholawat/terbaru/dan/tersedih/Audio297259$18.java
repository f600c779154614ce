package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

/**
 * This shows the same dialog as Audio297259$17 but without track info: only the title and
 * description are filled in, and the other fields are blanked.
 */
final class Audio297259$18 implements Runnable {
  final /* synthetic */ Audio297259 outer;
  final /* synthetic */ AudioItem item;

  Audio297259$18(Audio297259 audio297259, AudioItem item) {
    outer = audio297259;
    this.item = item;
  }

  @Override
  public void run() {
    outer.removeDialog(3);
    outer.clearInfo();
    outer.monitorNetworkState();
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackYear = "";
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    outer.setActiveIcon();
    outer.trackInfoShowing = true;
    outer.showDialog(2);
  }
}
