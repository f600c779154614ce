package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

final class Audio359532$18 implements Runnable {
   Audio359532$18(Audio359532 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   final Audio359532 owner;

   final AudioItem item;

   @Override
   public final void run() {
      // Same display path as the track-info callback, but artist, album and year are always
      // blanked. Fields are set before refreshTrackInfo, and dialog 3 is removed before dialog 2
      // is shown.
      owner.removeDialog(3);
      owner.updateTrackInfoView();
      owner.hideOldListView();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.refreshTrackInfo();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
