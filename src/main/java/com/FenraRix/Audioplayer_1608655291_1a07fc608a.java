/*
 * Binds AudioplayerActivity to Audioplayer_1608655291_1a07fc608a_PlaylistManager and six track
 * fields, the last being the item's URL. Playlist get and set, load intents and the loading and
 * expanding queries go straight to the manager's static methods. Per-item callback objects write
 * into the activity's package fields. LoadListener records status messages with code -3 or -1 and
 * hands the latest one to onTrackLoaded. InfoListener and NoTrackInfo fill the fields, mark
 * trackInfoReady and open the track-info dialog, and TrackInfoFailure only replaces the progress
 * dialog with a toast.
 */
package com.FenraRix;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen of the 1608655291 rendition.
 */
public class Audioplayer_1608655291_1a07fc608a extends AudioplayerActivity {
    /**
     * Shared by every LoadListener of this activity; null until a status with code -3 or -1
     * arrives.
     */
    String statusMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    /**
     * False until InfoListener or NoTrackInfo has run; nothing in this class clears it.
     */
    boolean trackInfoReady;

    public Audioplayer_1608655291_1a07fc608a() {
        // The label ids match getTrackInfoValues position by position, so track_url labels
        // trackUrl.
        super(Audioplayer_1608655291_1a07fc608a_PlaylistManager.class,
                Audioplayer_1608655291_1a07fc608a_PlaylistManager.getActionPrefix(),
                new int[] {R.string.track_title, R.string.track_artist, R.string.track_album,
                        R.string.track_genre, R.string.track_comment, R.string.track_url});
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1608655291_1a07fc608a_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1608655291_1a07fc608a_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1608655291_1a07fc608a_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1608655291_1a07fc608a_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isExpanding() {
        return Audioplayer_1608655291_1a07fc608a_PlaylistManager.isExpanding(this);
    }

    @Override
    AudioLoader.AudioLoadListener createLoadListener(AudioItem item) {
        return new LoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new InfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfo(AudioItem item) {
        return new NoTrackInfo(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new TrackInfoFailure(this);
    }

    @Override
    String[] getTrackInfoValues() {
        // Returns a fresh array each time; its entries are null until the first info callback has
        // filled them.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl};
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }

    static final class LoadListener implements AudioLoader.AudioLoadListener {
        private final Audioplayer_1608655291_1a07fc608a owner;
        private final AudioItem item;

        LoadListener(Audioplayer_1608655291_1a07fc608a owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onLoaded(AudioResult result) {
            // Passes the most recent -3 or -1 message seen by any listener of this activity, or
            // null if there was none.
            owner.onTrackLoaded(item, result, owner.statusMessage); 
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only codes -3 and -1 store the message; every other code is ignored.
            if (code == -3 || code == -1) {
                owner.statusMessage = message;
            }
        }
    }

    static final class InfoListener implements TrackInfoListener {
        private final Audioplayer_1608655291_1a07fc608a owner;
        private final AudioItem item;

        InfoListener(Audioplayer_1608655291_1a07fc608a owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // All track fields are filled before refreshTrackInfoViews, and trackInfoReady is set only
            // after the views reflect them.
            owner.removeDialog(PROGRESS_DIALOG);
            owner.stopTrackInfoRead();

            // Title and URL come from the item on both branches; only artist, album and genre
            // depend on trackInfo.
            owner.trackTitle = item.title;

            // If we were able to get any info about the track, show that.
            if (trackInfo != null) {
                owner.trackArtist = trackInfo.artist;
                owner.trackAlbum = trackInfo.album;
                owner.trackGenre = trackInfo.genre;
            } else {
                // Empty strings, not null, so the previous track's artist, album and genre are
                // overwritten.
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackGenre = "";
            }
            // The comment is always cleared, even when track info is present.
            owner.trackComment = "";

            // The URL is taken from the item on either branch, so the last row is always filled.
            owner.trackUrl = item.url;

            owner.refreshTrackInfoViews();
            owner.trackInfoReady = true;
            // redrawTrackList runs after trackInfoReady is set and before the track-info dialog is shown.
            owner.redrawTrackList();
            // Opened last, after the flag is set and the list redrawn, so the dialog opens on
            // values that are already set.
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    static final class NoTrackInfo implements Runnable {
        private final Audioplayer_1608655291_1a07fc608a owner;
        private final AudioItem item;

        NoTrackInfo(Audioplayer_1608655291_1a07fc608a owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // This gives the same result as the listener receiving no track info.
            owner.removeDialog(PROGRESS_DIALOG);
            // The read is stopped before the fields are written, in the same order as in
            // onTrackInfo.
            owner.stopTrackInfoRead();

            owner.trackTitle = item.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
            owner.trackComment = "";

            owner.trackUrl = item.url;

            owner.refreshTrackInfoViews();
            // Set only after refreshTrackInfoViews has shown the blanked fields.
            owner.trackInfoReady = true;
            owner.redrawTrackList();
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        private final Audioplayer_1608655291_1a07fc608a owner;

        TrackInfoFailure(Audioplayer_1608655291_1a07fc608a owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Leaves the track fields and trackInfoReady untouched; it only removes the progress dialog and shows
            // the message.
            owner.removeDialog(PROGRESS_DIALOG);
            // The text comes from the unable_to_get_track_info string resource and stays up for
            // the long toast duration.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
