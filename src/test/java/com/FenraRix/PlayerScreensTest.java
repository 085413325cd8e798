/*
 * Runs every player-screen test once for each screen class in the table, paired with the order in
 * which that screen's track-info dialog lists its six values. Setup clears static playlist and
 * cache state, starts a fresh AudioServer and an AndroidSystem that delivers intents when run, and
 * records each MediaPlayer as it is created. Tests start a screen on a saved playlist, then tap or
 * long-press tiles and step the system until a download, playback, toast or dialog appears.
 * Manager status is read from and written to the screen's own shared preferences, so a test can
 * stage a loading state.
 */
package com.FenraRix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the five player screens, each run on every screen as Robolectric starts it, with
 * AndroidSystem handing intents to the services and a local HTTP server as the audio host.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {
	/** The six values the track-info dialog shows for an item and the tags read (empty strings when none). */
	interface Shown {
		String[] values(AudioItem item, TrackInfo tags);
	}

	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each row pairs a screen with the order of its dialog values; the fifth value is the
		// empty string for every screen, and the last is either the URL or the description.
		return Arrays.asList(new Object[][] {
			{Audioplayer_1608625644_45ac65bd6d.class, (Shown) (item, tags) -> new String[] {item.title, tags.title, tags.artist, tags.album, "", item.url}},
			{Audioplayer_1608625703_cac14b74d0.class, (Shown) (item, tags) -> new String[] {item.title, tags.artist, tags.album, tags.genre, "", item.description}},
			{Audioplayer_1608655291_1a07fc608a.class, (Shown) (item, tags) -> new String[] {item.title, tags.artist, tags.album, tags.genre, "", item.url}},
			{Audioplayer_1608657815_f746c6b923.class, (Shown) (item, tags) -> new String[] {item.title, tags.artist, tags.album, tags.genre, "", item.url}},
			{Audioplayer_1608658167_1e4342a241.class, (Shown) (item, tags) -> new String[] {item.title, tags.artist, tags.album, tags.year, "", item.description}},
		});
	}

	private final Class<? extends AudioplayerActivity> screenClass;
	private final Shown shown;
	private final Application app = RuntimeEnvironment.getApplication();
	private AndroidSystem system;
	private AudioCacheService cacheService;
	private AudioServer server;
	private final List<MediaPlayer> players = new ArrayList<>();
	private ActivityController<? extends AudioplayerActivity> controller;
	private AudioplayerActivity screen;

	public PlayerScreensTest(Class<? extends AudioplayerActivity> screenClass, Shown shown) {
		this.screenClass = screenClass;
		this.shown = shown;
	}

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source prepares as a 1000 ms track with no delay, so any downloaded file can
		// be played.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Records each player as it is created so that playing can find the one set to a given
		// file.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Static state that outlives a test: the managers' current playlist and the cache maps.
		screenClass.newInstance().setCurrentPlaylist(null);
		AudioCacheService.registerCache(AudioplayerActivity.CACHE_FILENAME, null);

		server = new AudioServer();
		system = new AndroidSystem();
		// Tests start downloads through this service and ask it for file paths and cache state.
		cacheService = system.bindable(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// Its receivers would otherwise stay on the process-wide LocalBroadcastManager.
		if (controller != null) {
			close();
		}
		// Stops the server so its thread and port do not outlive the test.
		server.stop();
	}

	// Job 1: start

	@Test
	public void firstStartExpandsAndSavesTheBundledPlaylist_nextStartLoadsTheFile() {
		start();
		String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
		assertArrayEquals(titles, tileTitles());
		assertEquals(app.getString(R.string.playlist_name), screen.getTitle().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.playlist_status).getVisibility());
		assertTrue(app.getFileStreamPath(screen.getPlaylistFilename()).exists());
		// After the bundled arrays have been expanded and written to the file, the manager records
		// SAVED.
		assertEquals("SAVED", managerStatus());

		close();
		// Clearing the static playlist makes the second start read the saved file, which leaves
		// the status FRESH instead of SAVED.
		screen.setCurrentPlaylist(null);
		start();
		assertArrayEquals(titles, tileTitles());
		assertEquals("FRESH", managerStatus());
	}

	@Test
	public void whileTheManagerLoadsTheScreenSaysSo_closingItCancels() {
		// Writing LOADING before the screen is built makes it show the loading message as if a
		// load were running.
		setManagerStatus("LOADING");
		controller = Robolectric.buildActivity(screenClass).setup();
		screen = controller.get();
		TextView status = screen.findViewById(R.id.playlist_status);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals(app.getString(R.string.loading_playlist), status.getText().toString());
		setManagerStatus("EXPANDING");
		// Pausing and resuming makes the screen read the status again, which is now EXPANDING.
		controller.pause().resume();
		assertEquals(app.getString(R.string.expanding_playlist), status.getText().toString());

		close();
		// Running delivers the intent that closing the screen sent, and the manager records the
		// load as cancelled.
		system.run();
		assertEquals("CANCELLED_LOADING", managerStatus());
	}

	// Job 2: play

	@Test
	public void tapDownloadsAndPlaysTheTrack_thenPlaysItAtOnceFromTheCache() {
		AudioItem item = startWith(track("song.mp3"));
		tile(0).performClick();
		// The first tap downloads through the cache service and then plays; the check fails once
		// the 10000 limit passes without a playing player.
		assertTrue(system.runUntil(() -> playing(cacheService.getFilePath(item.url)), 10000));
		String file = cacheService.getFilePath(item.url);
		// The cached file holds more than 44 bytes, so a body was written and not just an empty
		// file.
		assertTrue(new java.io.File(file).length() > 44);
		assertTrue(notificationsText().contains(item.title));
		assertTrue(notificationsText().contains("Test playlist"));

		// A second tap on a cached track starts AudioService directly, with no download first.
		tile(0).performClick();
		Intent next = shadowOf(app).peekNextStartedService();
		assertEquals(AudioService.class.getName(), next.getComponent().getClassName());
		system.run();
		assertTrue(playing(file));
	}

	@Test
	public void failedDownloadShowsTheStoredMessage() {
		AudioItem item = startWith(track("missing.mp3"), track(null));
		tile(0).performClick();
		// AudioServer answers missing.mp3 with a 404, so the download fails and the toast names
		// the URL.
		assertTrue(system.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		assertEquals(app.getString(R.string.unable_to_download, item.url), ShadowToast.getTextOfLatestToast());
		// The failed download created no player.
		assertTrue(players.isEmpty());

		tile(1).performClick();
		system.run();
		// The second track has an empty URL and was numbered 2, so the message names Track 2 and
		// no download is tried.
		assertEquals(app.getString(R.string.audio_has_no_url, "Track 2"), ShadowToast.getTextOfLatestToast());
	}

	// Job 3: track info

	@Test
	public void longPressOnACachedTrackShowsItsTags() {
		AudioItem item = startWith(track("song.mp3"));
		String file = download(item);
		TrackInfo tags = tags("A title", "An artist", "An album", "A genre", "1999");
		// Metadata registered for the cached file's path is what the retriever returns for that
		// file.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, tags.title);
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags.artist);
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags.album);
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, tags.genre);
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, tags.year);

		tile(0).performLongClick();
		// Dialog 3 is the progress dialog shown while the tags are read; trackInfoShown then waits
		// for dialog 2 to replace it.
		assertEquals(3, (int) shadowOf(screen).getLastShownDialogId());
		assertArrayEquals(shown.values(item, tags), trackInfoShown());
	}

	@Test
	public void longPressOnACachedTrackWithoutTagsShowsTheItemsFields() {
		AudioItem item = startWith(track("song.mp3"));
		download(item);
		tile(0).performLongClick();
		// With no tags registered, every tag value is the empty string.
		assertArrayEquals(shown.values(item, tags("", "", "", "", "")), trackInfoShown());
	}

	@Test
	public void longPressOnATrackNotCachedShowsTheItemsFields() {
		AudioItem item = startWith(track("song.mp3"));
		// The track was never downloaded, so the dialog can only show the item's own fields.
		tile(0).performLongClick();
		assertEquals(3, (int) shadowOf(screen).getLastShownDialogId());
		assertArrayEquals(shown.values(item, tags("", "", "", "", "")), trackInfoShown());
	}

	@Test
	public void longPressWhenTheFileCannotBeReadShowsTheToast() {
		AudioItem item = startWith(track("song.mp3"));
		String file = download(item);
		// The retriever throws for this file, so reading its tags fails.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file), new IllegalArgumentException());
		tile(0).performLongClick();
		assertEquals(3, (int) shadowOf(screen).getLastShownDialogId());
		assertTrue(system.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// After the failure, neither the progress dialog nor the track-info dialog remains.
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
	}

	// The options menu

	@Test
	public void theOptionsMenuOpensTheSettings() {
		start();
		shadowOf(screen).clickMenuItem(R.id.settings);
		// Reads the component of the activity that the menu item started.
		assertEquals(Settings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	// Helpers

	private void close() {
		// Steps the activity through its lifecycle in order; clearing the controller keeps
		// tearDown from closing it again.
		controller.pause().stop().destroy();
		controller = null;
	}

	private void start() {
		controller = Robolectric.buildActivity(screenClass).setup();
		screen = controller.get();
		// Delivers the intents the screen sent while it started.
		system.run();
	}

	/** Starts the screen on a saved playlist of these tracks: what a later start loads. */
	private AudioItem startWith(AudioItem... tracks) {
		Playlist playlist = new Playlist("test", "Test playlist");
		playlist.tracks = new ArrayList<>(Arrays.asList(tracks));
		try {
			// A throwaway instance supplies the screen's playlist file name, so that the start
			// loads this file.
			new Playlist.PlaylistFile(playlist).save(app, screenClass.newInstance().getPlaylistFilename());
		} catch (Exception e) {
			// Any checked failure while saving fails the test.
			throw new AssertionError(e);
		}
		start();
		// Fails early unless the list shows one tile per saved track.
		assertEquals(tracks.length, tileTitles().length);
		return tracks[0];
	}

	private int trackCount;

	private AudioItem track(String file) {
		AudioItem item = new AudioItem();
		// The pre-increment numbers tracks from 1 within each test: the second call gives Track 2
		// and Description 2.
		item.title = "Track " + ++trackCount;
		item.description = "Description " + trackCount;
		item.type = "audio/mpeg";
		// A null file gives an empty URL, for the case of a track without one.
		item.url = file == null ? "" : server.url("/" + file);
		return item;
	}

	private static TrackInfo tags(String title, String artist, String album, String genre, String year) {
		TrackInfo tags = new TrackInfo();
		tags.title = title;
		tags.artist = artist;
		tags.album = album;
		tags.genre = genre;
		tags.year = year;
		return tags;
	}

	/** Downloads the item through the cache service, the way the screen's loader does. */
	private String download(AudioItem item) {
		cacheService.downloadItem(item.url);
		// Polls until the cache reports the URL as cached, failing after the 10000 limit.
		assertTrue(system.runUntil(() -> cacheService.isCached(item.url), 10000));
		return cacheService.getFilePath(item.url);
	}

	private RecyclerView trackList() {
		RecyclerView list = screen.findViewById(R.id.track_list);
		// Idling lets the list lay out its rows, so that view holders exist for the tiles.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	private View tile(int position) {
		return trackList().findViewHolderForAdapterPosition(position).itemView;
	}

	private String[] tileTitles() {
		RecyclerView list = trackList();
		String[] titles = new String[list.getAdapter().getItemCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = ((TextView) tile(i).findViewById(R.id.track_title)).getText().toString();
		}
		return titles;
	}

	/** Waits for the track-info dialog in place of the progress dialog and reads its six values. */
	private String[] trackInfoShown() {
		// Dialog 2 appears only once the tags have been read, and by then dialog 3 must be gone.
		assertTrue(system.runUntil(() -> shadowOf(screen).getDialogById(2) != null, 10000));
		assertNull(shadowOf(screen).getDialogById(3));
		Dialog dialog = shadowOf(screen).getDialogById(2);
		assertTrue(dialog.isShowing());
		ViewGroup fields = dialog.findViewById(R.id.track_info_fields);
		String[] values = new String[fields.getChildCount()];
		for (int i = 0; i < values.length; i++) {
			// Reads one value per field row, in the order the dialog lists them, which Shown gives
			// for each screen.
			values[i] = ((TextView) fields.getChildAt(i).findViewById(R.id.track_info_value)).getText().toString();
		}
		return values;
	}

	private boolean playing(String file) {
		for (MediaPlayer player : players) {
			ShadowMediaPlayer shadow = shadowOf(player);
			// A player counts only if its data source is this file and it is playing now.
			if (DataSource.toDataSource(file).equals(shadow.getDataSource()) && player.isPlaying()) {
				return true;
			}
		}
		return false;
	}

	private String notificationsText() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		StringBuilder text = new StringBuilder();
		for (StatusBarNotification notification : manager.getActiveNotifications()) {
			// The standard title and text extras of each active notification, each on its own
			// line.
			text.append(notification.getNotification().extras.getCharSequence("android.title")).append('\n');
			text.append(notification.getNotification().extras.getCharSequence("android.text")).append('\n');
		}
		return text.toString();
	}

	private String managerPreferences() {
		// Each screen's manager keeps its own preferences file, named after the screen class.
		return "com.FenraRix." + screenClass.getSimpleName() + ".PlaylistManager";
	}

	private String managerStatus() {
		// The result is null until a manager has written a status.
		return app.getSharedPreferences(managerPreferences(), Context.MODE_PRIVATE).getString("STATUS", null);
	}

	private void setManagerStatus(String status) {
		// commit writes at once, so the screen sees the status when it starts.
		app.getSharedPreferences(managerPreferences(), Context.MODE_PRIVATE).edit().putString("STATUS", status).commit();
	}
}
