package com.mivorio.dev886230.app1021315;

final class Audio582359$18 implements Runnable {
   final Audio582359 this$0;
   final AudioItem item;

   Audio582359$18(Audio582359 activity, AudioItem item) {
      this.this$0 = activity;

      this.item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio582359.access$5300(this.this$0);
      Audio582359.access$5500(this.this$0);
      this.this$0.trackInfoTitle = this.item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      Audio582359.access$5100(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
