package com.FenraRix;

/**
 * Load listener bound to one audio item. It hands the result to its owner.
 */
final class Audioplayer_1608625703_cac14b74d0$16 implements AudioLoader.AudioLoadListener {
    
    final Audioplayer_1608625703_cac14b74d0 owner;
    final AudioItem audioItem;
    
    Audioplayer_1608625703_cac14b74d0$16(Audioplayer_1608625703_cac14b74d0 activity, AudioItem audioItem) {
        this.owner = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onLoaded(AudioResult result) {
        Audioplayer_1608625703_cac14b74d0.access$3300(owner, audioItem, result);
    }
    
    @Override
    public final void onStatus(String str, int whom) {
        // Only codes -3 and -1 update the owner's status message. Every other code is ignored.
        if (whom == -3 ||  
        	whom == -1) {
        	this.owner.statusMessage = str;
        }
    }
}
