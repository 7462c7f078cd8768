package com.mivorio.dev886230.app1021315;

import android.widget.Toast;

final class Audio582346$19
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dialog 3 is closed before the message. The 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	Audio582346$19(Audio582346 audio582346)
	{
		outer = audio582346;
	}

	final Audio582346 outer;
}
