package com.FenraRix;

import android.content.Intent;

/**
 * Player screen of the 1608625703 rendition.
 */
public class Audioplayer_1608625703_cac14b74d0 extends AudioplayerActivity {
    
    String statusMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackInfoAvailable;
    
    public Audioplayer_1608625703_cac14b74d0() {
        super(Audioplayer_1608625703_cac14b74d0_PlaylistManager.class,
                Audioplayer_1608625703_cac14b74d0_PlaylistManager.getPrefix(),
                new int[] {R.string.track_title, R.string.track_artist, R.string.track_album,
                        R.string.track_genre, R.string.track_comment, R.string.track_description});
    }
    
    static void access$3300(Audioplayer_1608625703_cac14b74d0 activity, AudioItem audioItem, AudioResult result) {
        activity.onTrackLoaded(audioItem, result, activity.statusMessage);
    }
    
    static void access$5100(Audioplayer_1608625703_cac14b74d0 activity) {
        activity.refreshTrackInfoViews();
    }
    
    static void access$5300(Audioplayer_1608625703_cac14b74d0 activity) {
        activity.stopTrackInfoRead();
    }
    
    static void access$5500(Audioplayer_1608625703_cac14b74d0 activity) {
        activity.redrawTrackList();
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
        return Audioplayer_1608625703_cac14b74d0_PlaylistManager.isLoading(this);
    }
    
    @Override
    boolean isExpanding() {
        return Audioplayer_1608625703_cac14b74d0_PlaylistManager.isExpanding(this);
    }
    
    @Override
    AudioLoader.AudioLoadListener createLoadListener(AudioItem audioItem) {
        return new Audioplayer_1608625703_cac14b74d0$16(this, audioItem);
    }
    
    @Override
    TrackInfoListener createTrackInfoListener(AudioItem audioItem) {
        return new Audioplayer_1608625703_cac14b74d0$17(this, audioItem);
    }
    
    @Override
    Runnable createNoTrackInfo(AudioItem audioItem) {
        return new Audioplayer_1608625703_cac14b74d0$18(this, audioItem);
    }
    
    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1608625703_cac14b74d0$19(this);
    }
    
    @Override
    String[] getTrackInfoValues() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription};
    }
    
    @Override
    boolean isTrackInfoReady() {
        return trackInfoAvailable;
    }
}
