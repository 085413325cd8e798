/*
 * Keeps per-URL progress, status, downloaded flag and file path in an access-ordered map bounded
 * by maxSize. Each setter fetches or creates its item through item(), which goes through put() and
 * so may evict an entry. Status changes go to statusListener and evictions to deleteListener. The
 * public state methods lock the map, so changes from several threads apply one at a time.
 */
package com.FenraRix;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items by URL, least recently used first. Past maxSize the least recently used item
 * is dropped and its file deleted. Saved and loaded with Java serialization; the listeners are
 * not saved.
 */
public class AudioCacheMap implements Serializable {
	public interface DeleteListener {
		void onDeleted(String from, String to, boolean success);
	}

	/**
	 * With maxSize 0, put removes the entry it has just added, since a size of 1 already exceeds
	 * 0.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Transient, so a map read back by deserialization has both listeners null until they are set
	 * again.
	 */
	public transient AudioCacheController.StatusListener statusListener;
	public transient DeleteListener deleteListener;

	private final int maxSize;
	/**
	 * The true flag orders entries by access: get and put move an entry to the end, so the
	 * iterator's first entry is the least recently used. Lookups in isCached, getPath, getStatus
	 * and getItem also count as uses; containsKey does not.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	/**
	 * The item of from, added if missing.
	 */
	private CacheItem item(String from) {
		CacheItem item = items.get(from);
		if (item == null) {
			item = new CacheItem();
			item.key = getKey(from);
			put(from, item);
		}
		return item;
	}

	private void put(String from, CacheItem item) {
		items.put(from, item);
		// Evicts at most one entry per put; e.g. with maxSize 2 and entries a and b, adding c
		// removes a. The listener hears of it only when a file existed and its deletion was tried.
		if (items.size() > maxSize) {
			Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
			Map.Entry<String, CacheItem> entry = eldest.next();
			eldest.remove();
			String to = entry.getValue().path;
			File file = new File(to);
			if (file.exists()) {
				boolean success = file.delete();
				if (deleteListener != null) {
					deleteListener.onDeleted(entry.getKey(), to, success);
				}
			}
		}
	}

	public synchronized void setProgress(String from, int progress) {
		item(from).progress = progress;
	}

	public synchronized void setProgressAndStatus(String from, int progress, CacheItem.Status status) {
		item(from).progress = progress;
		setStatus(from, status);
	}

	public synchronized void setStatus(String from, CacheItem.Status status) {
		CacheItem item = item(from);
		// Setting the same status again neither writes it nor notifies the listener.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(from, status);
			}
		}
	}

	public synchronized void setDownloaded(String from, boolean downloaded) {
		item(from).downloaded = downloaded;
	}

	public synchronized void setPath(String from, String path) {
		item(from).path = path;
	}

	public synchronized boolean isCached(String from) {
		CacheItem item = items.get(from);
		return item != null && item.downloaded && item.path.length() > 0;
	}

	public synchronized String getPath(String from) {
		CacheItem item = items.get(from);
		return item != null ? item.path : "";
	}

	/**
	 * A file in getDirectory() named by the key, with the URL's extension.
	 */
	public String createPath(String from) {
		// E.g. a URL ending in track.mp3 gives the key plus .mp3; with no extension the bare key
		// is used.
		String extension = MimeTypeMap.getFileExtensionFromUrl(from);
		String name = extension.length() > 0 ? getKey(from) + "." + extension : getKey(from);
		return new File(getDirectory(), name).getPath();
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
	}

	public synchronized CacheItem.Status getStatus(String from) {
		CacheItem item = items.get(from);
		return item != null ? item.status : CacheItem.Status.READY;
	}

	public synchronized boolean hasItem(String from) {
		return items.containsKey(from);
	}

	/**
	 * The item of from, or an empty item when there is none.
	 */
	public synchronized CacheItem getItem(String from) {
		CacheItem item = items.get(from);
		return item != null ? item : CacheItem.empty();
	}

	public String getKey(String from) {
		// A name-based UUID of the UTF-8 bytes, so one URL always gives the same key, across runs
		// too.
		return UUID.nameUUIDFromBytes(from.getBytes(StandardCharsets.UTF_8)).toString();
	}

	/**
	 * Adds the items of other that this map lacks.
	 */
	public synchronized void merge(AudioCacheMap other) {
		// Entries already here win; added ones arrive in other's order and may evict older entries
		// of this map once the size passes maxSize.
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			if (!items.containsKey(entry.getKey())) {
				put(entry.getKey(), entry.getValue());
			}
		}
	}

	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
}
