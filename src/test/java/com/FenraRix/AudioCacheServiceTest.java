/*
 * Binds a test AudioCacheController to a real AudioCacheService through AndroidSystem. It then
 * drives the cache with binder calls and started intents against a local AudioServer. Each test
 * checks statuses, local broadcasts, notifications, files and the server's request count. setUp
 * mounts external storage, starts the server and binds. tearDown calls onDestroy on whichever
 * service instance is running at the end, so a test that replaces the system is still cleaned up.
 * listen registers a new receiver on each call and returns the list that receiver fills.
 */
package com.FenraRix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the audio cache, run through intents and binding as Android runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioServer server;
	private AndroidSystem system;
	private AudioCacheController cache;
	private String song;

	@Before
	public void setUp() throws Exception {
		// Storage.isAvailable answers true only for this state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new AudioServer();
		song = server.url("/song.mp3");
		system = new AndroidSystem();
		cache = bind();
	}

	@After
	public void tearDown() {
		// Unregisters its receivers from the process-wide LocalBroadcastManager.
		system.get(AudioCacheService.class).onDestroy();
		server.stop();
	}

	@SuppressWarnings("unchecked")
	private AudioCacheController bind() {
		// Registers the live service's binder with Robolectric before bindService is called, so
		// the connection below receives that binder.
		system.bindable(AudioCacheService.class);
		final AudioCacheController[] bound = new AudioCacheController[1];
		app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = ((ServiceBinder<AudioCacheService>) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// bound[0] stays null until the main looper is idled here and the connection callback
		// runs.
		system.run();
		return bound[0];
	}

	private List<Intent> listen(String... actions) {
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		// Intents carrying the DEFAULT category match only if the filter lists it; intents without
		// categories match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	private static String action(String name) {
		return "com.FenraRix.AudioCache.broadcast." + name;
	}

	private Intent serviceIntent(String action, String from) {
		return new Intent(app, AudioCacheService.class).setAction("com.FenraRix.AudioCache.action." + action)
			.putExtra("com.FenraRix.extra.FROM_URI", from);
	}

	/**
	 * Fails the test unless the song ends cached, so afterwards the server has counted exactly one
	 * request for it.
	 */
	private void downloadSong() {
		assertTrue(cache.downloadItem(song));
		system.run();
		assertTrue(cache.isCached(song));
	}

	@Test
	public void downloadFetchesIntoTheCacheAndTellsEveryone() throws Exception {
		final List<CacheItem.Status> statuses = new ArrayList<>();
		cache.setStatusListener((from, status) -> statuses.add(status));
		List<Intent> downloaded = listen(action("DOWNLOADED"));
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		final List<Notification> shown = new ArrayList<>();
		// Reads the download notification on every PROGRESS broadcast, so shown holds a snapshot
		// of it at each step.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
			}
		}, new IntentFilter("com.FenraRix.FileDownloader.broadcast.PROGRESS"));
		// Sent once the download completes; it shows up as the app's first recorded broadcast
		// intent.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

		app.startService(serviceIntent("DOWNLOAD", song).putExtra("com.FenraRix.extra.AUTOPLAY", true)
			.putExtra("com.FenraRix.extra.AUTOPLAY_INTENT", autoplay));
		system.run();

		// Each status is reported once, in order, through the binder's listener.
		assertEquals(Arrays.asList(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), statuses);
		assertEquals(1, downloaded.size());
		assertEquals(song, downloaded.get(0).getStringExtra("com.FenraRix.extra.FROM_URI"));
		String to = downloaded.get(0).getStringExtra("com.FenraRix.extra.TO_PATH");
		assertEquals(cache.getFilePath(song), to);
		assertEquals(cache.getCacheDirectory(), new File(to).getParent());
		assertArrayEquals(AudioServer.SONG, Files.readAllBytes(new File(to).toPath()));
		// The last progress snapshot shows the full length of SONG as both progress and max, and
		// shows the file name as its text.
		Notification last = shown.get(shown.size() - 1);
		assertEquals(AudioServer.SONG.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(AudioServer.SONG.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(new File(to).getName(), last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Once the download succeeds, the progress notification is gone.
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void aCachedUrlIsNotFetchedAgainUnlessOverwritten() {
		downloadSong();
		List<Intent> already = listen(action("ALREADY_IN_CACHE"));

		// Asking again for a cached URL answers ALREADY_IN_CACHE with no new request and no
		// notification.
		assertTrue(cache.downloadItem(song));
		system.run();
		assertEquals(1, already.size());
		assertEquals(1, server.requests.get());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

		// With the second argument true, the download goes ahead despite the cached copy, and the
		// request count rises to 2.
		assertTrue(cache.download(song, true, false, null));
		system.run();
		assertEquals(2, server.requests.get());
		assertTrue(cache.isCached(song));
	}

	@Test
	public void anHtmlAnswerOrAnHttpErrorEndsInError() {
		List<Intent> errors = listen(action("ERROR"));
		String page = server.url("/page.mp3");
		String missing = server.url("/missing.mp3");

		// Both downloads are queued before run, so the errors arrive in that order: the text/html
		// page first, then the 404.
		cache.downloadItem(page);
		cache.downloadItem(missing);
		system.run();

		assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
		assertEquals(CacheItem.Status.ERROR, cache.getItem(missing).status);
		assertTrue(errors.get(0).getStringExtra("com.FenraRix.extra.ERROR_MESSAGE").contains("text/html"));
		assertTrue(errors.get(1).getStringExtra("com.FenraRix.extra.ERROR_MESSAGE").contains("404"));
		assertFalse(cache.isCached(page));
	}

	@Test
	public void cancelDownloadStopsAQueuedOrRunningDownload() {
		// The query string makes a distinct URL, so this is a separate item with its own key.
		String queued = song + "?queued";
		cache.downloadItem(queued);
		cache.cancelDownload(queued);
		// This cancel reaches the downloader while it is fetching, as the system would hand it over.
		server.midway = () -> {
			cache.cancelDownload(song);
			// The cancel that cancelDownload just queued is taken from Robolectric's record and
			// handed straight to the running downloader, here with start id 1000.
			system.get(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1000);
		};
		cache.downloadItem(song);
		system.run();

		assertEquals(CacheItem.Status.CANCELLED, cache.getItem(queued).status);
		assertEquals(CacheItem.Status.CANCELLED, cache.getItem(song).status);
		// One request in total: the queued item never reached the server, and the running fetch
		// left no file behind.
		assertEquals(1, server.requests.get());
		assertFalse(new File(cache.getFilePath(song)).exists());
	}

	@Test
	public void deleteRemovesTheFile() {
		downloadSong();
		List<Intent> deleted = listen(action("DELETED"));
		String path = cache.getFilePath(song);

		app.startService(serviceIntent("DELETE", song));
		// Polls for up to 5000 ms, because a single run can return before DELETED is broadcast.
		assertTrue(system.runUntil(() -> !deleted.isEmpty(), 5000));

		assertEquals(path, deleted.get(0).getStringExtra("com.FenraRix.extra.TO_PATH"));
		assertFalse(new File(path).exists());
		// The item stays in the map, back at READY, but it is no longer cached.
		assertEquals(CacheItem.Status.READY, cache.getItem(song).status);
		assertFalse(cache.isCached(song));

		// The service ends while a deletion runs: its map still learns of it.
		downloadSong();
		// The map is kept directly, so it can still be checked after its service is destroyed.
		AudioCacheMap map = ReflectionHelpers.getField(system.get(AudioCacheService.class), "cache");
		assertTrue(cache.deleteItem(song));
		system.get(AudioCacheService.class).onDestroy();
		assertTrue(system.runUntil(() -> !map.isCached(song), 5000));
	}

	@Test
	public void aSavedCacheIsLoadedByAFreshService() throws Exception {
		List<Intent> saved = listen(action("SAVED"));
		List<Intent> loaded = listen(action("LOADED"));
		cache.setCurrentFile("saved");
		downloadSong();
		String path = cache.getFilePath(song);

		Intent save = new Intent(app, AudioCacheService.class).setAction("com.FenraRix.AudioCache.action.SAVE_CACHE");
		// Started directly, so the save is under way before the change below is made; system.run
		// then lets it finish.
		system.get(AudioCacheService.class).onStartCommand(save, 0, 1);
		// A change while the save runs is still unsaved when it ends.
		Thread.sleep(2);
		cache.setItemState(song + "?other", CacheItem.Status.QUEUED);
		system.run();
		assertEquals("saved", saved.get(0).getStringExtra("com.FenraRix.extra.FILENAME"));
		int saves = saved.size();
		app.startService(new Intent(save).putExtra("com.FenraRix.extra.ONLY_IF_CHANGED", true));
		system.run();
		// The change made during the first save is still unsaved, so a save with ONLY_IF_CHANGED
		// writes again and sends one more SAVED.
		assertEquals(saves + 1, saved.size());

		// A new process: no map registered, a new service.
		system.get(AudioCacheService.class).onDestroy();
		// With no map registered under "saved", the new service's setCurrentFile must read the
		// file from disk, which sends LOADED.
		AudioCacheService.registerCache("saved", null);
		system = new AndroidSystem();
		cache = bind();
		cache.setCurrentFile("saved");
		system.run();

		assertEquals("saved", loaded.get(0).getStringExtra("com.FenraRix.extra.FILENAME"));
		assertTrue(cache.isCached(song));
		assertEquals(path, cache.getFilePath(song));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(song).status);
	}

	@Test
	public void aDownloadEndingAfterItsFileWasSwitchedIsRecordedInThatFile() throws Exception {
		List<Intent> saved = listen(action("SAVED"));
		cache.setCurrentFile("first");
		cache.downloadItem(song);
		// The download was queued under "first", and the current file is switched before it runs.
		// Its completion is saved into "first", and "second" never gets the item.
		cache.setCurrentFile("second");
		system.run();

		assertEquals("first", saved.get(0).getStringExtra("com.FenraRix.extra.FILENAME"));
		assertFalse(cache.hasItem(song));
		// Reads the saved file on its own, apart from any running service.
		AudioCacheMap first = AudioCacheLoader.read(app, "first");
		assertTrue(first.isCached(song));
		assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(song));
		assertTrue(new File(first.getPath(song)).exists());
	}

	@Test
	public void mergeAndDeleteMergesAnotherFileOnce() {
		cache.setCurrentFile("other");
		downloadSong();
		cache.setCurrentFile("current");
		// Switching files saves "other" to the app's files directory and leaves "current" without
		// the song.
		system.run();
		assertFalse(cache.isCached(song));
		File other = app.getFileStreamPath("other");
		assertTrue(other.exists());

		cache.mergeAndDelete("other");
		assertTrue(system.runUntil(() -> !other.exists(), 5000));
		assertTrue(cache.isCached(song));

		// With "other" already deleted, a second merge starts no service.
		cache.mergeAndDelete("other");
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void theBinderAnswersQueries() {
		downloadSong();
		String other = song + "?other";

		// getItem returns an item even for an unknown URL while hasItem stays false for it. URLs
		// that differ only in the query string get different keys. Item paths lie in the cache
		// directory and end in .mp3.
		CacheItem item = cache.getItem(song);
		assertEquals(cache.getItemKey(song), item.key);
		assertEquals(cache.getFilePath(song), item.path);
		assertTrue(item.path.startsWith(cache.getCacheDirectory()));
		assertTrue(item.path.endsWith(".mp3"));
		assertTrue(cache.hasItem(song));
		assertFalse(cache.hasItem(other));
		assertNotNull(cache.getItem(other));
		assertFalse(cache.isCached(other));
		assertFalse(cache.getItemKey(song).equals(cache.getItemKey(other)));
	}
}
