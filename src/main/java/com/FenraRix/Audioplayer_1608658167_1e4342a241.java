package com.FenraRix;

import android.content.Intent;

/**
 * Player screen of the 1608658167 rendition.
 */
public class Audioplayer_1608658167_1e4342a241 extends AudioplayerActivity
{
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    boolean trackInfoReady;

    public Audioplayer_1608658167_1e4342a241()
    {
        super(Audioplayer_1608658167_1e4342a241_PlaylistManager.class,
                Audioplayer_1608658167_1e4342a241_PlaylistManager.getPrefix(),
                new int[] {R.string.track_title, R.string.track_artist, R.string.track_album,
                        R.string.track_year, R.string.track_comment, R.string.track_description});
    }

    void onAudioLoaded(AudioItem item, AudioResult audioResult)
    {
        onTrackLoaded(item, audioResult, errorMessage);
    }

    void stopLoadingTrackInfo()
    {
        stopTrackInfoRead();
    }

    void updateTrackInfo()
    {
        refreshTrackInfoViews();
    }

    void postInvalidate()
    {
        redrawTrackList();
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1608658167_1e4342a241_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_1608658167_1e4342a241_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1608658167_1e4342a241_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding()
    {
        return Audioplayer_1608658167_1e4342a241_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isExpanding()
    {
        return Audioplayer_1608658167_1e4342a241_PlaylistManager.isExpanding(this);
    }

    @Override
    AudioLoader.AudioLoadListener createLoadListener(AudioItem item)
    {
        return new Audioplayer_1608658167_1e4342a241$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item)
    {
        return new Audioplayer_1608658167_1e4342a241$17(this, item);
    }

    @Override
    Runnable createNoTrackInfo(AudioItem item)
    {
        return new Audioplayer_1608658167_1e4342a241$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure()
    {
        return new Audioplayer_1608658167_1e4342a241$19(this);
    }

    @Override
    String[] getTrackInfoValues()
    {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription};
    }

    @Override
    boolean isTrackInfoReady()
    {
        return trackInfoReady;
    }
}
