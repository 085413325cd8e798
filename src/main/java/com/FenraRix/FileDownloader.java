/*
 * Runs HTTP downloads on the IntentService worker thread and reports each stage as a local
 * broadcast carrying the request's extras. onStartCommand runs on the main thread and records
 * cancel times in a concurrent map before the intent is queued. onHandleIntent reads that map
 * before starting and again after each chunk. A request not already cancelled goes through
 * DOWNLOADING, then PROGRESS for each chunk, and ends in DOWNLOADED, CANCELLED or ERROR; a cancel
 * or an IOException deletes the partial file.
 */
package com.FenraRix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Every broadcast carries the request's
 * extras. A CANCEL taken in onStartCommand stops the download of its FROM_URI, queued or running,
 * that was requested no later than the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {
	/**
	 * The latest cancel time by URL.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ("com.FenraRix.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// A later cancel for the same URL overwrites the earlier time, and a missing TIMESTAMP
			// is stored as 0.
			cancelTimes.put(intent.getStringExtra("com.FenraRix.extra.FROM_URI"), intent.getLongExtra("com.FenraRix.extra.TIMESTAMP", 0L));
		}
		// A cancel is queued too, as a no-op, so the last start id still stops the service.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request) {
		Long time = cancelTimes.get(request.getStringExtra("com.FenraRix.extra.FROM_URI"));
		// A request counts as cancelled when its stamp is at or before the recorded cancel time.
		// With a cancel at 150, requests stamped 100 or 150 are cancelled and one stamped 200 goes
		// ahead. A missing TIMESTAMP reads as 0.
		return time != null && request.getLongExtra("com.FenraRix.extra.TIMESTAMP", 0L) <= time;
	}

	private void send(Intent request, Intent broadcast) {
		// The request's extras are added to every broadcast, so receivers can tell which FROM_URI
		// and TO_PATH it is about.
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void sendError(Intent request, String message) {
		send(request, new Intent("com.FenraRix.FileDownloader.broadcast.ERROR").putExtra("com.FenraRix.extra.ERROR_MESSAGE", message));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.FenraRix.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// The cancel was already recorded in onStartCommand, so it needs no work here.
			return;
		}
		if (isCancelled(intent)) {
			send(intent, new Intent("com.FenraRix.FileDownloader.broadcast.CANCELLED"));
			return;
		}
		send(intent, new Intent("com.FenraRix.FileDownloader.broadcast.DOWNLOADING"));
		File file = new File(intent.getStringExtra("com.FenraRix.extra.TO_PATH"));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra("com.FenraRix.extra.FROM_URI")).openConnection();
			String accept = intent.getStringExtra("com.FenraRix.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any 2xx code passes: 200 and 206 go on, while 404 or 500 end with an ERROR
			// broadcast.
			if (code / 100 != 2) {
				sendError(intent, getString(R.string.download_http_error, code, connection.getResponseMessage()));
				return;
			}
			// The type is compared without its parameters, so "text/html; charset=utf-8" is text/html.
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.FenraRix.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				sendError(intent, getString(R.string.download_refused_type, type));
				return;
			}
			// getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
			long total = connection.getContentLength();
			long progress = 0;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[65536];
				int count;
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progress += count;
					// Sends one PROGRESS broadcast per read, so each covers at most 64 KiB;
					// PROGRESS_BYTES is the running total.
					send(intent, new Intent("com.FenraRix.FileDownloader.broadcast.PROGRESS")
						.putExtra("com.FenraRix.extra.PROGRESS_BYTES", progress)
						.putExtra("com.FenraRix.extra.TOTAL_BYTES", total));
					// The cancel is checked after each chunk is written, so at most one more chunk
					// reaches the file before the loop stops.
					cancelled = isCancelled(intent);
				}
			}
			if (cancelled) {
				// Deleted only after try-with-resources has closed both streams.
				file.delete();
				send(intent, new Intent("com.FenraRix.FileDownloader.broadcast.CANCELLED"));
			} else {
				send(intent, new Intent("com.FenraRix.FileDownloader.broadcast.DOWNLOADED"));
			}
		} catch (IOException e) {
			// Covers connection, read and write failures: the partial file is removed and the
			// exception text becomes ERROR_MESSAGE.
			file.delete();
			sendError(intent, e.toString());
		} finally {
			if (connection != null) {
				// Runs on every path, including the early returns after an HTTP or type error.
				connection.disconnect();
			}
		}
	}
}
