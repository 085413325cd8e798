/*
 * Runs playlist jobs on one background thread: loading a saved playlist from a file, expanding the
 * current playlist with track lists read from string-array resources, and saving a playlist to a
 * file. Callers start it with LOAD, EXPAND, SAVE or CANCEL intents. onHandleIntent handles the
 * first three one at a time, while CANCEL is caught in onStartCommand on the main thread so it can
 * flag the running job. The static currentPlaylist passes results between jobs: LOAD and EXPAND
 * replace it, and EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist must come first. Each
 * step writes a status to shared preferences, which the static is* helpers read back, and results
 * go out as local broadcasts.
 */
package com.FenraRix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * task requests in a service on a separate handler thread.
 */
public class Audioplayer_1608657815_f746c6b923_PlaylistManager extends IntentService {

    /**
     * Every ACTION_ and BROADCAST_ string begins with the text returned by getActionPrefix, so a
     * receiver can match them by that prefix; the EXTRA_ keys use a shorter prefix and do not.
     */
    private static final String ACTION_LOAD = "com.FenraRix.Audioplayer_1608657815_f746c6b923.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.FenraRix.Audioplayer_1608657815_f746c6b923.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.FenraRix.Audioplayer_1608657815_f746c6b923.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.FenraRix.Audioplayer_1608657815_f746c6b923.PlaylistManager.action.CANCEL";
    /**
     * These go out through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.FenraRix.Audioplayer_1608657815_f746c6b923.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.FenraRix.Audioplayer_1608657815_f746c6b923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.FenraRix.Audioplayer_1608657815_f746c6b923.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.FenraRix.Audioplayer_1608657815_f746c6b923.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.FenraRix.Audioplayer_1608657815_f746c6b923.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.FenraRix.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.FenraRix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.FenraRix.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.FenraRix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.FenraRix.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.FenraRix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.FenraRix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.FenraRix.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.FenraRix.PlaylistManager.extra.STATUS";
    /**
     * Preferences file holding the last status under STATUS_KEY; it persists after the service
     * stops, so readStatus can report it from any context.
     */
    private static final String PREFS_NAME = "com.FenraRix.Audioplayer_1608657815_f746c6b923.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static so it outlives each service instance; the worker thread and callers of
     * getCurrentPlaylist and setCurrentPlaylist share it with no locking.
     */
    private static Playlist currentPlaylist;

    /**
     * Worker-thread copy of the status that is also stored in preferences; broadcastError and the
     * NOT_LOADED broadcast send its name, and onDestroy reads it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand sets these on the main thread while onHandleIntent runs on
     * the worker thread; cancelled is checked after a LOAD and before an EXPAND reads resources.
     */
    private volatile boolean cancelled;
    /**
     * Hold the object doing the current load, save or expansion so CANCEL and onDestroy can reach
     * it from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1608657815_f746c6b923_PlaylistManager() {
        super("Audioplayer_1608657815_f746c6b923_PlaylistManager");
    }

    /**
     * Creates an intent for the LOAD action of the given file, with no
     * limit on the age of the stored playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608657815_f746c6b923_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which compares ages only
        // when the limit is above zero; without this extra, onHandleIntent would default to one
        // day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns a Playlist only when the load finished without cancellation or failure and passed
     * the age check, after handing it to AudioService.onPlaylistLoaded. Every other outcome
     * returns null, with the reason left in status as STALE, NOT_FOUND or ERROR_LOADING, or with
     * status unchanged on cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {

            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // When cancelled or in error, this returns null. An error sets ERROR_LOADING;
                // onHandleIntent checks for cancellation itself.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - playlistFile.timestamp;
                    // Example with the one-day default of 86,400,000 ms: a file stamped 90,000,000
                    // ms ago is STALE. A timestamp later than now gives a negative age and is
                    // STALE too. With maxAge 0, neither test runs.
                    if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; a missing file gets its own
                // status instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Synchronous helper to read in the status stored in the preferences.
     * This should not be called on the main thread.
     * Returns PlaylistStatus.UNKNOWN if no status is stored.
     *
     * @return service status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Reads preferences rather than the instance field, so it works with no running service
        // and reports the last status written, even one left from an earlier run.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(STATUS_KEY))) {

            String status = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
            // constant.
            playlistStatus = PlaylistStatus.valueOf(status);
        }
        return playlistStatus;
    }

    /**
     * Same text as the start of each ACTION_ and BROADCAST_ constant, for callers building intent
     * filters or matching actions.
     */
    public static String getActionPrefix() {
        return "com.FenraRix.Audioplayer_1608657815_f746c6b923.PlaylistManager.";
    }

    /**
     * A utility method to allow external classes to set the current playlist
     * when that playlist is not created by the playlist manager.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets EXPAND and SAVE work on a playlist that did not come from a LOAD.
        Audioplayer_1608657815_f746c6b923_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Starts as failure so that a null playlist, a null or empty filename, or an IOException
        // all end in ERROR_SAVING with an error broadcast; only a completed save clears it.
        boolean error = true;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            } else {
                try {
                    playlistFile.save(this, filename);
                    error = false;
                    // SAVED is stored before the broadcast, so receivers that call readStatus see
                    // it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        }
        // setStatus runs before broadcastError because that method sends the current status as
        // EXTRA_STATUS, so receivers get ERROR_SAVING.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Save status locally and in shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field and the preference are written together on the worker thread: the field serves
        // this instance, and the preference serves the static is* helpers.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Data
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Synchronous helper to save the status to the shared preferences.
     * This should not be called on the main thread as it may block
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously and blocks until the value is stored; its boolean
                // result is not checked.
                editor.commit();
            }
        }
    }

    /**
     * filename and playlistId are added only when non-null, so receivers must allow either to be
     * absent; the status extra is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Data
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null until a LOAD succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Synchronous method to work out if the service is currently expanding.
     * This will load in the saved status and, if it is EXPANDING, return true.
     * If the service is not currently expanding then it will return false.
     * This should not be called on the main thread.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reports only what was last stored, so a service killed mid-expansion still reads
        // EXPANDING until another status is written.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Synchronous method to work out if the service is loading or expanding.
     * This will load in the saved status and, if it is LOADING or EXPANDING, return true.
     * If the service is not currently loading then it will return false.
     * This should not be called on the main thread.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Same pattern as the two helpers above, for SAVING or EXPANDING; an EXPAND job can end in a
     * save when requested.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast below finds the manager
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the playlist file is left alone so a stop does not cut off a
        // write; otherwise a load or save in progress is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
            }
        }
        // Only a pending or running expander is cancelled, and a finished one is left as it was.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole job.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // error stays true only when the filename is null or empty. Once a load is
                // attempted, failures are reported through the NOT_LOADED or cancellation
                // broadcasts instead.
                boolean error = true;
                if ((filename != null) && (!"".equals(filename))) {

                    Playlist playlist = loadPlaylist(filename, maxAge);
                    error = false;

                    // A CANCEL that arrives during the load is caught through any of the three
                    // flags and wins over a loaded result: the playlist is dropped and
                    // currentPlaylist keeps its old value.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before sendBroadcast, so receivers that
                                // call getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                // Data
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Send not loaded broadcast
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Data
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever currentPlaylist holds when the job runs, not what it held when
                // the intent was sent.
                Playlist unexpanded = currentPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                if (unexpanded != null) {
                    playlistId = unexpanded.id;
                    // Each id defaults to 0 when its extra is missing; all four arrays are read
                    // from resources and passed to the expander together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saveAfter then rests on the
                    // flag alone, and savePlaylist later reports ERROR_SAVING for the null name.
                    boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A CANCEL received before this point stops the job before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else {

                        if (unexpanded != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                                if (expander != null) {
                                    String[] fileNames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypeResId);
                                    expander.description = unexpanded.description;
                                    expander.imageUrl = unexpanded.imageUrl;
                                    expander.author = unexpanded.author;
                                    expander.created = unexpanded.created;
                                    expanded = expander.expand(fileNames, titles, descriptions, trackTypes).toPlaylist();
                                }
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled expansion sends an error even
                    // if a result came back.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This happens before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            // Data
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and turns a null currentPlaylist into
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here because onStartCommand runs at once on the main thread, while
            // onHandleIntent would only see the intent after the running job ends.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels whatever the fields still point at.
                stopSelf();
            }
        }
        // The superclass call still queues the intent for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
