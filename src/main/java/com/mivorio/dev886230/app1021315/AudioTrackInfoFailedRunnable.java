package com.mivorio.dev886230.app1021315;

import android.widget.Toast;

final class AudioTrackInfoFailedRunnable implements Runnable {

    AudioTrackInfoFailedRunnable(Audio582365 parent) {
        owner = parent;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast, as in the other track-info handlers.
        owner.removeDialog(3);
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, duration);
        toast.show();
    }

    final Audio582365 owner;

}
