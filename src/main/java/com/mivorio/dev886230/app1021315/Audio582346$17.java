package com.mivorio.dev886230.app1021315;

final class Audio582346$17
	implements TrackInfoCallback
{

	/**
	 * A null result still opens dialog 2, with artist, album and year blank. The fields are
	 * refreshed before showDialog so the dialog shows the new values.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.resetTitleBlink();
		outer.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.clearTrackInfoState();
		outer.showDialog(2);
	}

	Audio582346$17(Audio582346 audio582346, AudioItem audioitem)
	{
		outer = audio582346;
		item = audioitem;
	}

	final Audio582346 outer;
	final AudioItem item;
}
