package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

final class Audio362860$16
  implements PlaylistItemLoader.PlaylistListener
{
  final Audio362860 this$0;
  final AudioItem val$item;

  Audio362860$16(Audio362860 paramAudio362860, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio362860;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onError(String error, int errorCode) {
    // Only codes -3 and -1 keep the error text in lastBadHtml; all other codes are ignored.
    switch (errorCode) {
    case -3:
    case -1:
      this.this$0.lastBadHtml = error;
      break;
    default:
      break;
    }
  }

  @Override
  public final void onItemLoaded(PlaylistItem item) {
	  this.this$0.showTrackInfo(this.val$item, item);
  }
}
