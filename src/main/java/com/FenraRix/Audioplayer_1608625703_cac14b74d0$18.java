package com.FenraRix;

final class Audioplayer_1608625703_cac14b74d0$18 implements Runnable {
    
    final Audioplayer_1608625703_cac14b74d0 owner;
    final AudioItem audioItem;
    
    Audioplayer_1608625703_cac14b74d0$18(Audioplayer_1608625703_cac14b74d0 activity, AudioItem audioItem) {
        this.owner = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1608625703_cac14b74d0.access$5300(owner);
        owner.trackTitle = this.audioItem.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = this.audioItem.description;
        Audioplayer_1608625703_cac14b74d0.access$5100(owner);
        owner.trackInfoAvailable = true;
        Audioplayer_1608625703_cac14b74d0.access$5500(owner);
        owner.showDialog(2);
    }
}
