package com.FenraRix;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the track-info dialog.
 */
final class Audioplayer_1608625644_45ac65bd6d$19
	implements Runnable
{
	final Audioplayer_1608625644_45ac65bd6d activity;

	Audioplayer_1608625644_45ac65bd6d$19(Audioplayer_1608625644_45ac65bd6d activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
