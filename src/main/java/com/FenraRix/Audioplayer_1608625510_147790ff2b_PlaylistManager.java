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
 * Loads, saves, processes and 'expands' Playlists
 */
public class Audioplayer_1608625510_147790ff2b_PlaylistManager extends IntentService
{
	/**
	 * All action and broadcast names share this prefix, which getActionPrefix() exposes so
	 * receivers can match them. Extras use a separate, shorter prefix.
	 */
	private static final String ACTION_PREFIX =
		"com.FenraRix.Audioplayer_1608625510_147790ff2b.PlaylistManager.";

	// broadcast actions

	private static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";

	// intent actions

	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

	// intent extras

	private static final String EXTRA_PREFIX =
		"com.FenraRix.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";

	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";

	/**
	 * Preference file name
	 */
	private static final String PREFS_FILENAME =
		"com.FenraRix.Audioplayer_1608625510_147790ff2b.PlaylistManager";

	/**
	 * Preference key for the playlist manager's status
	 */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Default values
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * A single Playlist instance shared among the activity, its dialogs, and the service.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Current status of the playlist manager; it is also written to the preferences file
	 * so that it can be read from outside the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Keep a reference to the currently executing LOAD or SAVE task so that it can be cancelled
	 */
	private volatile Playlist.PlaylistFile fileTask;

	/**
	 * Keep a reference to the currently executing PLAYLIST EXPAND task so that it can be cancelled
	 */
	private volatile Playlist.PlaylistExpander expandTask;

	/**
	 * Volatile boolean to set to true when a cancel request comes
	 */
	private volatile boolean cancelled;

	/**
	 * For sending broadcasts to this app
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Create the playlist manager.  An IntentService is self-contained, and automatically
	 * destroys itself when there are no more intents to process.
	 */
	public Audioplayer_1608625510_147790ff2b_PlaylistManager()
	{
		// The name given to IntentService names its worker thread. Every queued intent is handled
		// there one at a time, in arrival order.
		super("Audioplayer_1608625510_147790ff2b_PlaylistManager");
	}

	/**
	 * Create an intent to load a file into a Playlist
	 * @param context Context
	 * @param filename name of file to load
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context, final String filename)
	{
		// zero miliseconds age means no maximum limit
		long maxAge = 0;

		// The max age is set explicitly to 0, so the LOAD handler never falls back to
		// DEFAULT_MAX_AGE_MILLISECS (24 * 60 * 60 * 1000 = 86,400,000 ms). Only LOAD intents
		// without this extra are limited to one day.
		Intent intent = new Intent(
				Audioplayer_1608625510_147790ff2b_PlaylistManager.ACTION_LOAD,
				null, context, Audioplayer_1608625510_147790ff2b_PlaylistManager.class);

		intent.putExtra(
			Audioplayer_1608625510_147790ff2b_PlaylistManager.EXTRA_FILENAME, filename);

		intent.putExtra(
			Audioplayer_1608625510_147790ff2b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);

		return intent;
	}

	/**
	 * Load a playlist file into a {@link Playlist}
	 * @param filename name of file to load
	 * @param maxAgeInMilliseconds reject a stale load and report it as such if the file is older than
	 * this value
	 * @return the Playlist
	 */
	private Playlist loadPlaylist(final String filename,
	                              final long maxAgeInMilliseconds)
	{
		Playlist pl = null;

		fileTask = new Playlist.PlaylistFile();

		if (fileTask == null)
			return pl;

		try
		{
			// The time is sampled before the load, so the time spent reading the file does not add
			// to the file's age.
			long now = System.currentTimeMillis();

			fileTask.load(this, filename);

			// A cancelled or failed load returns null. A failed one is reported as ERROR_LOADING;
			// a cancelled one is reported by onHandleIntent.
			if (fileTask.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);

			if (fileTask.isCancelled() || fileTask.isFailed())
				return pl;

			// With a max age of 86,400,000, a file stamped 90,000,000 ms before now is STALE. A
			// timestamp later than now gives a negative age and is also STALE. A max age of 0 or
			// less skips the check. A STALE load returns null.
			long age = now - fileTask.timestamp;

			if (maxAgeInMilliseconds > 0 &&
					(age < 0 || age > maxAgeInMilliseconds))
				setStatus(PlaylistStatus.STALE);
			else
			{
				pl = fileTask.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told of the playlist before onHandleIntent stores it in
				// loadedPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(pl);
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException. This catch must stay first to
			// report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return pl;
	}

	/**
	 * Reads the status from the preferences file rather than the service, so any component can
	 * query it. Returns UNKNOWN when the key was never written. A stored name matching no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// restore the status from our private preferences file, so this object
		// can be anywhere and the GUI have access to its status simply by checking file
		SharedPreferences settings =
			wrapper.getSharedPreferences(Audioplayer_1608625510_147790ff2b_PlaylistManager.PREFS_FILENAME,
					Context.MODE_PRIVATE);

		if (settings != null)
		{
			if (settings.contains(Audioplayer_1608625510_147790ff2b_PlaylistManager.KEY_STATUS))
				status = PlaylistStatus.valueOf(settings.getString(
					Audioplayer_1608625510_147790ff2b_PlaylistManager.KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Define the prefix for all actions we process
	 * @return the prefix
	 */
	@SuppressWarnings("WeakerAccess")
	public static String getActionPrefix()
	{
		return Audioplayer_1608625510_147790ff2b_PlaylistManager.ACTION_PREFIX;
	}

	/**
	 * Sets the playlist in memory for the service to work on
	 * @param pl playlist
	 */
	static void setLoadedPlaylist(final Playlist pl)
	{
		// loadedPlaylist is static and shared with the activity. It is also replaced after each
		// successful LOAD or EXPAND.
		Audioplayer_1608625510_147790ff2b_PlaylistManager.loadedPlaylist = pl;
	}

	/**
	 * Save the listing to a file
	 * @param pl playlist
	 * @param filename filename to save to
	 */
	private void savePlaylist(final Playlist pl, final String filename)
	{
		boolean saved = false;

		// A null playlist, or a null or empty filename, reports ERROR_SAVING without attempting a
		// write. The error broadcast omits the filename when it is null.
		if (pl == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistFile(pl);

			if (fileTask == null)
				return;

			try
			{
				fileTask.save(this, filename);
				// This is reached only when save() returns without throwing. Any IOException
				// leaves saved false and leads to ERROR_SAVING below.
				saved = true;
				setStatus(PlaylistStatus.SAVED);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			if (saved)
				sendPlaylistSavedBroadcast(filename);
			else
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}

	/**
	 * Every status change is kept in the field and also written to preferences, so readStatus()
	 * sees it from outside the service.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		saveStatus(
			Audioplayer_1608625510_147790ff2b_PlaylistManager.KEY_STATUS,
			status);
	}

	private void sendPlaylistSavedBroadcast(final String filename)
	{
		// package up results into a broadcasted intent
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1608625510_147790ff2b_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audioplayer_1608625510_147790ff2b_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(final String key,
	                        final PlaylistStatus value)
	{
		SharedPreferences settings =
			getSharedPreferences(Audioplayer_1608625510_147790ff2b_PlaylistManager.PREFS_FILENAME,
					Context.MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows the setStatus call.
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(final String filename,
	                                final String pl_id)
	{
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1608625510_147790ff2b_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is read when the broadcast is sent, so setStatus must be called first.
		// Every caller here does so.
		intent.putExtra(Audioplayer_1608625510_147790ff2b_PlaylistManager.EXTRA_STATUS, this.status.name());

		// filename and playlist id are only added when known

		if (filename != null)
			intent.putExtra(Audioplayer_1608625510_147790ff2b_PlaylistManager.EXTRA_FILENAME, filename);

		if (pl_id != null)
			intent.putExtra(Audioplayer_1608625510_147790ff2b_PlaylistManager.EXTRA_PLAYLIST_ID, pl_id);

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, not a live instance, so they report the last state
	 * written.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// set up a broadcaster to report results to listeners inside this app
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// cancel the thread-based fileTask if it is running,
		// but do not cancel a fileTask that is saving a file
		if (status != PlaylistStatus.SAVING &&
				(fileTask != null) &&
				(fileTask.isLoading() || fileTask.isSaving()))
			fileTask.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;

		// cancel the thread-based task if it is running
		if ((expandTask != null) && (expandTask.isRunning() || expandTask.isPending()))
			expandTask.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (Audioplayer_1608625510_147790ff2b_PlaylistManager.ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the filename is checked, so a request that fails at
				// once still passes through LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(Audioplayer_1608625510_147790ff2b_PlaylistManager.EXTRA_FILENAME);

				final long maxAgeInMilliseconds =
					intent.getLongExtra(Audioplayer_1608625510_147790ff2b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						Audioplayer_1608625510_147790ff2b_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else
				{
					final Playlist pl = loadPlaylist(filename, maxAgeInMilliseconds);

					// if a cancel came some time during the execution of loadPlaylist()
					// that may have cancelled the fileTask or execution was otherwise stopped.
					// If so, regardless of what actually happened the user wanted to cancel the
					// loading of this Playlist, so report it as cancelled to the gui.
					if (cancelled ||
							((fileTask != null) && fileTask.isCancelled()) ||
							((expandTask != null) && expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					// we loaded successfully, package up results as an intent and broadcast it
					// then set instance references to the results for any local callbacks that
					// may come from the GUI's dialogs
					else if (pl != null)
					{
						if (pl != null)
						{
							// send broadcast
							Intent broadcast = new Intent();
							broadcast.setAction(Audioplayer_1608625510_147790ff2b_PlaylistManager.
								BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// loadedPlaylist is set before the broadcast is sent, so receivers
							// calling getLoadedPlaylist() get the new playlist.
							loadedPlaylist = pl;
							broadcast.putExtra(Audioplayer_1608625510_147790ff2b_PlaylistManager.
								EXTRA_FILENAME, filename);

							broadcast.putExtra(Audioplayer_1608625510_147790ff2b_PlaylistManager.
									EXTRA_PLAYLIST_ID,
								pl.id);

							broadcaster.sendBroadcast(broadcast);
						}
					}
					// status was already set by loadPlaylist(),
					// so send a broadcast to the GUI's failure callback
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(Audioplayer_1608625510_147790ff2b_PlaylistManager.
							BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(Audioplayer_1608625510_147790ff2b_PlaylistManager.
							EXTRA_STATUS,
							this.status.name());
						broadcast.putExtra(Audioplayer_1608625510_147790ff2b_PlaylistManager.
							EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			}
			else if (Audioplayer_1608625510_147790ff2b_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the currently loaded playlist. Without one, it goes straight to
				// ERROR_EXPANDING with no playlist id.
				Playlist previous = loadedPlaylist;
				Playlist pl = null;
				String pl_id = null;

				int files_res_id = 0;
				int titles_res_id = 0;
				int descrs_res_id = 0;
				int types_res_id = 0;

				boolean saveAfterExpanding = false;
				String filename = "";

				if (previous != null)
				{
					pl_id = previous.id;

					// Missing resource ids default to 0. getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so all four ids
					// must be supplied.
					files_res_id = intent.getIntExtra(
						Audioplayer_1608625510_147790ff2b_PlaylistManager.EXTRA_FILES_RES_ID, 0);

					titles_res_id = intent.getIntExtra(
						Audioplayer_1608625510_147790ff2b_PlaylistManager.EXTRA_TITLES_RES_ID, 0);

					descrs_res_id = intent.getIntExtra(
						Audioplayer_1608625510_147790ff2b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);

					types_res_id = intent.getIntExtra(
						Audioplayer_1608625510_147790ff2b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(
						Audioplayer_1608625510_147790ff2b_PlaylistManager.EXTRA_FILENAME);

					// Saving needs both the flag and a filename other than "". A null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
						Audioplayer_1608625510_147790ff2b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
						false);

					// cancelled is set by onStartCommand on the main thread. A cancel that arrives
					// before this point skips the expansion.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, previous.id);
						return;
					}
					else if (previous != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							expandTask = new Playlist.PlaylistExpander(previous.id, previous.name);

							if (expandTask != null)
							{
								final String[] files = res.getStringArray(files_res_id);
								final String[] titles = res.getStringArray(titles_res_id);
								final String[] descriptions = res.getStringArray(descrs_res_id);
								final String[] types = res.getStringArray(types_res_id);
								expandTask.title = previous.title;
								expandTask.author = previous.author;
								expandTask.description = previous.description;
								expandTask.imageUrl = previous.imageUrl;
								pl = expandTask
									.expand(files, titles, descriptions, types).toPlaylist();
							}
						}
					}

					// A cancel during expand() is only noticed after it returns. Returning here
					// skips the EXPANDED broadcast and any save.
					if (expandTask != null && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, pl_id);
						return;
					}

					if (pl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(pl);

						// send broadcast
						if (pl != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(Audioplayer_1608625510_147790ff2b_PlaylistManager.
								BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = pl;
							broadcast.putExtra(Audioplayer_1608625510_147790ff2b_PlaylistManager.
									EXTRA_PLAYLIST_ID,
								pl.id);

							broadcaster.sendBroadcast(broadcast);
						}

						// The save runs after the EXPANDED broadcast, so listeners hear of the
						// expansion before the SAVED or ERROR broadcast.
						if (saveAfterExpanding)
							savePlaylist(pl, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, pl_id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, pl_id);
				}
			}
			else if (Audioplayer_1608625510_147790ff2b_PlaylistManager.ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently loaded. A null playlist is reported as
				// ERROR_SAVING.
				savePlaylist(Audioplayer_1608625510_147790ff2b_PlaylistManager.loadedPlaylist,
					intent.getStringExtra(Audioplayer_1608625510_147790ff2b_PlaylistManager.EXTRA_FILENAME));
			}
			else if (Audioplayer_1608625510_147790ff2b_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// do nothing, cancel requests are handled in onStartCommand()
			}
		}
	}

	/**
	 * onStartCommand runs on the main thread before an intent is queued. It is the only path by
	 * which a cancel reaches tasks busy on the worker thread. The cancel intent is still passed to
	 * super and queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (Audioplayer_1608625510_147790ff2b_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				// cancel the fileTask if it is running
				if (fileTask != null)
					fileTask.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;

				// cancel the thread-based task if it is running
				if (expandTask != null)
					expandTask.cancel();

				// Stopping the service leads to onDestroy, which cancels any task still running or
				// pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
