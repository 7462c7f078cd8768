package com.mivorio.dev886230.app1021315;

final class AudioTrackInfoRunnable implements Runnable {

    AudioTrackInfoRunnable(Audio582365 parent, AudioItem playlistItem) {
        owner = parent;
        item = playlistItem;
    }

    @Override
    public final void run() {
        // This follows the same steps as AudioTrackInfoCallback with no track info, except that
        // updateTrackInfoButtons runs before the fields are filled.
        owner.removeDialog(3);
        owner.playlistItemChanged();
        owner.updateTrackInfoButtons();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.fillTrackInfo();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio582365 owner;
    final AudioItem item;

}
