/*
 * Runs the same playlist-manager scenarios against six IntentService renditions. MANAGERS gives
 * each rendition's action prefix, static playlist accessors, status reader, state predicates and
 * the metadata fields it copies. Each scenario builds a Run that registers a local broadcast
 * receiver, creates the service, feeds it intents through startCommand, and then idles the worker
 * looper and the main looper so the broadcasts of the handled intents arrive. Broadcasts are
 * compared as compact strings from take and playlists as text from describe. Named pipes keep a
 * load or save open, so the status can be checked while the worker is blocked. The static
 * playlists are cleared before each test.
 */
package com.FenraRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The jobs of the six PlaylistManager renditions, run through one table of what differs. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this fixed prefix for every rendition, while action names come from each
     * rendition's own prefix.
     */
    private static final String EXTRA = "com.FenraRix.PlaylistManager.extra.";
    /**
     * The Playlist string fields that are set and compared by reflection; a name that Playlist
     * lacks makes getField throw NoSuchFieldException.
     */
    private static final String[] FIELDS =
            {"title", "description", "author", "category", "copyright", "created", "imageUrl", "properties"};

    /** What one rendition calls things, and the metadata fields its EXPAND copies. */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final BiFunction<Context, String, Intent> loadIntent;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Some renditions count expanding as loading or saving; assertStatus checks only states in
         * which nothing expands, so both readings agree there.
         */
        final Predicate<ContextWrapper> loading, saving, expanding;
        /**
         * The metadata fields EXPAND carries over from the current playlist; the other fields keep
         * a new Playlist's defaults.
         */
        final String[] copied;

        Manager(Class<? extends IntentService> type, String prefix, BiFunction<Context, String, Intent> loadIntent,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
                Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving,
                Predicate<ContextWrapper> expanding, String copied) {
            this.type = type;
            this.prefix = prefix;
            this.loadIntent = loadIntent;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.loading = loading;
            this.saving = saving;
            this.expanding = expanding;
            // Space-separated names: "title author description imageUrl" gives four fields.
            this.copied = copied.split(" ");
        }

        Intent intent(String action, String filename) {
            // The action is the rendition's prefix followed by action. and the name, such as
            // action.SAVE; naming the class sends the intent to that service alone.
            return new Intent(prefix + "action." + action, null, app(), type)
                    .putExtra(EXTRA + "FILENAME", filename);
        }

        Intent expandIntent(String filename) {
            // The resource ids point at the bundled playlist arrays, and SAVE_AFTER_EXPANDING
            // makes the manager save to filename after expanding, which adds a PLAYLIST_SAVED
            // broadcast.
            return intent("EXPAND", filename)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }

        @Override
        public String toString() {
            // Names the rendition in the assertion messages, which are built as m + "".
            return type.getSimpleName();
        }
    }

    private static final Manager[] MANAGERS = {
        new Manager(Audioplayer_1608625510_147790ff2b_PlaylistManager.class,
            Audioplayer_1608625510_147790ff2b_PlaylistManager.getActionPrefix(),
            Audioplayer_1608625510_147790ff2b_PlaylistManager::createLoadIntent,
            Audioplayer_1608625510_147790ff2b_PlaylistManager::getLoadedPlaylist,
            Audioplayer_1608625510_147790ff2b_PlaylistManager::setLoadedPlaylist,
            Audioplayer_1608625510_147790ff2b_PlaylistManager::readStatus,
            Audioplayer_1608625510_147790ff2b_PlaylistManager::isLoadingOrExpanding,
            Audioplayer_1608625510_147790ff2b_PlaylistManager::isSavingOrExpanding,
            Audioplayer_1608625510_147790ff2b_PlaylistManager::isExpanding,
            "title author description imageUrl"),
        new Manager(Audioplayer_1608625644_45ac65bd6d_PlaylistManager.class,
            Audioplayer_1608625644_45ac65bd6d_PlaylistManager.getActionPrefix(),
            Audioplayer_1608625644_45ac65bd6d_PlaylistManager::createLoadIntent,
            Audioplayer_1608625644_45ac65bd6d_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1608625644_45ac65bd6d_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1608625644_45ac65bd6d_PlaylistManager::getStatus,
            Audioplayer_1608625644_45ac65bd6d_PlaylistManager::isLoading,
            Audioplayer_1608625644_45ac65bd6d_PlaylistManager::isSaving,
            Audioplayer_1608625644_45ac65bd6d_PlaylistManager::isExpanding,
            "description copyright author imageUrl"),
        new Manager(Audioplayer_1608625703_cac14b74d0_PlaylistManager.class,
            Audioplayer_1608625703_cac14b74d0_PlaylistManager.getPrefix(),
            Audioplayer_1608625703_cac14b74d0_PlaylistManager::createLoadIntent,
            Audioplayer_1608625703_cac14b74d0_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1608625703_cac14b74d0_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1608625703_cac14b74d0_PlaylistManager::getStatus,
            Audioplayer_1608625703_cac14b74d0_PlaylistManager::isLoading,
            Audioplayer_1608625703_cac14b74d0_PlaylistManager::isSaving,
            Audioplayer_1608625703_cac14b74d0_PlaylistManager::isExpanding,
            "description category author imageUrl"),
        new Manager(Audioplayer_1608655291_1a07fc608a_PlaylistManager.class,
            Audioplayer_1608655291_1a07fc608a_PlaylistManager.getActionPrefix(),
            Audioplayer_1608655291_1a07fc608a_PlaylistManager::createLoadIntent,
            Audioplayer_1608655291_1a07fc608a_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1608655291_1a07fc608a_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1608655291_1a07fc608a_PlaylistManager::loadStatus,
            Audioplayer_1608655291_1a07fc608a_PlaylistManager::isLoadingOrExpanding,
            Audioplayer_1608655291_1a07fc608a_PlaylistManager::isSavingOrExpanding,
            Audioplayer_1608655291_1a07fc608a_PlaylistManager::isExpanding,
            "description category author properties"),
        new Manager(Audioplayer_1608657815_f746c6b923_PlaylistManager.class,
            Audioplayer_1608657815_f746c6b923_PlaylistManager.getActionPrefix(),
            Audioplayer_1608657815_f746c6b923_PlaylistManager::createLoadIntent,
            Audioplayer_1608657815_f746c6b923_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1608657815_f746c6b923_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1608657815_f746c6b923_PlaylistManager::readStatus,
            Audioplayer_1608657815_f746c6b923_PlaylistManager::isLoadingOrExpanding,
            Audioplayer_1608657815_f746c6b923_PlaylistManager::isSavingOrExpanding,
            Audioplayer_1608657815_f746c6b923_PlaylistManager::isExpanding,
            "description imageUrl author created"),
        new Manager(Audioplayer_1608658167_1e4342a241_PlaylistManager.class,
            Audioplayer_1608658167_1e4342a241_PlaylistManager.getPrefix(),
            Audioplayer_1608658167_1e4342a241_PlaylistManager::createLoadIntent,
            Audioplayer_1608658167_1e4342a241_PlaylistManager::getLoadedPlaylist,
            Audioplayer_1608658167_1e4342a241_PlaylistManager::setLoadedPlaylist,
            Audioplayer_1608658167_1e4342a241_PlaylistManager::readStatus,
            Audioplayer_1608658167_1e4342a241_PlaylistManager::isLoadingOrExpanding,
            Audioplayer_1608658167_1e4342a241_PlaylistManager::isSavingOrExpanding,
            Audioplayer_1608658167_1e4342a241_PlaylistManager::isExpanding,
            "description category imageUrl"),
    };

    /**
     * Starts a manager as Android does: created, then each intent through onStartCommand, which
     * queues it for onHandleIntent on the service's worker thread. Catches its broadcasts.
     */
    private static final class Run {
        final ServiceController<? extends IntentService> service;
        final Looper worker;
        final List<Intent> broadcasts = new ArrayList<>();
        private int startId;

        Run(Manager manager) {
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                // Matches only this rendition's broadcasts, each its prefix plus broadcast. and
                // one of these names.
                filter.addAction(manager.prefix + "broadcast." + name);
            }
            // An intent filter matches only if it holds every category the intent carries, so this
            // also admits broadcasts sent with the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent);
                }
            }, filter);
            // Created but not started; each intent arrives later through startCommand.
            service = Robolectric.buildService(manager.type).create();
            // IntentService keeps its worker looper in this private field, and reading it lets
            // await idle the worker on demand.
            worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        }

        Run start(Intent intent) {
            // Each start gets the next start id, counting from 1.
            service.withIntent(intent).startCommand(0, ++startId);
            return this;
        }

        /** Waits until the worker thread has handled every intent, then delivers the broadcasts. */
        Run await() {
            // The worker goes first because its handling sends the broadcasts, which the local
            // broadcast manager then delivers on the main looper.
            shadowOf(worker).idle();
            shadowOf(Looper.getMainLooper()).idle();
            return this;
        }

        /** The broadcasts caught since the last call, as NAME:STATUS#PLAYLIST_ID. */
        String take() {
            StringBuilder names = new StringBuilder();
            for (Intent intent : broadcasts) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                // Keeps the action after its last dot, then adds :STATUS and #ID when present:
                // loaded playlist l with no status gives PLAYLIST_LOADED#l, and ERROR with status
                // ERROR_SAVING gives ERROR:ERROR_SAVING.
                names.append(names.length() > 0 ? " " : "")
                        .append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1))
                        .append(status != null ? ":" + status : "")
                        .append(id != null ? "#" + id : "");
            }
            // Clearing means the next take reports only later broadcasts.
            broadcasts.clear();
            return names.toString();
        }
    }

    private static ContextWrapper app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Playlist sample(String id) throws Exception {
        Playlist playlist = new Playlist(id, "name " + id);
        for (String field : FIELDS) {
            // Each value holds a quote and a newline after the field and id, so a save followed by
            // a load must keep both.
            Playlist.class.getField(field).set(playlist, field + " " + id + " \"\n");
        }
        for (int i = 0; i < 2; i++) {
            // For id l, the two track URLs end in l0.wav and l1.wav.
            playlist.tracks.add(item("http://localhost:8080/" + id + i + ".wav", "title " + i, "about " + i, "audio/wav"));
        }
        return playlist;
    }

    private static AudioItem item(String url, String title, String description, String type) {
        AudioItem item = new AudioItem();
        item.url = url;
        item.title = title;
        item.description = description;
        item.type = type;
        return item;
    }

    private static String describe(Playlist playlist) throws Exception {
        // Puts fields between bars and each track on its own line, so a failed assertEquals shows
        // where the playlists differ.
        StringBuilder text = new StringBuilder(playlist.id + "|" + playlist.name);
        for (String field : FIELDS) {
            text.append('|').append(Playlist.class.getField(field).get(playlist));
        }
        for (AudioItem item : playlist.tracks) {
            text.append("\n").append(item.url).append('|').append(item.title).append('|')
                    .append(item.description).append('|').append(item.type);
        }
        return text.toString();
    }

    /** A named pipe in the app's files: whoever opens it waits until the other end is opened. */
    private static File pipe(String name) throws Exception {
        File file = new File(app().getFilesDir(), name);
        // mkfifo fails if the name already exists, so the pipe left by the previous rendition is
        // removed first.
        file.delete();
        // Exit code 0 means the pipe was made; this needs a mkfifo command on the host.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }

    private static void assertStatus(Manager m, PlaylistStatus status, boolean loading, boolean saving) {
        assertEquals(m + "", status, m.status.apply(app()));
        assertEquals(m + " loading", loading, m.loading.test(app()));
        assertEquals(m + " saving", saving, m.saving.test(app()));
        // None of the checked states involves expanding, so this predicate must read false.
        assertFalse(m + " expanding", m.expanding.test(app()));
    }

    @Before
    public void forgetPlaylists() {
        for (Manager m : MANAGERS) {
            // The current playlists are static and would otherwise carry over between tests.
            m.setCurrent.accept(null);
        }
        // Cleared as well, because loads and expands hand their playlist to AudioService.
        AudioService.playlist = null;
    }

    @Test
    public void loadReadsSavedFileWhole() throws Exception {
        for (Manager m : MANAGERS) {
            Playlist saved = sample("l");
            new Playlist.PlaylistFile(saved).save(app(), "load.txt");
            Run run = new Run(m).start(m.loadIntent.apply(app(), "load.txt")).await();
            assertEquals(m + "", "PLAYLIST_LOADED#l", run.take());
            // describe compares every field and track, including the values with quotes and
            // newlines.
            assertEquals(m + "", describe(saved), describe(m.current.get()));
            assertEquals(m + "", PlaylistStatus.FRESH, m.status.apply(app()));
            // The loaded playlist must be the very object handed to AudioService.
            assertSame(m + "", m.current.get(), AudioService.playlist);
        }
    }

    @Test
    public void expandFromArraysSavesWhatLaterLoadReadsBack() throws Exception {
        Resources res = app().getResources();
        String[] files = res.getStringArray(R.array.playlist_files);
        String[] titles = res.getStringArray(R.array.playlist_titles);
        String[] descriptions = res.getStringArray(R.array.playlist_descriptions);
        String[] types = res.getStringArray(R.array.playlist_track_types);
        for (Manager m : MANAGERS) {
            Playlist before = sample("e");
            // The tracks EXPAND builds come from the arrays, so the starting playlist keeps only
            // metadata.
            before.tracks.clear();
            Playlist expected = new Playlist("e", before.name);
            for (String field : m.copied) {
                Playlist.class.getField(field).set(expected, Playlist.class.getField(field).get(before));
            }
            for (int i = 0; i < files.length; i++) {
                expected.tracks.add(item(files[i], titles[i], descriptions[i], types[i]));
            }
            // EXPAND takes its metadata from the current playlist, so that playlist is set first.
            m.setCurrent.accept(before);
            Run run = new Run(m).start(m.expandIntent("expanded.txt")).await();
            // The expand broadcast carries the playlist id e, and the save broadcast carries no
            // id.
            assertEquals(m + "", "PLAYLIST_EXPANDED#e PLAYLIST_SAVED", run.take());
            assertEquals(m + "", describe(expected), describe(m.current.get()));
            assertSame(m + "", m.current.get(), AudioService.playlist);

            m.setCurrent.accept(null);
            // Loading the saved file on the same Run must rebuild the expanded playlist exactly.
            run.start(m.loadIntent.apply(app(), "expanded.txt")).await();
            assertEquals(m + "", "PLAYLIST_LOADED#e", run.take());
            assertEquals(m + "", describe(expected), describe(m.current.get()));
        }
    }

    @Test
    public void saveWithoutCurrentPlaylistIsAnError() {
        for (Manager m : MANAGERS) {
            Run run = new Run(m).start(m.intent("SAVE", "none.txt")).await();
            // With no current playlist, SAVE reports ERROR_SAVING and writes no file.
            assertEquals(m + "", "ERROR:ERROR_SAVING", run.take());
            assertFalse(m + "", app().getFileStreamPath("none.txt").exists());
        }
    }

    @Test
    public void cancelWhileLoadRunsOrExpandIsQueued() throws Exception {
        new Playlist.PlaylistFile(sample("c")).save(app(), "saved.txt");
        // Only the first line of a valid file, so the load reads a valid start and then waits for
        // more.
        byte[] header = Files.readAllLines(app().getFileStreamPath("saved.txt").toPath()).get(0)
                .getBytes(StandardCharsets.UTF_8);
        for (Manager m : MANAGERS) {
            File pipe = pipe("running.txt");
            Run run = new Run(m).start(m.loadIntent.apply(app(), "running.txt"));
            // Opening the writing end blocks until the worker opens the pipe to read, so the load
            // is under way once this returns.
            try (OutputStream out = new FileOutputStream(pipe)) {
                out.write(header);
                // CANCEL is sent while the writer is still open, with the load waiting mid-read;
                // closing the writer then ends its input.
                run.start(m.intent("CANCEL", null));
            }
            // A cancelled load reports no playlist id.
            assertEquals(m + "", "ERROR:CANCELLED_LOADING", run.await().take());

            m.setCurrent.accept(new Playlist("q", "queued"));
            run = new Run(m);
            // Pausing the worker keeps EXPAND queued, so CANCEL arrives before EXPAND is handled.
            shadowOf(run.worker).pause();
            run.start(m.expandIntent("queued.txt")).start(m.intent("CANCEL", null));
            shadowOf(run.worker).unPause();
            // The cancelled expand names the current playlist, q.
            assertEquals(m + "", "ERROR:CANCELLED_EXPANDING#q", run.await().take());
            assertEquals(m + "", PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app()));
        }
    }

    @Test
    public void statusQueriesAnswerWhatTheServiceLastWrote() throws Exception {
        new Playlist.PlaylistFile(sample("s")).save(app(), "saved.txt");
        byte[] content = Files.readAllBytes(app().getFileStreamPath("saved.txt").toPath());
        for (Manager m : MANAGERS) {
            File pipe = pipe("pipe.txt");
            Run run = new Run(m).start(m.loadIntent.apply(app(), "pipe.txt"));
            try (OutputStream out = new FileOutputStream(pipe)) {
                // The worker has opened the pipe and is waiting for data, so the status reads
                // LOADING.
                assertStatus(m, PlaylistStatus.LOADING, true, false);
                // Closing after this write gives the reader end of file and lets the load finish.
                out.write(content);
            }
            run.await();
            assertStatus(m, PlaylistStatus.FRESH, false, false);

            // More than a pipe holds, so the save waits for this reader.
            m.current.get().description = new String(new char[1 << 22]).replace('\0', 'x');
            run.start(m.intent("SAVE", "pipe.txt"));
            try (FileInputStream in = new FileInputStream(pipe)) {
                // The save is blocked writing its 4194304-character description, so the status
                // reads SAVING and the saving predicate holds.
                assertStatus(m, PlaylistStatus.SAVING, false, true);
                // Reads in 65536-byte chunks until the save closes its end and read returns -1.
                while (in.read(new byte[1 << 16]) >= 0) {
                }
            }
            run.await();
            assertStatus(m, PlaylistStatus.SAVED, false, false);
            // take was not called after the load, so the load's broadcast and the save's come back
            // together.
            assertEquals(m + "", "PLAYLIST_LOADED#s PLAYLIST_SAVED", run.take());
        }
    }

    @Test
    public void loadBranches() throws Exception {
        new Playlist.PlaylistFile(sample("b")).save(app(), "b.txt");
        try (OutputStream out = app().openFileOutput("bad.txt", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        // Sleeping 5 ms makes b.txt older than the 1 ms maximum age used below.
        Thread.sleep(5);
        for (Manager m : MANAGERS) {
            Run run = new Run(m);
            run.start(m.loadIntent.apply(app(), "b.txt").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)).await();
            // The file is older than 1 ms, so it is not loaded and the broadcast gives STALE as
            // the reason.
            assertEquals(m + " older than max age", "PLAYLIST_NOT_LOADED:STALE", run.take());
            run.start(m.loadIntent.apply(app(), "b.txt").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L)).await();
            // A 60000 ms limit admits the same file.
            assertEquals(m + " within max age", "PLAYLIST_LOADED#b", run.take());
            assertEquals(m + "", PlaylistStatus.FRESH, m.status.apply(app()));
            run.start(m.loadIntent.apply(app(), "missing.txt")).await();
            assertEquals(m + " missing", "PLAYLIST_NOT_LOADED:NOT_FOUND", run.take());
            run.start(m.loadIntent.apply(app(), "bad.txt")).await();
            // A file that does not parse gives ERROR_LOADING, which is also kept as the status.
            assertEquals(m + " unparsable", "PLAYLIST_NOT_LOADED:ERROR_LOADING", run.take());
            assertStatus(m, PlaylistStatus.ERROR_LOADING, false, false);
            run.start(m.loadIntent.apply(app(), "")).await();
            // An empty file name is reported as an ERROR broadcast and not as PLAYLIST_NOT_LOADED.
            assertEquals(m + " empty name", "ERROR:ERROR_LOADING", run.take());
        }
    }
}
