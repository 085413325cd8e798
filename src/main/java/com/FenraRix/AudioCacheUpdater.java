package com.FenraRix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download that finished after its cache file stopped being current: KEY becomes
 * downloaded, with the status DOWNLOADED, at PATH in the map of AUDIO_CACHE_FILENAME (the
 * registered one, else read from the file), which is written back. Its broadcasts carry the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.FenraRix.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			String filename = intent.getStringExtra("com.FenraRix.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.FenraRix.extra.KEY");
			String action = "com.FenraRix.AudioCacheUpdater.broadcast.ERROR";
			try {
				AudioCacheMap cache = AudioCacheService.getCache(filename);
				if (cache == null) {
					cache = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
				cache.setPath(key, intent.getStringExtra("com.FenraRix.extra.PATH"));
				cache.setDownloaded(key, true);
				cache.setStatus(key, CacheItem.Status.DOWNLOADED);
				AudioCacheSaver.write(this, filename, cache);
				action = "com.FenraRix.AudioCacheUpdater.broadcast.SAVED";
			} catch (IOException | ClassNotFoundException e) {
				// Reported by the ERROR broadcast.
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtras(intent));
		}
	}
}
