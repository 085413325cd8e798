/*
 * Declares the operations that a bound client such as AudioLoader uses on cache items, each named
 * by its source URL string. A client makes a cache file current and installs a status listener. It
 * then checks whether a URL is cached, and if not it asks for a download whose outcome arrives
 * later as a status change.
 */
package com.FenraRix;

import android.app.PendingIntent;

/**
 * The calls that clients of the audio cache make through its binder.
 */
public interface AudioCacheController {
	/**
	 * AudioCacheMap calls this only when an item's status actually changes.
	 */
	interface StatusListener {
		void onStatusChanged(String from, CacheItem.Status status);
	}

	void setStatusListener(StatusListener listener);

	void setItemProgress(String from, int progress);

	void setItemStateAndProgress(String from, int progress, CacheItem.Status status);

	void setItemState(String from, CacheItem.Status status);

	void setItemFlag(String from, boolean downloaded);

	boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	String getCacheDirectory();

	void mergeAndDelete(String filename);

	void setCurrentFile(String filename);

	boolean downloadItem(String from);

	void cancelDownload(String from);

	boolean deleteItem(String from);

	CacheItem getItem(String from);

	boolean hasItem(String from);

	boolean isCached(String from);

	String getFilePath(String from);

	String getItemKey(String from);
}
