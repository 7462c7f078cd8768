package com.mivorio.dev886230.app1021315;

final class Audio582362$17 implements TrackInfoCallback {
    final Audio582362 this$0;
    final /* synthetic */ AudioItem val$ai;

    Audio582362$17(Audio582362 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$ai = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo ti) {
        this.this$0.removeDialog(3);
        this.this$0.cleanupTrackInfo();
        this.this$0.trackInfoTitle = this.val$ai.title;
        if (ti != null) {
            this.this$0.trackInfoArtist = ti.artist;
            this.this$0.trackInfoAlbum = ti.album;
            this.this$0.trackInfoYear = ti.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$ai.description;
        this.this$0.setTrackInfoItems();
        this.this$0.showingTrackInfo = true;
        this.this$0.setupTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
