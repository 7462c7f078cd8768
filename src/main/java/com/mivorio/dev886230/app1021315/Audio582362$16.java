package com.mivorio.dev886230.app1021315;

final class Audio582362$16 implements TrackInfoLoader.Listener {
    final Audio582362 this$0;
    final /* synthetic */ AudioItem val$ai;

    Audio582362$16(Audio582362 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$ai = audioItem;
    }

    @Override
    public final void onError(String htmlResponse, int httpStatus) {
        switch (httpStatus) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = htmlResponse;
            default:
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 ti) {
        this.this$0.showTrackInfo2(this.val$ai, ti);
    }
}
