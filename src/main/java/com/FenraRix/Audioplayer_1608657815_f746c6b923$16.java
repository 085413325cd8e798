package com.FenraRix;

final class Audioplayer_1608657815_f746c6b923$16 implements AudioLoader.AudioLoadListener {
	final Audioplayer_1608657815_f746c6b923 owner;
	final AudioItem item;

	Audioplayer_1608657815_f746c6b923$16(Audioplayer_1608657815_f746c6b923 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final AudioResult result) {
		Audioplayer_1608657815_f746c6b923.access$3300(
			owner, 
			item,
			result);
	}

	@Override
	public final void onStatus(final String message, final int code) {
		// Only codes -3 and -1 store the message; all other status codes are ignored.
		if (code == -3 || code == -1) {
			owner.lastErrorMessage = message;
		}
	}
}
