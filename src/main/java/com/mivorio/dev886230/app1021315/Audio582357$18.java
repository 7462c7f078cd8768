package com.mivorio.dev886230.app1021315;

final class Audio582357$18 implements Runnable {
    final Audio582357 outer;
    final AudioItem item;

    Audio582357$18(Audio582357 audio582346, AudioItem audioitem) {
        outer = audio582346;
        item = audioitem;
    }

    /**
     * Same as the lookup result with no track info, except that clearTrackInfoState runs before
     * the fields are filled rather than after.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.clearTrackInfoState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
