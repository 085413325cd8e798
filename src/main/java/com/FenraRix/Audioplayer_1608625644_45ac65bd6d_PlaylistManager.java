/*
 * Loads, expands and saves playlists on a background worker, reporting each outcome through local
 * broadcasts and recording its progress as a status name in private shared preferences. Requests
 * arrive as ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intents that onHandleIntent runs one at a
 * time. ACTION_CANCEL is intercepted earlier, in onStartCommand on the main thread, so it can flag
 * work already running. The static currentPlaylist is shared state: successful load and expand
 * broadcasts set it, and expand and save read it. Other components query progress through
 * getStatus, which reads the persisted value rather than the instance field.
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

public class Audioplayer_1608625644_45ac65bd6d_PlaylistManager extends IntentService {

    /**
     * Also names the shared preferences file that holds the status, in both saveStatus and
     * getStatus.
     */
    public static final String ACTION_PREFIX = "com.FenraRix.Audioplayer_1608625644_45ac65bd6d.PlaylistManager";

	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    public static final String EXTRA_PREFIX = "com.FenraRix.PlaylistManager";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() in the NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    // Private broadcasts.
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    // Key of the status in the shared preferences.
    private static final String PREF_STATUS = "STATUS";

    /**
     * Shared by every instance of the service. broadcastPlaylistLoaded, broadcastPlaylistExpanded
     * and setCurrentPlaylist write it, and ACTION_EXPAND and ACTION_SAVE read it.
     */
    private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

    /**
     * Returns the prefix followed by a dot, which every ACTION_ constant starts with.
     */
    public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so any readable file counts as
     * FRESH. An intent without this extra defaults to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608625644_45ac65bd6d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ACTION_CANCEL sets this, and nothing here clears it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
    /**
     * Holds the file operation or expansion in progress, so the main thread can cancel it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1608625644_45ac65bd6d_PlaylistManager() {
        super("Audioplayer_1608625644_45ac65bd6d_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
                if (playlistFile != null) {
                    playlistFile.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
        // While the status is SAVING, a running file operation is left to finish. Otherwise a load
        // or save that is still in progress is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isLoading() || playlistFile.isSaving()) {
                    playlistFile.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
                }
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
	protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String action, playlist_id, filename;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before reading, so isLoading reports true to other components during
				// the read.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (!(filename == null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING plus
                    // an ERROR broadcast, even if loadPlaylist has already notified AudioService.
                    if (!cancelled && !(playlistFile != null && playlistFile.isCancelled()) && !(expander != null && expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // The status reported is the one loadPlaylist set. For example, a file
                            // two days old under the default one-day limit is sent as NOT_LOADED
                            // with status STALE.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist an earlier load or setCurrentPlaylist left
                // here.
                playlist = currentPlaylist;
                if (playlist != null) {
                    playlist_id = playlist.id;
                    // All four ids must name string-array resources. A missing extra gives 0,
                    // which getStringArray rejects by throwing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String[] files = null, titles = null, descriptions = null, track_types = null;

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Handles a cancel that arrived before expansion started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while it runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                track_types = res.getStringArray(trackTypesResId);
                                // Copies the metadata that the constructor does not take.
                                expander.description = playlist.description;
                                expander.copyright = playlist.copyright;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, track_types).toPlaylist();
                            }
                        }
                    }
                    // Catches a cancel that arrives during expand or toPlaylist. It returns with no
                    // EXPANDED broadcast and no save.
                    if (expander != null) {
                        if (expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist_id);
                            return;
                        }
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast. The broadcast then makes
                        // the expanded playlist the current one.
                        mightHaveNewCurrentPlaylistOrExpandedCurrentPlaylist(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }

                        // Saves the expanded result, which the broadcast above has also made
                        // current.
                        if (save_after_expanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    // There was no current playlist to expand, so no playlist id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current. A null playlist or a null or empty filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

    /**
     * The field feeds the broadcasts, and the preference feeds other components. commit writes
     * synchronously, so getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
    	SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX, IntentService.MODE_PRIVATE);
    	if (sharedPreferences != null) {
	    	SharedPreferences.Editor editor = sharedPreferences.edit();
	        if (editor != null) {
	        	// Stored by enum constant name and parsed back with valueOf, so renaming a
	        	// PlaylistStatus constant makes a previously stored value unreadable.
	        	editor.putString(key, value.name());
	        	editor.commit();
	        }
    	}
    }

    /**
     * Returns UNKNOWN when the key has never been written. A status persists after the service
     * stops until the next setStatus, so a run that ended mid-work leaves its last state here.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(ACTION_PREFIX, IntentService.MODE_PRIVATE);
    	if (sharedPreferences != null) {
    		if (sharedPreferences.contains(PREF_STATUS)) {
    			String value = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
    			retval = PlaylistStatus.valueOf(value);
    		}
    	}
    	return retval;
    }

    /**
     * Returns null unless the file is read completely, is not cancelled and is fresh enough, and
     * sets the matching status on each path.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the read, so age is measured from when loading began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed read returns null. A failed one is reported as ERROR_LOADING.
				if (!playlistFile.isCancelled()) {
		            if (!playlistFile.isFailed()) {
		                long ageMillisecs = now - playlistFile.timestamp;
		                // Example: with a max age of 86,400,000 and a timestamp two days old, the
		                // age of 172,800,000 exceeds the limit, giving STALE and null. A future
		                // timestamp gives a negative age, which is also stale. A max age of 0 or
		                // less always accepts.
		                if (!(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))) {
		                	playlist = playlistFile.toPlaylist(this);
		            		setStatus(PlaylistStatus.FRESH);
							// AudioService is notified only for fresh loads.
							mightHaveNewCurrentPlaylist(playlist);
		                } else {
		                    setStatus(PlaylistStatus.STALE);
		                }
		            } else {
		                setStatus(PlaylistStatus.ERROR_LOADING);
		            }
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass, so a missing file is
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
    }

	private void mightHaveNewCurrentPlaylist(Playlist playlist) {
		AudioService.onPlaylistLoaded(playlist);
	}

	private void mightHaveNewCurrentPlaylistOrExpandedCurrentPlaylist(Playlist playlist) {
		AudioService.onPlaylistExpanded(playlist);
	}

    /**
     * Besides broadcasting, this makes the playlist current for later expand and save requests.
     * The caller guarantees the playlist is non-null.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * On success, this sets SAVED, broadcasts and returns. An IOException falls through to
     * ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist == null) || (filename == null) || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename,  null);
    	} else {
        	setStatus(PlaylistStatus.SAVING);
        	// Replaces the field so that a cancel or onDestroy acts on this save.
        	playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
            	try {
					playlistFile.save(this, filename);
	            	setStatus(PlaylistStatus.SAVED);
	            	broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
            } else {
                return;
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must check
	 * that they are present.
	 */
	private void broadcastError(String filename, String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
		}
        if (playlistID != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, so both isLoading and isSaving are true during an
	 * expansion.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
