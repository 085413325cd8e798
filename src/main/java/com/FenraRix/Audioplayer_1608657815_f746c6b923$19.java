package com.FenraRix;

import android.widget.Toast;

final class Audioplayer_1608657815_f746c6b923$19 implements Runnable {
	final Audioplayer_1608657815_f746c6b923 owner;

	Audioplayer_1608657815_f746c6b923$19(Audioplayer_1608657815_f746c6b923 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
