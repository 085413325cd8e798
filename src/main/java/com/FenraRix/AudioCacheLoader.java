/*
 * Runs each request on the IntentService worker thread: it deserializes the named private file,
 * registers the resulting map with AudioCacheService, and reports FILE_NOT_FOUND, LOADED or ERROR
 * as a local broadcast.
 */
package com.FenraRix;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the private file FILENAME into a map and registers it with AudioCacheService under that
 * name. Its broadcasts echo FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Also used by AudioCacheUpdater; try-with-resources closes the stream even when the read or
	 * the cast fails.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
			return (AudioCacheMap) in.readObject();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.FenraRix.extra.FILENAME");
		String action;
		// A missing file is reported apart from a read failure, and in neither case is anything
		// registered.
		if (!getFileStreamPath(filename).exists()) {
			action = "com.FenraRix.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} else {
			try {
				AudioCacheService.registerCache(filename, read(this, filename));
				action = "com.FenraRix.AudioCacheLoader.broadcast.LOADED";
			} catch (IOException | ClassNotFoundException e) {
				action = "com.FenraRix.AudioCacheLoader.broadcast.ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtras(intent));
	}
}
