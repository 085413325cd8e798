package com.FenraRix;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * The tags of one audio file, read with MediaMetadataRetriever on a thread of its own.
 */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	public String genre;
	public String year;

	/**
	 * Starts reading path. The listener gets the tags (null when the file has none), or failure
	 * runs when the file can't be read; either on the main thread, unless the read is cancelled
	 * first.
	 */
	static Reader read(String path, TrackInfoListener listener, Runnable failure) {
		Reader reader = new Reader(path, listener, failure);
		reader.start();
		return reader;
	}

	static final class Reader extends Thread {
		private final String path;
		private final TrackInfoListener listener;
		private final Runnable failure;
		private final Handler mainHandler = new Handler(Looper.getMainLooper());
		private volatile boolean cancelled;

		Reader(String path, TrackInfoListener listener, Runnable failure) {
			super("TrackInfo");
			this.path = path;
			this.listener = listener;
			this.failure = failure;
		}

		void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			TrackInfo info = null;
			boolean failed = false;
			try {
				retriever.setDataSource(path);
				TrackInfo read = new TrackInfo();
				read.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				read.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				read.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				read.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
				read.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				if (read.title != null || read.artist != null || read.album != null || read.genre != null || read.year != null) {
					info = read;
				}
			} catch (RuntimeException e) {
				failed = true;
			} finally {
				try {
					retriever.release();
				} catch (IOException e) {
				}
			}
			final TrackInfo result = info;
			final boolean readFailed = failed;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (cancelled) {
						return;
					}
					if (readFailed) {
						failure.run();
					} else {
						listener.onTrackInfo(result);
					}
				}
			});
		}
	}
}
