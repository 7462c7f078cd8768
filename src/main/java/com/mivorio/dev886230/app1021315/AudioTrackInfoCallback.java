package com.mivorio.dev886230.app1021315;

final class AudioTrackInfoCallback implements TrackInfoCallback {

    AudioTrackInfoCallback(Audio582365 parent, AudioItem playlistItem) {
        owner = parent;
        item = playlistItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Every owner field must be set before fillTrackInfo runs.
		owner.removeDialog(3);
		owner.playlistItemChanged();
		owner.trackInfoTitle = item.title;
		// A null trackInfo still shows dialog 2, with the artist, album and year left empty.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.fillTrackInfo();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoButtons();
		owner.showDialog(2);

	}  // onTrackInfo

	final Audio582365 owner;
	final AudioItem item;

}
