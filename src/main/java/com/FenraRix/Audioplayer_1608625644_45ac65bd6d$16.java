package com.FenraRix;

/**
 * Loader callback for one AudioItem. Results go to the activity's handleAudioResult.
 */
final class Audioplayer_1608625644_45ac65bd6d$16
	implements AudioLoader.AudioLoadListener
{
	final Audioplayer_1608625644_45ac65bd6d activity;
	final AudioItem item;

	Audioplayer_1608625644_45ac65bd6d$16(Audioplayer_1608625644_45ac65bd6d activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioResult result)
	{
		Audioplayer_1608625644_45ac65bd6d.handleAudioResult(activity, item, result);
	}

	@Override
	public final void onStatus(String errorMessage, int errorCode)
	{
		// Only error codes -3 and -1 record the message. Any other code leaves the activity's
		// errorMessage unchanged.
		if(errorCode == -3 ||
				errorCode == -1)
			activity.errorMessage = errorMessage;
	}
}
