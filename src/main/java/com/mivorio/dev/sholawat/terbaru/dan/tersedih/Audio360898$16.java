package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

/**
 * Listener for loading one AudioItem. It holds references to both the screen and the item.
 */
final class Audio360898$16
implements ItemLoader.Listener
{
  final Audio360898 audio;
  final AudioItem item;

  Audio360898$16(Audio360898 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onItemLoaded(ItemData itemData)
  {
    Audio360898.access$3300(this.audio, this.item, itemData);
  }

  @Override
  public final void onItemError(String source, int code)
  {
    // Only codes -3 and -1 record the source. Every other error code is ignored.
    if (code != -3 && code != -1)
    {
      return;
    }
    this.audio.lastHtmlSource = source;
  }
}
