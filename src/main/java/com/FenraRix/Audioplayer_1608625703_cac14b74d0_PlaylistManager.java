/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with each request picked by its intent action in onHandleIntent. A cancel request is caught
 * earlier, on the main thread in onStartCommand, which flips volatile flags and cancels the live
 * loader or expander so the worker sees it mid-task. The loaded or expanded playlist is kept in
 * the static currentPlaylist. Expand and save both work on that playlist, so a load has to succeed
 * first. Every status change is written to SharedPreferences so static queries can read it, and
 * each result goes out as a local broadcast.
 */
package com.FenraRix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads/expands/saves Playlists asynchronously.
 * 
 * Notes:
 * - Allows a playlist to be expanded from string array resources.
 * - Allows the user to cancel a background load or 'expand' operation.
 * 
 */
public class Audioplayer_1608625703_cac14b74d0_PlaylistManager extends IntentService {
    /**
     * Also names the SharedPreferences file holding the status and prefixes every broadcast
     * action; extras use the separate EXTRA_PREFIX below.
     */
    private static final String PKG_NAME = "com.FenraRix.Audioplayer_1608625703_cac14b74d0.PlaylistManager";
    private static final String ACTION_LOAD = PKG_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = PKG_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = PKG_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = PKG_NAME + ".action.CANCEL";
    private static final String EXTRA_PREFIX = "com.FenraRix.PlaylistManager.extra.";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String MAX_AGE_MS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; used only when a load intent lacks the max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MS = 24L * 60L * 60L * 1000L; // 1 day
    
    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast read this field,
     * so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent loader or saver so onStartCommand and onDestroy, on the main thread,
     * can cancel it.
     */
    private volatile Playlist.PlaylistFile playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Once set, it stays true for this service instance, so any later queued load or expand also
     * reports as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so it outlives the service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; the worker thread writes it.
     */
    private static Playlist currentPlaylist;
    
    public Audioplayer_1608625703_cac14b74d0_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audioplayer_1608625703_cac14b74d0_PlaylistManager");
    }
    
    // Static methods for clients to startService().

    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608625703_cac14b74d0_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, playlistFilename);
        // A max age of 0 makes loadPlaylist skip the freshness check, so intents from this helper
        // accept a file of any age.
        intent.putExtra(MAX_AGE_MS_EXTRA, 0L);
        return intent;
    }
    
    public static String getPrefix() {
        // Receivers can build action names from this, e.g. getPrefix() +
        // "broadcast.PLAYLIST_LOADED" equals the action sent on a successful load.
        return PKG_NAME + ".";
    }
    
    /**
     * Returns null unless the file loaded, was neither cancelled nor failed, and is fresh enough.
     * The status records the reason: NOT_FOUND, STALE or ERROR_LOADING. It stays LOADING if the
     * loader reports cancellation without throwing.
     */
    private Playlist loadPlaylist(String input_file, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        
        try {
            if (playlistLoader != null) {
                // Taken before load runs, so time spent reading the file is not counted in the
                // file's age.
                long now = System.currentTimeMillis();
                
                // Load the playlist from the file.
                playlistLoader.load(this, input_file);
                
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long fileAge = now - playlistLoader.timestamp;
                    
                    // With max age 86,400,000 and a file written 90,000,000 ms ago, fileAge
                    // exceeds the limit and the result is STALE; a negative age, meaning a
                    // timestamp in the future, is also STALE unless the check is disabled.
                    if ((maxAgeMillisecs <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillisecs))) {
                        
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // The audio service is told before onHandleIntent stores the result in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                        
                    } else { // stale
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }
    
    /**
     * Saves the given Playlist to storage.
     */
    private void savePlaylist(Playlist playlist, String output_file) {
        // A null playlist, a null name or an empty name all skip the save and fall through to
        // ERROR_SAVING.
        boolean wellformed = (playlist != null && output_file != null && !"".equals(output_file));
        if (wellformed) {
            setStatus(PlaylistStatus.SAVING);
            
            // Replacing playlistLoader lets cancel and onDestroy see the save in progress.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            
            try {
                playlistLoader.save(this, output_file);
                setStatus(PlaylistStatus.SAVED);
                // Sent only after the write returned without an exception and the status is SAVED.
                broadcastPlaylistSaved(output_file);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        
        // Reached for rejected inputs and for an IOException from save; the error broadcast
        // carries ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(output_file, null);
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisting on every change keeps getStatus, used by other components without binding, in
        // step with this field.
        saveStatus(STATUS_KEY, status);
    }
    
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before the worker
                // continues.
                editor.commit();
            }
        }
    }
    
    private void broadcastPlaylistSaved(final String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(PKG_NAME + ".broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, playlistFilename);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(final String playlistFilename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PKG_NAME + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whichever status the caller set just before, e.g. CANCELLED_LOADING or
        // ERROR_EXPANDING.
        intent.putExtra(STATUS_EXTRA, status.name());
        
        if (playlistFilename != null) {
            intent.putExtra(FILENAME_EXTRA, playlistFilename);
        }
        
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist newCurrent) {
        currentPlaylist = newCurrent;
    }
    
    // The status is persisted in SharedPreferences so it can be read without binding to the service.
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus statusOut = PlaylistStatus.UNKNOWN;
        
        // This is the same file that saveStatus writes.
        SharedPreferences preferences = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name.
            statusOut = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        
        return statusOut;
    }
    
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expand
        // request may end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /* 
     * Standard Service methods
     */
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so destroying the service does not
        // abort a write in progress; the expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                // abort loading immediately
                playlistLoader.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
            }
        }
        
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            // abort expanding immediately
            playlistExpander.cancel(); 
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            
            if (playlistLoader != null) {
                // abort loading immediately
                playlistLoader.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
            }
            
            if (playlistExpander != null) {
                // abort expanding immediately
                playlistExpander.cancel();
            }
            
            // stopSelf ends the service after the current request; its onDestroy runs the same
            // cancellation again.
            this.stopSelf();
        }
        
        // The cancel intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                // requested playlist file name
                final String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
                // Missing extra gives the one-day default; an explicit 0 disables the age check.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MS_EXTRA, DEFAULT_MAX_AGE_MS);
                
                // A null or empty filename never reaches loadPlaylist and is reported as
                // ERROR_LOADING.
                if ((playlistFilename != null) && (!"".equals(playlistFilename))) {
                    final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    
                    // Cancellation is checked after loading and wins even if a playlist was
                    // loaded: currentPlaylist keeps its old value and only an error broadcast goes
                    // out.
                    if ((cancelled) || 
                        ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                        ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (playlist != null) {
                            
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PKG_NAME + ".broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Set before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            
                            broadcastIntent.putExtra(FILENAME_EXTRA, playlistFilename);
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PKG_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status holds the reason set by loadPlaylist, such as NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                            broadcastIntent.putExtra(FILENAME_EXTRA, playlistFilename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Snapshot of the static field, so a concurrent setCurrentPlaylist does not change
                // which playlist is expanded.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String originalPlaylistID = oldPlaylist.id;
                    
                    // Each resource id defaults to 0 when its extra is absent and is passed as-is
                    // to getStringArray.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String destinationFile = intent.getStringExtra(FILENAME_EXTRA);
                    // A missing filename is null, passes the empty-string test and reaches
                    // savePlaylist, which rejects it with ERROR_SAVING.
                    boolean writeToFile = !"".equals(destinationFile) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    
                    Playlist expandedPlaylist = null;
                    
                    // A cancel that arrived before this request started ends the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id); // oldPlaylist != null
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Instantiate the playlist expander.
                                playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                                
                                if (playlistExpander != null) {
                                    String [] files = resources.getStringArray(filesResId);
                                    String [] titles = resources.getStringArray(titlesResId);
                                    String [] descriptions = resources.getStringArray(descriptionsResId);
                                    String [] types = resources.getStringArray(trackTypesResId);
                                    
                                    // Copying these fields lets the expanded playlist keep the
                                    // original playlist's metadata.
                                    playlistExpander.description = oldPlaylist.description;
                                    playlistExpander.category = oldPlaylist.category;
                                    playlistExpander.author = oldPlaylist.author;
                                    playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                    
                                    // The four arrays are handed to the expander, and its result
                                    // is converted into the playlist that replaces the current
                                    // one.
                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).toPlaylist();
                                }
                            }
                        }
                    }
                    
                    // A cancel during expand discards the result and leaves currentPlaylist as it
                    // was; the error names the original id.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistID);
                        return;
                    }
                    
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Runs before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PKG_NAME + ".broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Replaced before the broadcast, so receivers reading
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        if (writeToFile) {
                            // Runs after the EXPANDED broadcast, so the status moves on to SAVING
                            // and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, destinationFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistID);
                    }
                } else { // input playlist not set
                    // No playlist has been loaded or set, so the error broadcast carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only for valid inputs; otherwise the status goes
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Save the current playlist held by this service.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
            
        }
    }
}
