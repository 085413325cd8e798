package com.FenraRix;

final class Audioplayer_1608655291_1a07fc608a$16 implements AudioLoader.AudioLoadListener {
    private final Audioplayer_1608655291_1a07fc608a owner;
    private final AudioItem item;
    
    Audioplayer_1608655291_1a07fc608a$16(Audioplayer_1608655291_1a07fc608a owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioResult result) {
        owner.onLoadPlayItemResult(item, result); 
    }

    @Override
    public final void onStatus(String status, int progress) {
        // Only progress values -3 and -1 store the message; every other value is ignored.
        if (progress == -3 || progress == -1) {
            owner.statusMessage = status;
        }
    }
}
