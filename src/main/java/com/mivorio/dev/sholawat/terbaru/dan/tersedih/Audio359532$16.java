package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

final class Audio359532$16 implements AudioItemRequest.ItemCallback {
   Audio359532$16(Audio359532 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   final Audio359532 owner;

   final AudioItem item;

   @Override
   public final void onResult(AudioItemResult result) {
      owner.onError(item, result);
   }

   @Override
   public final void onStatus(String htmlSource, int code) {
      // Codes -1 and -3 store the HTML source on the owner; -2 and any other code are ignored.
      switch(code) {
         case -1:
            owner.lastHtmlSource = htmlSource;
            return;
         case -2:
         default:
            return;
         case -3:
            owner.lastHtmlSource = htmlSource;
      }
   }
}
