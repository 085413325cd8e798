package com.FenraRix;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered under FILENAME to the private file of that name, in the foreground.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * What a service writing a cache file shows while it runs in the foreground.
	 */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.status_saving_cache))
			.setSmallIcon(android.R.drawable.ic_menu_save)
			.build();
	}

	static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
			out.writeObject(cache);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_file_notification, notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.FenraRix.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String action = "com.FenraRix.AudioCacheSaver.broadcast.ERROR";
		if (cache != null) {
			try {
				write(this, filename, cache);
				action = "com.FenraRix.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				// Reported by the ERROR broadcast.
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtra("com.FenraRix.extra.FILENAME", filename));
	}
}
