package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

/**
 * Callback bound to one audio item; a result shows that item's track info.
 */
final class Audio297251$16 implements AudioItemListener.ItemCallback {
	final Audio297251 owner;
	final AudioItem val$a;

	Audio297251$16(Audio297251 audio297251, AudioItem audioitem) {
		owner = audio297251;
		val$a = audioitem;
	}

	@Override
	public final void onResult(AudioItemResult audioitemresult) {
		Audio297251.showTrackInfo(owner, val$a, audioitemresult);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -1 and -3 keep the returned html in lastBadHtml; other codes are ignored.
		switch (errorCode) {
			default :
				break;

			case -1:
			case -3:
				owner.lastBadHtml = html;
				break;
		}
	}
}
