package com.FenraRix;

/**
 * What AudioLoader answers for one item: the file to play, or null when it could not be loaded.
 */
public class AudioResult {
	public final String file;

	AudioResult(String file) {
		this.file = file;
	}
}
