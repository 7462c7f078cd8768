package com.mivorio.dev886230.app1021315;

/**
 * Failures with code -3 or -1 keep the text in lastBadHtml. All other failures are dropped.
 */
final class Audio582357$16 implements Callbacks.Listener {
    final Audio582357 outer;
    final AudioItem item;

    Audio582357$16(Audio582357 audio582346, AudioItem audioitem) {
        outer = audio582346;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        outer.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onFailed(String s, int i) {
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }
}
