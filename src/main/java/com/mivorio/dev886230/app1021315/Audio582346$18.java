package com.mivorio.dev886230.app1021315;

final class Audio582346$18
	implements Runnable
{

	/**
	 * Same as the lookup result with no track info, but clearTrackInfoState runs before the fields
	 * are set rather than after.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTitleBlink();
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

	Audio582346$18(Audio582346 audio582346, AudioItem audioitem)
	{
		outer = audio582346;
		item = audioitem;
	}

	final Audio582346 outer;
	final AudioItem item;
}
