package com.FenraRix;

/**
 * Shows dialog 2 for the item with only its name and path. The title, artist, album and comment
 * fields are empty.
 */
final class Audioplayer_1608625644_45ac65bd6d$18
	implements Runnable
{
	final Audioplayer_1608625644_45ac65bd6d activity;
	final AudioItem item;

	Audioplayer_1608625644_45ac65bd6d$18(Audioplayer_1608625644_45ac65bd6d activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audioplayer_1608625644_45ac65bd6d.resetDialogState(activity);
		activity.trackInfoName = item.title;
		activity.trackInfoTitle = (activity.trackInfoArtist = (activity.trackInfoAlbum = ""));
		activity.trackInfoComment = "";
		activity.trackInfoPath = item.url;
		Audioplayer_1608625644_45ac65bd6d.refreshViews(activity);
		activity.trackInfoShown = true;
		Audioplayer_1608625644_45ac65bd6d.updateDisplay(activity);
		activity.showDialog(2);
	}

}
