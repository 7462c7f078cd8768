package com.mivorio.dev886230.app1021315;

import android.widget.Toast;

final class Audio582359$19 implements Runnable {
   final Audio582359 this$0;

   Audio582359$19(Audio582359 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Removes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
