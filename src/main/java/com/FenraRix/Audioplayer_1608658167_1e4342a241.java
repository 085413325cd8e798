/*
 * Player screen that gives the shared AudioplayerActivity its playlist manager class, prefix and
 * six track-info label ids, and forwards playlist lookups and state queries to that manager's
 * static methods. The nested classes are what the activity's factory methods return for each
 * AudioItem. LoadListener forwards each load result to onTrackLoaded together with the last stored
 * error message. InfoListener and NoTrackInfo close the progress dialog, fill the six track
 * fields, refresh the views, set trackInfoReady, redraw the list and open the track-info dialog,
 * while TrackInfoFailure only closes the progress dialog and shows a toast.
 */
package com.FenraRix;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen of the 1608658167 rendition.
 */
public class Audioplayer_1608658167_1e4342a241 extends AudioplayerActivity
{
    /**
     * Last failure text stored by LoadListener.onStatus and handed to onTrackLoaded with every
     * later result.
     */
    String errorMessage;
    /**
     * With the next five fields, the values getTrackInfoValues returns, ordered to match the label
     * ids passed to the superclass.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    /**
     * Returned by isTrackInfoReady; becomes true once InfoListener or NoTrackInfo has filled every
     * field.
     */
    boolean trackInfoReady;

    public Audioplayer_1608658167_1e4342a241()
    {
        // Label ids pair by index with getTrackInfoValues: title, artist, album, year, comment,
        // description.
        super(Audioplayer_1608658167_1e4342a241_PlaylistManager.class,
                Audioplayer_1608658167_1e4342a241_PlaylistManager.getPrefix(),
                new int[] {R.string.track_title, R.string.track_artist, R.string.track_album,
                        R.string.track_year, R.string.track_comment, R.string.track_description});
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
        return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription};
    }

    @Override
    boolean isTrackInfoReady()
    {
        return trackInfoReady;
    }

    /**
     * Loader callback for one AudioItem; it stores failure text on the owner and forwards the
     * result to onTrackLoaded.
     */
    static final class LoadListener implements AudioLoader.AudioLoadListener
    {
        final Audioplayer_1608658167_1e4342a241 owner;
        final AudioItem item;

        LoadListener(Audioplayer_1608658167_1e4342a241 activity, AudioItem audioItem)
        {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onLoaded(AudioResult audioResult)
        {
            // On failure AudioLoader calls onStatus first and then onLoaded with a null file, so
            // the matching message is already in errorMessage when this reads it.
            owner.onTrackLoaded(item, audioResult, owner.errorMessage);
        }

        @Override
        public final void onStatus(String message, int code)
        {
            // The shown loader signals failure only with -1 or -3; any other code keeps the
            // earlier message.
            if (code == -3 || code == -1) {
                owner.errorMessage = message;
            }
        }
    }

    /**
     * Fills the owner's track fields for one AudioItem once track info arrives, then swaps the progress
     * dialog for the track-info dialog.
     */
    static final class InfoListener implements TrackInfoListener
    {
        final Audioplayer_1608658167_1e4342a241 owner;
        final AudioItem item;

        InfoListener(Audioplayer_1608658167_1e4342a241 activity, AudioItem audioItem)
        {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            owner.removeDialog(PROGRESS_DIALOG);
            owner.stopTrackInfoRead();
            // The title row shows the playlist item's title, not the title tag, which this screen
            // ignores.
            owner.trackTitle = item.title;
            // TrackInfo delivers null when the file carries none of the title, artist, album,
            // genre or year tags; the three tag fields are then blank.
            if (trackInfo != null)
            {
                owner.trackArtist = trackInfo.artist;
                owner.trackAlbum = trackInfo.album;
                owner.trackYear = trackInfo.year;
            } else
            {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackYear = "";
            }
            owner.trackComment = "";
            // Comment is always blank, and the description comes from the playlist item rather
            // than from the file's tags.
            owner.trackDescription = item.description;
            owner.refreshTrackInfoViews();
            // The ready flag is set only after every field and refreshTrackInfoViews, just before redrawing
            // and showing the track-info dialog.
            owner.trackInfoReady = true;
            owner.redrawTrackList();
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Fills the track fields from the item alone, with blank artist, album, year and comment, then
     * follows the same dialog sequence as InfoListener.
     */
    static final class NoTrackInfo implements Runnable
    {
        final Audioplayer_1608658167_1e4342a241 owner;
        final AudioItem item;

        NoTrackInfo(Audioplayer_1608658167_1e4342a241 activity, AudioItem audioItem)
        {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(PROGRESS_DIALOG);
            owner.stopTrackInfoRead();
            owner.trackTitle = item.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
            owner.trackComment = "";
            owner.trackDescription = item.description;
            owner.refreshTrackInfoViews();
            owner.trackInfoReady = true;
            owner.redrawTrackList();
            // The track-info dialog is shown only after trackInfoReady is set.
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Closes the progress dialog and tells the user the track info could not be fetched.
     */
    static final class TrackInfoFailure implements Runnable
    {
        final Audioplayer_1608658167_1e4342a241 owner;

        TrackInfoFailure(Audioplayer_1608658167_1e4342a241 activity)
        {
            owner = activity;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(PROGRESS_DIALOG);
            // Neither stops the read nor sets trackInfoReady, so isTrackInfoReady keeps its
            // previous value and no track-info dialog opens.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
