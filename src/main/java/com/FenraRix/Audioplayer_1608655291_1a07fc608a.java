package com.FenraRix;

import android.content.Intent;

/**
 * Player screen of the 1608655291 rendition.
 */
public class Audioplayer_1608655291_1a07fc608a extends AudioplayerActivity {
    String statusMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    boolean trackInfoReady;

    public Audioplayer_1608655291_1a07fc608a() {
        super(Audioplayer_1608655291_1a07fc608a_PlaylistManager.class,
                Audioplayer_1608655291_1a07fc608a_PlaylistManager.getActionPrefix(),
                new int[] {R.string.track_title, R.string.track_artist, R.string.track_album,
                        R.string.track_genre, R.string.track_comment, R.string.track_url});
    }

    void onLoadPlayItemResult(AudioItem item, AudioResult result) {
        onTrackLoaded(item, result, statusMessage);
    }

    void discardAudail() {
        stopTrackInfoRead();
    }

    void updateTrackViews() {
        refreshTrackInfoViews();
    }

    void resetPlayback() {
        redrawTrackList();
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
        return new Audioplayer_1608655291_1a07fc608a$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1608655291_1a07fc608a$17(this, item);
    }

    @Override
    Runnable createNoTrackInfo(AudioItem item) {
        return new Audioplayer_1608655291_1a07fc608a$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1608655291_1a07fc608a$19(this);
    }

    @Override
    String[] getTrackInfoValues() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl};
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }
}
