package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

/** Handles the result of attempting to get the track item. */
final class Audio297259$16 implements AudioItemListener.ItemCallback {
  final /* synthetic */ Audio297259 outer;
  final /* synthetic */ AudioItem item;

  Audio297259$16(Audio297259 audio297259, AudioItem item) {
    outer = audio297259;
    this.item = item;
  }

  @Override
  public void onResult(AudioItemResult result) {
    outer.handleItemResult(item, result);
  }

  @Override
  public void onError(String html, int callback) {
    // Only callback codes -3 and -1 keep the HTML in lastBadHtml; other codes are ignored.
    if (callback == -3 || callback == -1)
      outer.lastBadHtml = html;
  }
}
