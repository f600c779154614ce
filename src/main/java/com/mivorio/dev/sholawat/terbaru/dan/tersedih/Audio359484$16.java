package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

final class Audio359484$16
    implements AudioItemResolver.ItemCallback
{

  Audio359484$16(Audio359484 audio359484, AudioItem audioitem)
  {
    audio = audio359484;
    item = audioitem;
  }

  @Override
  public final void onResult(AudioItemResult audioitemresult)
  {
    Audio359484.access$3300(audio, item, audioitemresult);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only error codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
    if (i == -3 || i == -1)
      audio.lastBadHtml = s;
  }

  final Audio359484 audio;
  final AudioItem item;
}
