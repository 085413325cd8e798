package com.FenraRix;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1608658167_1e4342a241$19 implements Runnable
{
    final Audioplayer_1608658167_1e4342a241 owner;

    Audioplayer_1608658167_1e4342a241$19(Audioplayer_1608658167_1e4342a241 component)
    {
        owner = component;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
