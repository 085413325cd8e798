/*
 * Runs as an Android service that keeps an in-memory map from source URIs to local audio files and
 * hands the actual downloading, loading, saving and updating to other services started by intent.
 * Callers use the public methods through the binder, or send action intents to onStartCommand. The
 * nested receivers listen for those services' local broadcasts, update item status, the pending
 * set and the active-download count, and re-broadcast results under AudioCache actions. A static
 * registry holds maps by filename. Status changes stamp lastChangeTime, so a save starts when the
 * last download finishes or the service is destroyed. onCreate must run first because it creates
 * localBroadcastManager and registers every receiver.
 */
package com.FenraRix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Created lazily by the first registerCache call with a usable name, so getCache returns null
	 * for every name until then; being static, entries outlive any single service instance.
	 */
	@SuppressWarnings("NonConstantFieldWithUpperCaseName") private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Source URIs with a download started by download() or reported as DOWNLOADING; kept null
	 * instead of empty, because every removal site resets it to null after the last entry goes and
	 * isPending treats null as empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Filename of the map held in cache, or empty when no named map has been chosen yet;
	 * setCurrentFile merges into the new map instead of saving when this is empty.
	 */
	private String currentName = "";
	/**
	 * A filename whose load waits for the running save; the saver receiver starts its loader after
	 * SAVED, CANCELLED or ERROR, and startLoader clears it when that same name gets loaded.
	 */
	private String pendingName = "";

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in flight, or empty; startSaver refuses a second save of the same name, and
	 * the saver receiver ignores broadcasts for any other name.
	 */
	private String savingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the load in flight, or empty; startLoader skips a repeat request for it, and the
	 * loader receiver only reports CANCELLED or FILE_NOT_FOUND for this name.
	 */
	private String loadingFilename;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Turns a map's delete outcome into a DELETED broadcast on success or an ERROR broadcast
	 * carrying the unable_to_delete_file text for the target path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String from, String to, boolean success) {
			if (success) {
				broadcastDeleted(from, to);
			} else {
				broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
			}
		}
	};

	/**
	 * deleteListener is declared above, so it is already assigned when this initializer runs; the
	 * status listener is attached later in onCreate, because statusCallback is declared further
	 * down.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

	/**
	 * Single external listener; setStatusListener replaces any earlier one, and statusCallback
	 * calls it after sending the STATUS_CHANGE broadcast.
	 */
	private AudioCacheController.StatusListener listener;

	/**
	 * A status change stamps lastChangeTime and a finished save stamps lastSaveTime with the time
	 * it started. Unsaved changes exist while the change is the later of the two.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Set when startSaver launches a save and copied into lastSaveTime only when that save reports
	 * SAVED.
	 */
	private long saveStartTime;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts foreground downloads: showForeground adds one per started download, and each terminal
	 * broadcast for a pending or current-cache item subtracts one, clamping at zero before saving
	 * and leaving the foreground state.
	 */
	private int activeDownloads;

	/**
	 * Capacity argument used for every map this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Reuses one notification id, so repeated calls replace the same foreground notification
	 * instead of adding new ones, while the counter records how many downloads share it.
	 */
	private void showForeground(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Null or empty names are ignored; a null map removes the name, so registerCache("a", m)
	 * followed by registerCache("a", null) leaves getCache("a") returning null.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null) {
			if (filename.length() > 0) {
				if (cacheMaps == null) {
					cacheMaps = new ConcurrentHashMap<>();
				}
				if (cacheMaps != null) {
					if (cache != null) {
						cacheMaps.put(filename, cache);
					} else {
						cacheMaps.remove(filename);
					}
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, for a name never registered, and while the registry
	 * is still unset.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null) {
			if (filename.length() > 0) {
				return cacheMaps == null ? null : cacheMaps.get(filename);
			}
		}
		return null;
	}

	/**
	 * Stores notfound_<filename> = true in the private "AudioCacheService" preferences;
	 * mergeAndDelete reads the same key to skip files that were already merged or turned out to be
	 * missing. apply() writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null) {
			if (filename.length() > 0) {
				SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (sharedPreferences != null) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					if (editor != null) {
						editor.putBoolean("notfound_" + filename, true);
						editor.apply();
					}
				}
			}
		}
	}

	/**
	 * Registers the map under the filename before starting the saver, so getCache(filename) can
	 * return it while the save runs; a save already running for that name blocks a new one, and
	 * saveStartTime is taken just before the start so changes made afterwards stay unsaved.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null) {
			if (filename.length() > 0) {
				if (cache != null) {
					if (!filename.equals(savingFilename)) {
						Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
						registerCache(filename, cache);
						serviceIntent.putExtra("com.FenraRix.extra.FILENAME", filename);
						savingFilename = filename;
						saveStartTime = System.currentTimeMillis();
						// On API 26 and later this starts the saver as a foreground service, which
						// must then call startForeground within the system's time limit.
						ContextCompat.startForegroundService(this, serviceIntent);
					}
				}
			}
		}
	}

	/**
	 * With no map registered under the name, it installs and registers an empty map and starts a
	 * loader; the LOADED broadcast for that name calls back here with merge true and finds the
	 * registered map. Otherwise it reattaches both listeners to the found map and, if merge is
	 * set, merges the old current map into it before switching. currentName is updated in both
	 * branches.
	 */
	private void setCurrentCache(String filename, boolean merge) {
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			this.cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			this.cache.statusListener = statusCallback;
			registerCache(filename, this.cache);
			startLoader(filename);
		} else {
			cache.deleteListener = deleteListener;
			cache.statusListener = statusCallback;
			if (merge) {
				if (this.cache != null) {
					if (cache != this.cache) {
						cache.merge(this.cache);
					}
				}
			}
			this.cache = cache;
		}
		currentName = filename;
	}

	/**
	 * Saves under currentName only when a status change is newer than the last completed save;
	 * startSaver ignores an empty currentName.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentName, cache);
		}
	}

	private void broadcastAlreadyInCache(String from, String to) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.FenraRix.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.FenraRix.extra.FROM_URI", from);
		broadcast.putExtra("com.FenraRix.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Built once and reused; the builder keeps the last content text and progress, so callers set
	 * the content text before each build.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Lazily creates the set, and the receivers drop it to null again once the last entry is
	 * removed.
	 */
	private void addPending(String from) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(from);
	}

	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * A null or empty name does nothing, and a name already loading is not requested twice;
	 * clearing a matching pendingName stops the saver receiver from loading it a second time.
	 */
	final void startLoader(String filename) {
		if (filename != null) {
			if (filename.length() > 0) {
				if (!filename.equals(loadingFilename)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.FenraRix.extra.FILENAME", filename);
					loadingFilename = filename;
					startService(intent);
					if (filename.equals(pendingName)) {
						pendingName = "";
					}
				}
			}
		}
	}

	public final void setStatusListener(AudioCacheController.StatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Each item setter forwards to the current map and does nothing once onDestroy has cleared
	 * cache; the map's status listener then stamps lastChangeTime and broadcasts the change.
	 */
	public final void setItemProgress(String from, int progress) {
		if (cache != null) {
			cache.setProgress(from, progress);
		}
	}

	public final void setItemStateAndProgress(String from, int progress, CacheItem.Status status) {
		if (cache != null) {
			cache.setProgressAndStatus(from, progress, status);
		}
	}

	public final void setItemState(String from, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(from, status);
		}
	}

	final void broadcastDownloaded(String from, String to) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.FenraRix.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.FenraRix.extra.FROM_URI", from);
		broadcast.putExtra("com.FenraRix.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	public final void setItemFlag(String from, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(from, downloaded);
		}
	}

	/**
	 * Returns true when the URI is already pending, when it is cached and its file exists (status
	 * reset to READY and ALREADY_IN_CACHE broadcast), or when a new download starts. It returns
	 * false for a null or empty URI, after onDestroy, or when storage is unavailable; nothing is
	 * started in those cases.
	 */
	public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(from)) {
			return true;
		}
		if (cache != null) {
			if (from != null) {
				if (from.length() > 0) {
					// With overwrite set, the cached-file check is skipped and a fresh download
					// starts even when the file exists.
					if (!overwrite) {
						if (cache.isCached(from)) {
							String to = cache.getPath(from);
							if (new File(to).exists()) {
								cache.setStatus(from, CacheItem.Status.READY);
								broadcastAlreadyInCache(from, to);
								return true;
							}
						}
					}

					if (Storage.isAvailable()) {
						// Every started download raises activeDownloads; completion, cancel and error
						// broadcasts lower it again.
						showForeground(getNotificationBuilder().setContentText("").build());
						cache.setStatus(from, CacheItem.Status.QUEUED);
						// Creates the cache directory before a path inside it is generated; the
						// result is ignored because mkdirs returns false when the directory
						// already exists.
						new File(cache.getDirectory()).mkdirs();
						String to = cache.createPath(from);
						cache.setPath(from, to);

						Intent serviceIntent = new Intent(this, FileDownloader.class);
						serviceIntent.putExtra("com.FenraRix.extra.FROM_URI", from);
						serviceIntent.putExtra("com.FenraRix.extra.TO_PATH", cache.getPath(from));
						serviceIntent.putExtra("com.FenraRix.extra.ACCEPT_HEADER", "audio/*");
						serviceIntent.putExtra("com.FenraRix.extra.AUTOPLAY", autoplay);
						// Tags the download with the map's name, so the downloader receiver can
						// tell after a switch whether a broadcast belongs to the map now in use.
						serviceIntent.putExtra("com.FenraRix.extra.AUDIO_CACHE_FILENAME", currentName);
						// The start time travels with the request; this class does not read it
						// back.
						serviceIntent.putExtra("com.FenraRix.extra.TIMESTAMP", System.currentTimeMillis());
						if (autoplayIntent != null) {
							serviceIntent.putExtra("com.FenraRix.extra.AUTOPLAY_INTENT", autoplayIntent);
						}
						serviceIntent.putExtra("com.FenraRix.extra.OVERWRITE", false);
						ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
						unacceptableMimeTypes.add("text/html");
						serviceIntent.putStringArrayListExtra("com.FenraRix.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
						startService(serviceIntent);
						// Added only after the service start, and the isPending check at the top
						// makes further calls for this URI return true until a terminal broadcast
						// removes it.
						addPending(from);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Empty string once onDestroy has cleared cache.
	 */
	public final String getCacheDirectory() {
		return cache != null ? cache.getDirectory() : "";
	}

	final void broadcastDeleted(String from, String to) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.FenraRix.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.FenraRix.extra.FROM_URI", from);
		broadcast.putExtra("com.FenraRix.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sends ERROR with an empty FILE extra and no message, unlike broadcastErrorMessage, which
	 * sends both.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.FenraRix.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.FenraRix.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Skips a name already flagged as not found, and skips the current map's own file; otherwise
	 * it starts a loader with MERGE_AND_DELETE, whose LOADED broadcast merges the current map into
	 * the loaded one and deletes the file. loadingFilename is not set, so this load does not block
	 * a normal load of the same name.
	 */
	public final void mergeAndDelete(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (sharedPreferences != null) {
					notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound && !filename.equals(currentName)) {
				Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
				serviceIntent.putExtra("com.FenraRix.extra.FILENAME", filename);
				serviceIntent.putExtra("com.FenraRix.extra.MERGE_AND_DELETE", true);
				startService(serviceIntent);
			}
		}
	}

	final void broadcastErrorMessage(String from, String text) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.FenraRix.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.FenraRix.extra.ERROR_MESSAGE", text);
		broadcast.putExtra("com.FenraRix.extra.FILE", from);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Does nothing for an empty name or the name already current. Switching from a named map
	 * registers and saves it under its old name, then loads or finds the new one without merging;
	 * switching from the unnamed startup map (currentName empty) merges its items into the new
	 * map. After onDestroy it switches without merging.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentName)) return;
				if (currentName != null) {
					if (currentName.length() > 0) {
						registerCache(currentName, cache);
						saveCache(currentName);
						setCurrentCache(filename, false);
					} else {
						setCurrentCache(filename, true);
					}
				} else {
					setCurrentCache(filename, true);
				}
			} else {
				setCurrentCache(filename, false);
			}
		}
	}

	/**
	 * Null-safe: false for a null key or while no download is pending.
	 */
	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * Plain download: no overwrite and no autoplay.
	 */
	public final boolean downloadItem(String from) {
		return download(from, false, false, null);
	}

	/**
	 * Sends a CANCEL request only for QUEUED or DOWNLOADING items; the status changes only when
	 * the downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String from) {
		if (cache != null) {
			if (from != null) {
				if (from.length() > 0) {
					CacheItem.Status status = cache.getStatus(from);
					if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
						Intent serviceIntent = new Intent("com.FenraRix.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
						serviceIntent.putExtra("com.FenraRix.extra.FROM_URI", from);
						serviceIntent.putExtra("com.FenraRix.extra.TIMESTAMP", System.currentTimeMillis());
						serviceIntent.putExtra("com.FenraRix.extra.AUDIO_CACHE_FILENAME", currentName);
						startService(serviceIntent);
					}
				}
			}
		}
	}

	/**
	 * Returns true whenever storage is available and the item is cached, even if its path is empty
	 * or the later delete fails; failure is reported only by the ERROR broadcast. When the file is
	 * already gone, the flags are reset at once and no DELETED broadcast is sent.
	 */
	public final boolean deleteItem(final String from) {
		if (cache != null) {
			if (from != null) {
				if (from.length() > 0) {
					if (Storage.isAvailable() && cache.isCached(from)) {
						final String path = cache.getPath(from);
						if (path != null && path.length() > 0) {
							File file = new File(path);
							if (file.exists()) {
								// Kept for the callback, since onDestroy clears the field.
								final AudioCacheMap map = cache;
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
									@Override
									public final void onComplete(boolean success) {
										if (success) {
											map.setDownloaded(from, false);
											map.setStatus(from, CacheItem.Status.READY);
											broadcastDeleted(from, path);
										} else {
											broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
										}
									}
								});
								task.execute(path);
							} else {
								cache.setDownloaded(from, false);
								cache.setStatus(from, CacheItem.Status.READY);
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * After onDestroy this returns CacheItem.empty() instead of null, so callers need no null
	 * check.
	 */
	public final CacheItem getItem(String from) {
		if (cache != null) {
			return cache.getItem(from);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(String from) {
		return cache != null && cache.hasItem(from);
	}

	public final boolean isCached(String from) {
		return cache != null && cache.isCached(from);
	}

	public final String getFilePath(String from) {
		return cache != null ? cache.getPath(from) : "";
	}

	public final String getItemKey(String from) {
		return cache != null ? cache.getKey(from) : "";
	}

	/**
	 * Announces that the named map is loaded and in use, or, for merge-and-delete, that the named
	 * file has been merged.
	 */
	final void broadcastLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.FenraRix.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.FenraRix.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.FenraRix.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.FenraRix.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Attached to every map made current. Each change stamps lastChangeTime first, so
	 * saveIfChanged will persist it, then broadcasts STATUS_CHANGE with the enum name and finally
	 * notifies the external listener.
	 */
	private AudioCacheController.StatusListener statusCallback = new AudioCacheController.StatusListener() {
		@Override
		public final void onStatusChanged(final String from, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent broadcast = new Intent();
			broadcast.setAction("com.FenraRix.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.FenraRix.extra.STATUS", status.name());
			broadcast.putExtra("com.FenraRix.extra.FILE", from);
			localBroadcastManager.sendBroadcast(broadcast);
			if (listener != null) {
				listener.onStatusChanged(from, status);
			}
		}
	};

	//region Service

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is created for each bind, holding a reference to this service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		/* Option to return true to set up for onRebind(Intent) on next bind */
		return true;
	}

	/**
	 * Expects a non-null action; START and SET_ITEM only ensure the service is running. Other
	 * actions forward to the same methods used through the binder.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.FenraRix.AudioCache.action.START")) {
		} else if (action.equals("com.FenraRix.AudioCache.action.SAVE_CACHE")) {
			// A missing or empty FILENAME falls back to the current map's name; with
			// ONLY_IF_CHANGED the save happens only if a status change is newer than the last
			// completed save.
			String filename = intent.getStringExtra("com.FenraRix.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentName != null) {
					if (currentName.length() > 0) {
						filename = currentName;
					}
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.FenraRix.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.FenraRix.AudioCache.action.LOAD_CACHE")) {
			// Same name fallback as SAVE_CACHE; startLoader then ignores an empty name or one
			// already loading.
			String filename = intent.getStringExtra("com.FenraRix.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentName != null) {
					if (currentName.length() > 0) {
						filename = currentName;
					}
				}
			}
			startLoader(filename);
		} else if (action.equals("com.FenraRix.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.FenraRix.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.FenraRix.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.FenraRix.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.FenraRix.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.FenraRix.extra.AUTOPLAY_INTENT");
			download(from, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.FenraRix.AudioCache.action.DELETE")) {
			String from = intent.getStringExtra("com.FenraRix.extra.FROM_URI");
			deleteItem(from);
		}
		// START_NOT_STICKY: after the process is killed, the service is not recreated unless new
		// start intents arrive.
		return START_NOT_STICKY;
	}

	/*
	 * It is called before the system kills your service due to low memory, which gives
	 * you the opportunity to release any resources, such as cached data or unsaved data.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/*
	 * It is called only once when the service is first created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from API 26; the id "audio_cache" must match the one used by
		// getNotificationBuilder, or its notifications are not shown there. Low importance and no
		// lights, vibration or badge keep download progress quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Replaces the shared EMPTY map, so later writes go to a map owned by this service.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		cache.statusListener = statusCallback;

		// Each receiver is registered once; the in-flight save and load names are reset as it is
		// registered, so broadcasts from an earlier instance's saves or loads are ignored.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.FenraRix.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.FenraRix.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.FenraRix.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.FenraRix.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.FenraRix.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.FenraRix.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.FenraRix.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.FenraRix.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.FenraRix.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.FenraRix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.FenraRix.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.FenraRix.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.FenraRix.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.FenraRix.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.FenraRix.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first so no broadcast arrives while the map is torn down. The
		// pending save starts before cache is cleared, and startSaver registers the map under
		// currentName. The listeners are then detached so the registered map no longer calls into
		// this service.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	//endregion Service

	// region AudioCacheSaverReceiver

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts for names other than the save in flight are ignored, which also drops
			// stale results from a save started before a restart.
			if ("com.FenraRix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.FenraRix.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// A change made while the save ran is later, so it still counts as unsaved.
					lastSaveTime = saveStartTime;
					Intent broadcast = new Intent();
					broadcast.setAction("com.FenraRix.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.FenraRix.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcast);
					savingFilename = "";

					// The waiting load starts only once the save has ended, so loader and saver
					// never run for the names at the same time from this path.
					if (pendingName != null) {
						if (pendingName.length() > 0) {
							startLoader(pendingName);
							pendingName = "";
						}
					}
				}
			} else if ("com.FenraRix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// A cancelled save leaves lastSaveTime unchanged, so the changes still count as
				// unsaved and the next saveIfChanged retries.
				String filename = intent.getStringExtra("com.FenraRix.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingName != null) {
						if (pendingName.length() > 0) {
							startLoader(pendingName);
							pendingName = "";
						}
					}
				}
			} else if ("com.FenraRix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// As with cancel, a failed save keeps the changes marked unsaved and only sends
				// the generic ERROR broadcast.
				String filename = intent.getStringExtra("com.FenraRix.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingName != null) {
						if (pendingName.length() > 0) {
							startLoader(pendingName);
							pendingName = "";
						}
					}
				}
			}
		}
	}

	// endregion AudioCacheSaverReceiver

	// region AudioCacheLoaderReceiver

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.FenraRix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.FenraRix.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// Merge-and-delete results come from mergeAndDelete; normal loads come from
					// startLoader.
					boolean mergeAndDelete = intent.getBooleanExtra("com.FenraRix.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// The loaded map receives the current map's items and becomes current, and
						// it is registered under currentName, which registerCache ignores while
						// that name is empty.
						if (!filename.equals(currentName)) {
							AudioCacheMap cache = getCache(filename);
							if (cache != null) {
								if (cache != null) {
									cache.deleteListener = deleteListener;
									cache.statusListener = statusCallback;
									if (cache != AudioCacheService.this.cache) {
										if (AudioCacheService.this.cache != null) {
											cache.merge(AudioCacheService.this.cache);
										}
									}
									AudioCacheService.this.cache = cache;
									registerCache(currentName, AudioCacheService.this.cache);
								}
								// The merged file is resolved in app-private file storage by its
								// name.
								File f = getFileStreamPath(filename);
								final String absolutePath = f.getAbsolutePath();
								if (f.exists()) {
									// The merged file is deleted; the result is ignored.
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
										@Override
										public final void onComplete(boolean success) {
										}
									});
									task.execute(absolutePath);
								}
								// Flagging the name and dropping its registry entry keep
								// mergeAndDelete from requesting this file again.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null) {
									if (filename.length() > 0) {
										if (cacheMaps != null) {
											cacheMaps.remove(filename);
										}
									}
								}
								// Marks the merged content as unsaved so the next saveIfChanged
								// writes it under currentName.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					} else {
						// A load finishing after the user switched to another file is dropped;
						// only the current name is applied, merging any items gathered while it
						// loaded.
						if (filename.equals(currentName)) {
							setCurrentCache(filename, true);
							if (filename.equals(pendingName)) {
								pendingName = "";
							}
							// Counts the merged result as a change, so it is saved again later.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			} else if ("com.FenraRix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.FenraRix.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					// Only the load in flight is reported; CANCELLED for other names is ignored.
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.FenraRix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.FenraRix.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.FenraRix.extra.MERGE_AND_DELETE", false);
				// For merge-and-delete, a missing file is flagged so it is not requested again; a
				// missing normal load is reported as an error.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.FenraRix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.FenraRix.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.FenraRix.extra.MERGE_AND_DELETE", false);
				// Merge-and-delete load errors are dropped without a broadcast; normal load errors
				// are reported only for the name in flight.
				if (mergeAndDelete) {
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	// endregion AudioCacheLoaderReceiver

	// region AudioCacheUpdaterReceiver

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Reports that a finished download was written into a map other than the current one
			// (see the SET_DOWNLOADED request below); KEY is the source URI and PATH the local
			// file.
			if ("com.FenraRix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String from = intent.getStringExtra("com.FenraRix.extra.KEY");
				if (from != null) {
					if (from.length() > 0) {
						String to = intent.getStringExtra("com.FenraRix.extra.PATH");
						boolean autoplay = intent.getBooleanExtra("com.FenraRix.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.FenraRix.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								// A cancelled PendingIntent means its target no longer accepts it;
								// playback is skipped and the completion is still processed.
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Only downloads this service counted release a foreground slot; others
						// just re-broadcast DOWNLOADED.
						if (isPending(from)) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
							broadcastDownloaded(from, to);
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// When the last download ends, changes are saved before the
								// notification is removed.
								saveIfChanged();
								stopForeground(true);
							}
						} else {
							broadcastDownloaded(from, to);
						}
					}
				}
			} else if ("com.FenraRix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancel and error results from the updater only release the pending entry and
				// foreground slot; no status is set, because the item belongs to another map.
				String from = intent.getStringExtra("com.FenraRix.extra.KEY");
				if (from != null) {
					if (from.length() > 0) {
						if (isPending(from)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(from);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.FenraRix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.FenraRix.extra.KEY");
				if (from != null) {
					if (from.length() > 0) {
						if (isPending(from)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(from);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	// endregion AudioCacheUpdaterReceiver

	// region FileDownloaderReceiver

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// currentCache is true when the broadcast carries the name of the map in use;
			// broadcasts for other maps are still handled here whenever the current map also holds
			// the URI.
			String filename = intent.getStringExtra("com.FenraRix.extra.AUDIO_CACHE_FILENAME");
			boolean currentCache = filename != null && filename.equals(currentName);
			if ("com.FenraRix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.FenraRix.extra.FROM_URI");
				if (from != null) {
					if (from.length() > 0) {
						if (currentCache || cache.hasItem(from)) {
							String to = intent.getStringExtra("com.FenraRix.extra.TO_PATH");
							cache.setStatus(from, CacheItem.Status.DOWNLOADING);
							// A download reported here also becomes pending, so a second
							// download() for the same URI returns true without starting again.
							addPending(from);

							Intent broadcast = new Intent();
							broadcast.setAction("com.FenraRix.AudioCache.broadcast.DOWNLOADING");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.FenraRix.extra.FROM_URI", from);
							broadcast.putExtra("com.FenraRix.extra.TO_PATH", to);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
			if ("com.FenraRix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra("com.FenraRix.extra.FROM_URI");
				if (from != null) {
					if (from.length() > 0) {
						if (currentCache || cache.hasItem(from)) {
							String to = intent.getStringExtra("com.FenraRix.extra.TO_PATH");
							cache.setDownloaded(from, true);
							cache.setStatus(from, CacheItem.Status.DOWNLOADED);
							boolean autoplay = intent.getBooleanExtra("com.FenraRix.extra.AUTOPLAY", false);
							if (autoplay) {
								PendingIntent pendingIntent = intent.getParcelableExtra("com.FenraRix.extra.AUTOPLAY_INTENT");
								if (pendingIntent != null) {
									try {
										pendingIntent.send();
									} catch (PendingIntent.CanceledException e) {
									}
								}
							}

							// Read before the removal below, because removing the entry would make
							// isPending false and the foreground slot would never be released.
							boolean pending = currentCache || isPending(from);
							if (pendingDownloads != null) {
								pendingDownloads.remove(from);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							broadcastDownloaded(from, to);
							if (pending) {
								activeDownloads--;
								// The clamp at zero keeps the counter from going negative when a
								// terminal broadcast arrives for a download this service did not
								// count, such as one first seen through DOWNLOADING.
								if (activeDownloads <= 0) {
									activeDownloads = 0;
									saveIfChanged();
									stopForeground(true);
								}
							}
						}

						// If this is not the current cache.
						if (!currentCache) {
							final String to = intent.getStringExtra("com.FenraRix.extra.TO_PATH");
							if (filename != null && !filename.isEmpty()) {
								if (from != null && !from.isEmpty()) {
									if (to != null && !to.isEmpty()) {
										Intent serviceIntent = new Intent("com.FenraRix.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
										if (intent != null) {
											serviceIntent.putExtras(intent.getExtras());
										}
										serviceIntent.putExtra("com.FenraRix.extra.AUDIO_CACHE_FILENAME", filename);
										serviceIntent.putExtra("com.FenraRix.extra.KEY", from);
										serviceIntent.putExtra("com.FenraRix.extra.PATH", to);
										ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
									}
								}
							}
						}
					}
				}
			} else if ("com.FenraRix.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.FenraRix.extra.FROM_URI");
				if (from != null) {
					if (from.length() > 0) {
						if (currentCache || cache.hasItem(from)) {
							long progress = intent.getLongExtra("com.FenraRix.extra.PROGRESS_BYTES", 0L);
							long total = intent.getLongExtra("com.FenraRix.extra.TOTAL_BYTES", 0L);

							String to = intent.getStringExtra("com.FenraRix.extra.TO_PATH");
							String name = "";
							if (to != null) {
								// Takes the file name after the last '/' or, failing that, the
								// last '\'; "/music/cache/a.mp3" becomes "a.mp3", and a path with
								// neither separator is shown whole.
								int index = to.lastIndexOf('/');
								if (index < 0) {
									index = to.lastIndexOf('\\');
								}
								if (index >= 0) {
									name = to.substring(index + 1);
								} else {
									name = to;
								}
							}

							Notification notification = getNotificationBuilder()
								.setContentText(name)
								.setProgress((int) total, (int) progress, false)
								.build();
							// Uses the same id as startForeground, so progress updates replace the
							// foreground notification.
							notificationManager.notify(R.id.audio_download_notification, notification);
						}
					}
				}
			} else if ("com.FenraRix.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.FenraRix.extra.FROM_URI");
				if (from != null) {
					if (from.length() > 0) {
						if (currentCache || cache.hasItem(from)) {
							// Sets CANCELLED on the current map, then releases the pending entry
							// and foreground slot if this service counted the download.
							cache.setStatus(from, CacheItem.Status.CANCELLED);
							if (currentCache || isPending(from)) {
								if (pendingDownloads != null) {
									pendingDownloads.remove(from);
									if (pendingDownloads.isEmpty()) {
										pendingDownloads = null;
									}
								}
								activeDownloads--;
								if (activeDownloads <= 0) {
									activeDownloads = 0;
									saveIfChanged();
									stopForeground(true);
								}
							}
						}
					}
				}
			} else if ("com.FenraRix.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.FenraRix.extra.FROM_URI");
				if (from != null) {
					if (from.length() > 0) {
						if (currentCache || cache.hasItem(from)) {
							cache.setStatus(from, CacheItem.Status.ERROR);
							// A non-empty message is forwarded with the URI; a missing or empty
							// one falls back to the generic ERROR broadcast.
							String errorMessage = intent.getStringExtra("com.FenraRix.extra.ERROR_MESSAGE");
							if (errorMessage != null) {
								if (errorMessage.length() > 0) {
									broadcastErrorMessage(from, errorMessage);
								} else {
									broadcastError();
								}
							} else {
								broadcastError();
							}
							if (currentCache || isPending(from)) {
								if (pendingDownloads != null) {
									pendingDownloads.remove(from);
									if (pendingDownloads.isEmpty()) {
										pendingDownloads = null;
									}
								}
								activeDownloads--;
								if (activeDownloads <= 0) {
									activeDownloads = 0;
									saveIfChanged();
									stopForeground(true);
								}
							}
						}
					}
				}
			}
		}
	}

	// endregion FileDownloaderReceiver
}
