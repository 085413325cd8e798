package com.FenraRix;

import android.widget.Toast;

final class Audioplayer_1608625703_cac14b74d0$19 implements Runnable {
    
    final Audioplayer_1608625703_cac14b74d0 owner;
    
    Audioplayer_1608625703_cac14b74d0$19(Audioplayer_1608625703_cac14b74d0 activity) {
        this.owner = activity;
    }
    
    @Override
    public final void run() {
        // Only closes dialog 3 and shows a long toast. No track fields change.
        this.owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
