package com.FenraRix;

import android.widget.Toast;

final class Audioplayer_1608655291_1a07fc608a$19 implements Runnable {
    private final Audioplayer_1608655291_1a07fc608a owner;
    
    Audioplayer_1608655291_1a07fc608a$19(Audioplayer_1608655291_1a07fc608a owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Leaves the track fields and trackInfoReady untouched; it only removes dialog 3 and shows
        // the message.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
