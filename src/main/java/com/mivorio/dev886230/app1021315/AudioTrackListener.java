package com.mivorio.dev886230.app1021315;

// implements "anonymous" Callbacks.Listener
final class AudioTrackListener implements Callbacks.Listener {

    AudioTrackListener(Audio582365 parent, AudioItem playlistItem) {
        owner = parent;
        item = playlistItem;
    }

    @Override
    public final void onTrackInfo(TrackInfoResult trackInfo) {
        owner.showTrackInfoDialog(item, trackInfo);
    }

    @Override
    public final void onError(String s, int errCode) {
        // Only codes -3 and -1 store s in lastBad7Html; all other codes are ignored.
        if (errCode == -3 || errCode == -1)
            owner.lastBad7Html = s;
    }

    final Audio582365 owner;
    final AudioItem item;

}
