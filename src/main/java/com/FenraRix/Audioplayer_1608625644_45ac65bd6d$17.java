package com.FenraRix;

/**
 * Fills the activity's track-info fields for one item. It removes dialog 3 and then shows dialog
 * 2.
 */
final class Audioplayer_1608625644_45ac65bd6d$17
	implements TrackInfoListener
{
	final Audioplayer_1608625644_45ac65bd6d activity;
	final AudioItem item;

	Audioplayer_1608625644_45ac65bd6d$17(Audioplayer_1608625644_45ac65bd6d activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Audioplayer_1608625644_45ac65bd6d.resetDialogState(activity);
		activity.trackInfoName = item.title;

		// A null trackInfo sets title, artist and album to empty strings, so values from an
		// earlier item are not shown. Name and path always come from the item.
		if (trackInfo != null)
		{
			activity.trackInfoTitle = trackInfo.title;
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
		}
		else
			activity.trackInfoTitle = (activity.trackInfoArtist = (activity.trackInfoAlbum = ""));

		activity.trackInfoComment = "";
		activity.trackInfoPath = item.url;
		// Views are refreshed only after all fields are set. updateDisplay runs after
		// trackInfoShown is true.
		Audioplayer_1608625644_45ac65bd6d.refreshViews(activity);
		activity.trackInfoShown = true;
		Audioplayer_1608625644_45ac65bd6d.updateDisplay(activity);
		activity.showDialog(2);
	}
}
