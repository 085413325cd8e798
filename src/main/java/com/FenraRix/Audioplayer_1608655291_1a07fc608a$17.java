package com.FenraRix;

final class Audioplayer_1608655291_1a07fc608a$17 implements TrackInfoListener {
    private final Audioplayer_1608655291_1a07fc608a owner;
    private final AudioItem item;
    
    Audioplayer_1608655291_1a07fc608a$17(Audioplayer_1608655291_1a07fc608a owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // All track fields are filled before updateTrackViews, and trackInfoReady is set only
        // after the views reflect them.
        owner.removeDialog(3);
        owner.discardAudail();
        
        owner.trackTitle = item.title;
        
        // If we were able to get any info about the track, show that.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        // The comment is always cleared, even when track info is present.
        owner.trackComment = "";
        
        owner.trackUrl = item.url;
        
        owner.updateTrackViews();
        owner.trackInfoReady = true;
        // resetPlayback runs after trackInfoReady is set and before dialog 2 is shown.
        owner.resetPlayback();
        owner.showDialog(2);
    }
}
