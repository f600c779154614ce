package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

/**
 * Shows only the item's title and description, with every other info field blank.
 */
final class Audio297251$18 implements Runnable {
	final Audio297251 owner;
	final AudioItem val$a;

	Audio297251$18(Audio297251 audio297251, AudioItem audioitem) {
		owner = audio297251;
		val$a = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.dismissLoadingDialog();
		// Here the dialog is prepared before the fields are set, whereas the loaded-info path
		// prepares it afterwards.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = val$a.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$a.description;
		owner.updateTrackInfoViews();
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
