package com.FenraRix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Gets an item's audio file through AudioCacheService: at once when it is cached, otherwise once
 * the service has downloaded it.
 */
public class AudioLoader implements ServiceConnection, AudioCacheController.StatusListener {
	public interface AudioLoadListener {
		void onLoaded(AudioResult result);

		/**
		 * A failure gives code -1 (the download failed) or -3 (no URL, or the download could not
		 * start) and is followed by onLoaded with no file.
		 */
		void onStatus(String message, int code);
	}

	private final Context context;
	private final String cacheFilename;
	private AudioCacheController controller;
	/**
	 * Listeners waiting for a download, by URL.
	 */
	private final Map<String, AudioLoadListener> waiting = new HashMap<>();

	/**
	 * Binds AudioCacheService and makes cacheFilename its current cache file.
	 */
	AudioLoader(Context context, String cacheFilename) {
		this.context = context;
		this.cacheFilename = cacheFilename;
		context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
	}

	void load(AudioItem item, AudioLoadListener listener) {
		String url = item.url;
		if (url == null || url.length() == 0) {
			fail(listener, context.getString(R.string.audio_has_no_url, item.title), -3);
			return;
		}
		if (controller == null) {
			fail(listener, context.getString(R.string.unable_to_start_download, url), -3);
			return;
		}
		if (controller.isCached(url)) {
			listener.onLoaded(new AudioResult(controller.getFilePath(url)));
			return;
		}
		// Registered first: an item found on disk turns READY within downloadItem.
		waiting.put(url, listener);
		if (!controller.downloadItem(url)) {
			waiting.remove(url);
			fail(listener, context.getString(R.string.unable_to_start_download, url), -3);
		}
	}

	/**
	 * The cached file of item, or null when it is not cached.
	 */
	String getCachedFile(AudioItem item) {
		if (controller != null && item.url != null && controller.isCached(item.url)) {
			return controller.getFilePath(item.url);
		}
		return null;
	}

	void close() {
		if (controller != null) {
			controller.setStatusListener(null);
			controller = null;
		}
		context.unbindService(this);
	}

	private void fail(AudioLoadListener listener, String message, int code) {
		listener.onStatus(message, code);
		listener.onLoaded(new AudioResult(null));
	}

	@Override
	public void onStatusChanged(String from, CacheItem.Status status) {
		AudioLoadListener listener = waiting.get(from);
		if (listener == null) {
			return;
		}
		if (status == CacheItem.Status.DOWNLOADED || status == CacheItem.Status.READY) {
			waiting.remove(from);
			listener.onLoaded(new AudioResult(controller.getFilePath(from)));
		} else if (status == CacheItem.Status.ERROR || status == CacheItem.Status.CANCELLED) {
			waiting.remove(from);
			fail(listener, context.getString(R.string.unable_to_download, from), -1);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onServiceConnected(ComponentName name, IBinder service) {
		controller = ((ServiceBinder<AudioCacheService>) service).getService();
		controller.setCurrentFile(cacheFilename);
		controller.setStatusListener(this);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		controller = null;
	}
}
