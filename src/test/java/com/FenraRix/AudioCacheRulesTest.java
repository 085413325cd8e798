/*
 * Runs FileDownloader through AndroidSystem against a fresh AudioServer for each test. The
 * downloader's DOWNLOADED, CANCELLED and ERROR local broadcasts are collected into results in
 * arrival order. The receiver is registered before each test and removed after it, because
 * LocalBroadcastManager is shared across the process. The eviction test uses AudioCacheMap
 * directly, with a capacity of two and a listener that records each dropped item.
 */
package com.FenraRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules the cache's jobs rest on: LRU eviction, the refused mime type, the cancel's timestamp.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every download in these tests writes to this one path, so a test can check whether a file
	 * was left behind.
	 */
	private final File file = new File(app.getFilesDir(), "download.mp3");
	private final List<Intent> results = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			results.add(intent);
		}
	};
	private AudioServer server;
	private AndroidSystem system;

	@Before
	public void setUp() throws Exception {
		server = new AudioServer();
		system = new AndroidSystem();
		IntentFilter filter = new IntentFilter("com.FenraRix.FileDownloader.broadcast.DOWNLOADED");
		filter.addAction("com.FenraRix.FileDownloader.broadcast.CANCELLED");
		filter.addAction("com.FenraRix.FileDownloader.broadcast.ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop();
	}

	/**
	 * The timestamp is what a cancel compares against: a cancel stops downloads whose timestamp is
	 * no later than its own.
	 */
	private Intent download(String path, long timestamp) {
		return new Intent(app, FileDownloader.class)
			.putExtra("com.FenraRix.extra.FROM_URI", server.url(path))
			.putExtra("com.FenraRix.extra.TO_PATH", file.getPath())
			.putExtra("com.FenraRix.extra.TIMESTAMP", timestamp);
	}

	@Test
	public void pastMaxSizeTheLeastRecentlyUsedItemIsDroppedWithItsFile() throws Exception {
		final List<String> deleted = new ArrayList<>();
		// The listener records each eviction as key, file path and whether the delete succeeded.
		AudioCacheMap map = new AudioCacheMap(2, (from, to, success) -> deleted.add(from + " " + to + " " + success));
		File[] files = new File[3];
		for (int i = 0; i < files.length; i++) {
			files[i] = new File(app.getFilesDir(), "song" + i);
			assertTrue(files[i].createNewFile());
		}
		map.setPath("a", files[0].getPath());
		map.setPath("b", files[1].getPath());
		// Reading a's status counts as a use, which moves a ahead of b.
		map.getStatus("a");
		// A third item overflows capacity 2 and evicts b, now the least recently used, so b's file
		// is deleted and the listener gets "b <path> true".
		map.setPath("c", files[2].getPath());

		assertFalse(map.hasItem("b"));
		assertFalse(files[1].exists());
		assertEquals(Collections.singletonList("b " + files[1].getPath() + " true"), deleted);
		assertTrue(map.hasItem("a") && map.hasItem("c") && files[0].exists() && files[2].exists());
	}

	@Test
	public void aRefusedMimeTypeEndsInErrorAndLeavesNoFile() {
		// The Accept header is handed to the server, which records it. The answer's type is
		// text/html, which the refused list names, so the download ends in ERROR and leaves no
		// file behind.
		app.startService(download("/page.mp3", 1)
			.putExtra("com.FenraRix.extra.ACCEPT_HEADER", "audio/*")
			.putStringArrayListExtra("com.FenraRix.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
		system.run();

		assertEquals("audio/*", server.accept);
		assertEquals("com.FenraRix.FileDownloader.broadcast.ERROR", results.get(0).getAction());
		assertTrue(results.get(0).getStringExtra("com.FenraRix.extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(file.exists());

		// Not refused, the same answer is saved.
		app.startService(download("/page.mp3", 2));
		system.run();
		assertEquals("com.FenraRix.FileDownloader.broadcast.DOWNLOADED", results.get(1).getAction());
		assertTrue(file.exists());
	}

	@Test
	public void aCancelStopsOnlyDownloadsRequestedNoLaterThanIt() {
		// Worked order: a download stamped 100, a cancel stamped 99, and a download stamped 99.
		// The cancel stops only the download stamped 99, which is no later than the cancel. The
		// download stamped 100 completes and is reported first, then CANCELLED arrives for 99.
		app.startService(download("/song.mp3", 100));
		app.startService(new Intent("com.FenraRix.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
			.putExtra("com.FenraRix.extra.FROM_URI", server.url("/song.mp3"))
			.putExtra("com.FenraRix.extra.TIMESTAMP", 99L));
		app.startService(download("/song.mp3", 99));
		system.run();

		assertEquals(2, results.size());
		assertEquals("com.FenraRix.FileDownloader.broadcast.DOWNLOADED", results.get(0).getAction());
		assertEquals(100, results.get(0).getLongExtra("com.FenraRix.extra.TIMESTAMP", 0));
		assertEquals("com.FenraRix.FileDownloader.broadcast.CANCELLED", results.get(1).getAction());
		assertEquals(99, results.get(1).getLongExtra("com.FenraRix.extra.TIMESTAMP", 0));
		// A single request shows that the cancelled download never reached the server.
		assertEquals(1, server.requests.get());
	}
}
