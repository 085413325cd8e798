package com.FenraRix;

final class Audioplayer_1608625703_cac14b74d0$17 implements TrackInfoListener {
    
    final Audioplayer_1608625703_cac14b74d0 owner;
    final AudioItem audioItem;
    
    Audioplayer_1608625703_cac14b74d0$17(Audioplayer_1608625703_cac14b74d0 activity, AudioItem audioItem) {
        this.owner = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audioplayer_1608625703_cac14b74d0.access$5300(owner);
        owner.trackTitle = this.audioItem.title;
        if (trackInfo != null) {
        	owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        } else {
        	owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackDescription = this.audioItem.description;
        Audioplayer_1608625703_cac14b74d0.access$5100(owner);
        // Set after the fields are filled and before access$5500 and showDialog(2).
        owner.trackInfoAvailable = true;
        Audioplayer_1608625703_cac14b74d0.access$5500(owner);
        owner.showDialog(2);
    }
}
