package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

/**
 * Fills the track info fields from the item and the loaded info, then shows the info dialog.
 */
final class Audio297251$17 implements TrackInfoCallback {
	final Audio297251 owner;
	final AudioItem val$a;

	Audio297251$17(Audio297251 audio297251, AudioItem audioitem) {
		owner = audio297251;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.dismissLoadingDialog();
		owner.trackInfoTitle = val$a.title;
		// Null track info leaves artist, album and year as empty strings, never null.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is always cleared here; title and description come from the item, not from
		// trackinfo.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$a.description;
		owner.updateTrackInfoViews();
		owner.trackInfoShowing = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
