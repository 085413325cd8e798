package com.FenraRix;

final class Audioplayer_1608655291_1a07fc608a$18 implements Runnable {
    private final Audioplayer_1608655291_1a07fc608a owner;
    private final AudioItem item;
    
    Audioplayer_1608655291_1a07fc608a$18(Audioplayer_1608655291_1a07fc608a owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This gives the same result as the listener receiving no track info.
        owner.removeDialog(3);
        owner.discardAudail();
        
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        
        owner.trackUrl = item.url;
        
        owner.updateTrackViews();
        // Set only after updateTrackViews has shown the blanked fields.
        owner.trackInfoReady = true;
        owner.resetPlayback();
        owner.showDialog(2);
    }
}
