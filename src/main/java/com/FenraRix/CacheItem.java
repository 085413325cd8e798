package com.FenraRix;

import java.io.Serializable;

/**
 * What the cache knows of one URL: its key, the file it is stored in and its download state.
 */
public class CacheItem implements Serializable {
	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String key = "";
	public String path = "";
	public Status status = Status.READY;
	public int progress;
	public boolean downloaded;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
