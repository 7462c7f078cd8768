package com.mivorio.dev886230.app1021315;

final class Audio582359$16 implements Callbacks.Listener {
   final Audio582359 this$0;
   final AudioItem item;

   Audio582359$16(Audio582359 activity, AudioItem item) {
      this.this$0 = activity;

      this.item = item;
   }

   @Override
   public final void onSuccess(TrackInfo2 info) {
      Audio582359.access$3300(this.this$0, this.item, info);
   }

   @Override
   public final void onError(String error, int code) {
      // Only codes -3 and -1 keep the error text in lastBadHtml. All other codes are ignored.
      if((code == -3) || (code == -1)) {
         this.this$0.lastBadHtml = error;
      }

   }
}
