package com.mivorio.dev886230.app1021315;

import android.widget.Toast;

final class Audio582362$19 implements Runnable {
    final Audio582362 this$0;

    Audio582362$19(Audio582362 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed and a toast is shown instead; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
