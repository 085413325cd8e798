/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent routes LOAD, EXPAND and
 * SAVE intents to loadPlaylist, the PlaylistExpander and savePlaylist. Every state change goes
 * through setStatus, which also persists the status to shared preferences so other components can
 * query it through readStatus and the is… helpers without a running instance. The most recently
 * loaded or expanded playlist sits in a static field, so EXPAND and SAVE act on whatever an
 * earlier LOAD, EXPAND or setLoadedPlaylist left there. CANCEL intents are acted on in
 * onStartCommand, before queueing, so they can reach the operation already running.
 */
package com.FenraRix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1608658167_1e4342a241_PlaylistManager extends IntentService
{
    /**
     * getPrefix returns a literal, so calling it while these static fields are being initialised
     * is well defined.
     */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Preferences file holding only the persisted status under PREFERENCE_STATUS.
     */
    private static final String PREFERENCES_NAME = "com.FenraRix.Audioplayer_1608658167_1e4342a241.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    static final String EXTRA_FILENAME = "com.FenraRix.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.FenraRix.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.FenraRix.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.FenraRix.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.FenraRix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.FenraRix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.FenraRix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.FenraRix.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.FenraRix.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static so it outlives each service instance, which stops once its queue drains; later EXPAND
     * and SAVE intents and getLoadedPlaylist read it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These are written on the worker thread in onHandleIntent and read on the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile fileOperation;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    static Intent createLoadIntent(Context context, String filename)
    {
        // A maximum age of 0 means no age limit in loadPlaylist; without this extra onHandleIntent
        // would apply a one-day default.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1608658167_1e4342a241_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or its load was cancelled or
     * failed. A failed load sets ERROR_LOADING; a cancelled one leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel the
        // load while it runs.
        fileOperation = new Playlist.PlaylistFile();

        if (fileOperation != null) {
            try {
                // Age is measured from when the load starts, so time spent loading does not count
                // against the file.
                long timeStart = System.currentTimeMillis();
                fileOperation.load(this, filename);

                if (!fileOperation.isCancelled() && !fileOperation.isFailed()) {
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
                    // timeStart, fileAge exceeds the limit and the status becomes STALE; a
                    // timestamp after timeStart gives a negative age and is also stale.
                    long fileAge = timeStart - fileOperation.timestamp;

                    // A non-positive maximum age accepts a file of any age
                    if (maxAgeMillis > 0) {
                        if (fileAge < 0 || fileAge > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return result;
                        }
                    }

                    result = fileOperation.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent sends the LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(result);
                } else if (fileOperation.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass of it, so a missing file is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status last persisted by setStatus, or UNKNOWN if none is stored; valueOf throws
     * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
                contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains(PREFERENCE_STATUS)) {
            String name = sharedPrefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }

        return result;
    }

    public static String getPrefix()
    {
        return "com.FenraRix.Audioplayer_1608658167_1e4342a241.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or empty filename with ERROR_SAVING; otherwise goes SAVING, then
     * SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before the file operation exists, so onDestroy, which only cancels when the status
        // is not SAVING, leaves this save to finish.
        setStatus(PlaylistStatus.SAVING);
        fileOperation = new Playlist.PlaylistFile(playlist);

        if (fileOperation == null) {
            return;
        }

        try {
            fileOperation.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps two copies: the field feeds the status extra of error and not-loaded broadcasts, the
     * persisted value serves readStatus.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREFERENCE_STATUS, status);
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist)
    {
        if (playlist != null) {
            Intent response = new Intent();
            response.setAction(ACTION_PLAYLIST_LOADED);
            response.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending so a receiver calling getLoadedPlaylist finds it; the intent
            // carries only the playlist id.
            loadedPlaylist = playlist;
            response.putExtra(EXTRA_FILENAME, fileName);
            response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(response);
        }
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent response = new Intent();
        response.setAction(ACTION_PLAYLIST_SAVED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(response);
    }

    private void broadcastPlaylistNotLoaded(String fileName)
    {
        Intent response = new Intent();
        response.setAction(ACTION_PLAYLIST_NOT_LOADED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
        response.putExtra(EXTRA_STATUS, status.name());
        response.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(response);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPrefs =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after setStatus sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * The status is always included; filename and playlist id are added only when present.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent response = new Intent();
        response.setAction(ACTION_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            response.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(response);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null) {
            Intent response = new Intent();
            response.setAction(ACTION_PLAYLIST_EXPANDED);
            response.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the shared playlist with the expanded one before receivers are told its id.
            loadedPlaylist = playlist;
            response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(response);
        }
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // These helpers go by the persisted status, so they reflect only the last setStatus call,
        // in whatever instance made it.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audioplayer_1608658167_1e4342a241_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1608658167_1e4342a241_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method uses this, so intents are handled only after onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to complete; a load is cancelled by switching its load mode.
        if (status != PlaylistStatus.SAVING) {
            if (fileOperation != null && (fileOperation.isLoading() || fileOperation.isSaving())) {
                fileOperation.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, files older than one day are treated as stale.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after loading, so a CANCEL that arrived mid-load overrides whatever status
            // loadPlaylist set, including FRESH; an expander cancelled earlier in this instance
            // also counts.
            if (cancelled || (fileOperation != null && fileOperation.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                // The status set by loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING) travels in
                // this broadcast.
                broadcastPlaylistNotLoaded(filename);
                return;
            }

            broadcastPlaylistLoaded(filename, playlist);

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands the shared loaded playlist.
            Playlist playlist = loadedPlaylist;
            String playlistId = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String filename = null;
            boolean saveAfterExpanding = false;

            if (playlist != null) {
                playlistId = playlist.id;
                // Each missing resource id extra reads as 0.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables the save; a missing filename passes this test and
                // savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = (
                    !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (cancelled) {
                playlist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;

            } else if (playlist != null) {
                Resources resources = getResources();

                if (resources != null ) {
                    // Stored in the field so onStartCommand and onDestroy can cancel the expansion
                    // while it runs.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expanded playlist takes its name, description, category and image
                        // from the shared one.
                        expander.name = playlist.name;
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expander.imageUrl = playlist.imageUrl;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();

                    } else {
                        playlist = null;
                    }

                } else {
                    playlist = null;
                }
            }

            // Cancellation is checked first so an expansion cancelled mid-way is never reported as
            // EXPANDED, even if expand returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);

            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The broadcast replaces loadedPlaylist with the expanded one.
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(playlist);

                if (saveAfterExpanding) {
                    // Runs after the expanded broadcast, so the status moves EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the shared playlist, whatever the last LOAD, EXPAND or setLoadedPlaylist put
            // there.
            savePlaylist(loadedPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL reaches the operation running on
     * the worker thread instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (fileOperation != null) {
                    fileOperation.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued here; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
