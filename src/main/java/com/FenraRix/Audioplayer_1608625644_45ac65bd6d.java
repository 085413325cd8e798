/*
 * Player screen that hands the shared AudioplayerActivity its playlist manager class, action
 * prefix and six track-info label ids, and routes playlist lookups to that manager's static
 * methods. The nested listeners are what the activity's factory methods return for each AudioItem.
 * LoadListener passes each load result to onTrackLoaded together with the last error message.
 * InfoListener and NoTrackInfo close the progress dialog, fill all six track-info fields, refresh
 * the views, set trackInfoShown, redraw the list and open the track-info dialog. TrackInfoFailure
 * only closes the progress dialog and shows a toast.
 */
package com.FenraRix;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen of the 1608625644 rendition.
 */
public class Audioplayer_1608625644_45ac65bd6d extends AudioplayerActivity
{
	/**
	 * Last failure text stored by LoadListener.onStatus and passed to onTrackLoaded with each
	 * result.
	 */
	String errorMessage;
	/**
	 * Together with the next five fields, these are the values getTrackInfoValues returns, in the
	 * order of the label ids given to the superclass.
	 */
	String trackInfoName;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoComment;
	String trackInfoPath;
	/**
	 * Returned by isTrackInfoReady; set true once InfoListener or NoTrackInfo has filled every
	 * field.
	 */
	boolean trackInfoShown;

	public Audioplayer_1608625644_45ac65bd6d()
	{
		// The label ids pair by index with getTrackInfoValues: name, title, artist, album,
		// comment, path.
		super(Audioplayer_1608625644_45ac65bd6d_PlaylistManager.class,
				Audioplayer_1608625644_45ac65bd6d_PlaylistManager.getActionPrefix(),
				new int[] {R.string.track_name, R.string.track_title, R.string.track_artist,
						R.string.track_album, R.string.track_comment, R.string.track_path});
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audioplayer_1608625644_45ac65bd6d_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audioplayer_1608625644_45ac65bd6d_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1608625644_45ac65bd6d_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding()
	{
		return Audioplayer_1608625644_45ac65bd6d_PlaylistManager.isLoading(this);
	}

	@Override
	boolean isExpanding()
	{
		return Audioplayer_1608625644_45ac65bd6d_PlaylistManager.isExpanding(this);
	}

	@Override
	AudioLoader.AudioLoadListener createLoadListener(AudioItem item)
	{
		return new LoadListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item)
	{
		return new InfoListener(this, item);
	}

	@Override
	Runnable createNoTrackInfo(AudioItem item)
	{
		return new NoTrackInfo(this, item);
	}

	@Override
	Runnable createTrackInfoFailure()
	{
		return new TrackInfoFailure(this);
	}

	@Override
	String[] getTrackInfoValues()
	{
		return new String[] {trackInfoName, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoComment, trackInfoPath};
	}

	@Override
	boolean isTrackInfoReady()
	{
		return trackInfoShown;
	}

	/**
	 * Loader callback for one AudioItem. Results go to the activity's onTrackLoaded.
	 */
	static final class LoadListener
		implements AudioLoader.AudioLoadListener
	{
		final Audioplayer_1608625644_45ac65bd6d activity;
		final AudioItem item;

		LoadListener(Audioplayer_1608625644_45ac65bd6d activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onLoaded(AudioResult result)
		{
			// AudioLoader's failure path calls onStatus before onLoaded with a null file, so the
			// message for that failure is already in errorMessage here.
			activity.onTrackLoaded(item, result, activity.errorMessage);
		}

		@Override
		public final void onStatus(String errorMessage, int errorCode)
		{
			// The shown loader reports failures only with these two codes; any other code leaves
			// the earlier message in place.
			if(errorCode == -3 ||
					errorCode == -1)
				activity.errorMessage = errorMessage;
		}
	}

	/**
	 * Fills the activity's track-info fields for one item. It removes the progress dialog and then shows
	 * the track-info dialog.
	 */
	static final class InfoListener
		implements TrackInfoListener
	{
		final Audioplayer_1608625644_45ac65bd6d activity;
		final AudioItem item;

		InfoListener(Audioplayer_1608625644_45ac65bd6d activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			activity.removeDialog(PROGRESS_DIALOG);
			activity.stopTrackInfoRead();
			// The name row always shows the playlist item's title, not a tag read from the file.
			activity.trackInfoName = item.title;

			// TrackInfo passes null when the file has no title, artist, album, genre or year tag;
			// the three tag fields then become empty.
			if (trackInfo != null)
			{
				activity.trackInfoTitle = trackInfo.title;
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
			}
			else
				activity.trackInfoTitle = (activity.trackInfoArtist = (activity.trackInfoAlbum = ""));

			// Comment is always blank, and the path row shows the item's URL rather than a local
			// file.
			activity.trackInfoComment = "";
			activity.trackInfoPath = item.url;
			// Views are refreshed only after all fields are set. redrawTrackList runs after
			// trackInfoShown is true.
			activity.refreshTrackInfoViews();
			activity.trackInfoShown = true;
			activity.redrawTrackList();
			activity.showDialog(TRACK_INFO_DIALOG);
		}
	}

	/**
	 * Shows the track-info dialog for the item with only its name and path. The title, artist, album and comment
	 * fields are empty.
	 */
	static final class NoTrackInfo
		implements Runnable
	{
		final Audioplayer_1608625644_45ac65bd6d activity;
		final AudioItem item;

		NoTrackInfo(Audioplayer_1608625644_45ac65bd6d activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// Same sequence as InfoListener given null tags, used when there is no tag read for
			// the item.
			activity.removeDialog(PROGRESS_DIALOG);
			activity.stopTrackInfoRead();
			activity.trackInfoName = item.title;
			// Chained assignment: album gets "", artist takes album's value, then title takes
			// artist's, so all three end empty.
			activity.trackInfoTitle = (activity.trackInfoArtist = (activity.trackInfoAlbum = ""));
			activity.trackInfoComment = "";
			activity.trackInfoPath = item.url;
			activity.refreshTrackInfoViews();
			activity.trackInfoShown = true;
			activity.redrawTrackList();
			activity.showDialog(TRACK_INFO_DIALOG);
		}

	}

	/**
	 * Removes the progress dialog and shows a long toast instead of the track-info dialog.
	 */
	static final class TrackInfoFailure
		implements Runnable
	{
		final Audioplayer_1608625644_45ac65bd6d activity;

		TrackInfoFailure(Audioplayer_1608625644_45ac65bd6d activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			// Neither stops the read nor sets trackInfoShown, so isTrackInfoReady keeps whatever
			// value it had before.
			activity.removeDialog(PROGRESS_DIALOG);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	}
}
