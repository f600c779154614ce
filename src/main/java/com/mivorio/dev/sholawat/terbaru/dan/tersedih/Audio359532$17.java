package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

final class Audio359532$17 implements TrackInfoCallback {
   Audio359532$17(Audio359532 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   final Audio359532 owner;

   final AudioItem item;

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Removes dialog 3 before showing dialog 2. A null trackInfo blanks artist, album and year,
      // and the Shoutcast field is always blanked.
      owner.removeDialog(3);
      owner.updateTrackInfoView();
      // All fields are assigned before refreshTrackInfo so it sees the new values.
      owner.trackInfoTitle = item.title;
      if(trackInfo != null) {
         owner.trackInfoArtist = trackInfo.artist;
         owner.trackInfoAlbum = trackInfo.album;
         owner.trackInfoYear = trackInfo.year;
      } else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }

      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.refreshTrackInfo();
      owner.showingTrackInfo = true;
      owner.hideOldListView();
      owner.showDialog(2);
   }
}
