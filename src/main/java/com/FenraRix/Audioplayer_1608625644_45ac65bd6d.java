package com.FenraRix;

import android.content.Intent;

/**
 * Player screen of the 1608625644 rendition.
 */
public class Audioplayer_1608625644_45ac65bd6d extends AudioplayerActivity
{
	String errorMessage;
	String trackInfoName;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoComment;
	String trackInfoPath;
	boolean trackInfoShown;

	public Audioplayer_1608625644_45ac65bd6d()
	{
		super(Audioplayer_1608625644_45ac65bd6d_PlaylistManager.class,
				Audioplayer_1608625644_45ac65bd6d_PlaylistManager.getActionPrefix(),
				new int[] {R.string.track_name, R.string.track_title, R.string.track_artist,
						R.string.track_album, R.string.track_comment, R.string.track_path});
	}

	static void handleAudioResult(Audioplayer_1608625644_45ac65bd6d activity, AudioItem item, AudioResult result)
	{
		activity.onTrackLoaded(item, result, activity.errorMessage);
	}

	static void resetDialogState(Audioplayer_1608625644_45ac65bd6d activity)
	{
		activity.stopTrackInfoRead();
	}

	static void refreshViews(Audioplayer_1608625644_45ac65bd6d activity)
	{
		activity.refreshTrackInfoViews();
	}

	static void updateDisplay(Audioplayer_1608625644_45ac65bd6d activity)
	{
		activity.redrawTrackList();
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
		return new Audioplayer_1608625644_45ac65bd6d$16(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item)
	{
		return new Audioplayer_1608625644_45ac65bd6d$17(this, item);
	}

	@Override
	Runnable createNoTrackInfo(AudioItem item)
	{
		return new Audioplayer_1608625644_45ac65bd6d$18(this, item);
	}

	@Override
	Runnable createTrackInfoFailure()
	{
		return new Audioplayer_1608625644_45ac65bd6d$19(this);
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
}
