/*
 * Adapts AudioplayerActivity to one playlist manager and one set of six track fields. Playlist get
 * and set, load intents and the loading and expanding checks are forwarded to static methods of
 * Audioplayer_1608625703_cac14b74d0_PlaylistManager. Each callback object is bound to one
 * AudioItem and writes straight into the activity's package fields. The load listener keeps the
 * latest status message and passes it on with the loaded result. The info listener and NoTrackInfo
 * fill title, artist, album, genre, comment and description, set trackInfoAvailable, redraw the
 * list and show the track-info dialog, while TrackInfoFailure only shows a toast.
 */
package com.FenraRix;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen of the 1608625703 rendition.
 */
public class Audioplayer_1608625703_cac14b74d0 extends AudioplayerActivity {
    
    /**
     * Holds the message of the last onStatus call with code -3 or -1. It is null until one
     * arrives, and every LoadListener of this activity shares it.
     */
    String statusMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * False until InfoListener or NoTrackInfo has filled the fields; nothing in this class sets it
     * back to false.
     */
    boolean trackInfoAvailable;
    
    public Audioplayer_1608625703_cac14b74d0() {
        // The six label ids are in the same order as the values from getTrackInfoValues, so label
        // i belongs to value i.
        super(Audioplayer_1608625703_cac14b74d0_PlaylistManager.class,
                Audioplayer_1608625703_cac14b74d0_PlaylistManager.getPrefix(),
                new int[] {R.string.track_title, R.string.track_artist, R.string.track_album,
                        R.string.track_genre, R.string.track_comment, R.string.track_description});
    }
    
    
    
    
    
    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1608625703_cac14b74d0_PlaylistManager.createLoadIntent(this, filename);
    }
    
    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1608625703_cac14b74d0_PlaylistManager.getCurrentPlaylist();
    }
    
    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1608625703_cac14b74d0_PlaylistManager.setCurrentPlaylist(playlist);
    }
    
    @Override
    boolean isLoadingOrExpanding() {
        // Backed by the manager's isLoading for this activity; isExpanding below asks the manager
        // separately.
        return Audioplayer_1608625703_cac14b74d0_PlaylistManager.isLoading(this);
    }
    
    @Override
    boolean isExpanding() {
        return Audioplayer_1608625703_cac14b74d0_PlaylistManager.isExpanding(this);
    }
    
    @Override
    AudioLoader.AudioLoadListener createLoadListener(AudioItem audioItem) {
        return new LoadListener(this, audioItem);
    }
    
    @Override
    TrackInfoListener createTrackInfoListener(AudioItem audioItem) {
        return new InfoListener(this, audioItem);
    }
    
    @Override
    Runnable createNoTrackInfo(AudioItem audioItem) {
        return new NoTrackInfo(this, audioItem);
    }
    
    @Override
    Runnable createTrackInfoFailure() {
        return new TrackInfoFailure(this);
    }
    
    @Override
    String[] getTrackInfoValues() {
        // Builds a new array on each call, in the order of the constructor's label ids; fields not
        // yet filled are null.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription};
    }
    
    @Override
    boolean isTrackInfoReady() {
        // Reports the flag that the info callbacks set only after every field is written.
        return trackInfoAvailable;
    }

    /**
     * Load listener bound to one audio item. It hands the result to its owner.
     */
    static final class LoadListener implements AudioLoader.AudioLoadListener {

        final Audioplayer_1608625703_cac14b74d0 owner;
        final AudioItem audioItem;

        LoadListener(Audioplayer_1608625703_cac14b74d0 activity, AudioItem audioItem) {
            this.owner = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onLoaded(AudioResult result) {
            // Reads statusMessage when the load finishes, so the result goes out with the latest
            // -3 or -1 message seen by any listener of this activity, or with null if none came.
            owner.onTrackLoaded(audioItem, result, owner.statusMessage);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only codes -3 and -1 update the owner's status message. Every other code is ignored.
            if (code == -3 ||  
            	code == -1) {
            	this.owner.statusMessage = message;
            }
        }
    }

    static final class InfoListener implements TrackInfoListener {

        final Audioplayer_1608625703_cac14b74d0 owner;
        final AudioItem audioItem;

        InfoListener(Audioplayer_1608625703_cac14b74d0 activity, AudioItem audioItem) {
            this.owner = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog is removed and the read is stopped before any field changes.
            owner.removeDialog(PROGRESS_DIALOG);
            owner.stopTrackInfoRead();
            // Title and description come from the AudioItem whether or not trackInfo arrived; only
            // artist, album and genre depend on it.
            owner.trackTitle = this.audioItem.title;
            if (trackInfo != null) {
            	owner.trackArtist = trackInfo.artist;
                owner.trackAlbum = trackInfo.album;
                owner.trackGenre = trackInfo.genre;
            } else {
            	// Empty strings rather than null, so values left from a previous track are
            	// replaced.
            	owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackGenre = "";
            }
            // The comment is set empty on both branches, even when track info is present.
            owner.trackComment = "";
            owner.trackDescription = this.audioItem.description;
            owner.refreshTrackInfoViews();
            // Set after the fields are filled and before redrawTrackList and showDialog(TRACK_INFO_DIALOG).
            owner.trackInfoAvailable = true;
            owner.redrawTrackList();
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    static final class NoTrackInfo implements Runnable {

        final Audioplayer_1608625703_cac14b74d0 owner;
        final AudioItem audioItem;

        NoTrackInfo(Audioplayer_1608625703_cac14b74d0 activity, AudioItem audioItem) {
            this.owner = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            // Leaves the fields as onTrackInfo does when handed null: title and description from
            // the item, the rest empty, then the same refresh, flag, redraw and dialog order.
            owner.removeDialog(PROGRESS_DIALOG);
            owner.stopTrackInfoRead();
            owner.trackTitle = this.audioItem.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
            owner.trackComment = "";
            owner.trackDescription = this.audioItem.description;
            owner.refreshTrackInfoViews();
            owner.trackInfoAvailable = true;
            owner.redrawTrackList();
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    static final class TrackInfoFailure implements Runnable {

        final Audioplayer_1608625703_cac14b74d0 owner;

        TrackInfoFailure(Audioplayer_1608625703_cac14b74d0 activity) {
            this.owner = activity;
        }

        @Override
        public final void run() {
            // Only closes the progress dialog and shows a long toast. No track fields change.
            this.owner.removeDialog(PROGRESS_DIALOG);
            // LENGTH_LONG keeps the message up for the longer of the two standard toast durations.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
