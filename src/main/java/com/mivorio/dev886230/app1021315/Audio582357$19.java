package com.mivorio.dev886230.app1021315;

import android.widget.Toast;

final class Audio582357$19 implements Runnable {
    final Audio582357 outer;

    Audio582357$19(Audio582357 audio582346) {
        outer = audio582346;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the long toast, so the two never show together.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
