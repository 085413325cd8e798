package com.FenraRix;

/**
 * Told on the main thread of the tags read from a track's file; null when the file has none.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
