/*
 * Each screen shows a track grid, listens to its PlaylistManager's broadcasts and asks it to load
 * the playlist file named after the screen's class. When no saved file exists, it hands the
 * manager the bundled playlist to expand and save. A tap goes through AudioLoader and a found file
 * is played by AudioService. A long press reads tags from the cached file, or shows the item
 * alone. Subclasses supply the manager calls, the listener objects and the track-info values, and
 * follow this class's order for showing and filling dialogs.
 */
package com.FenraRix;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * What the player screens do alike: the playlist from their own PlaylistManager in a grid, a tap
 * plays a track, a long press shows its track info (PROGRESS_DIALOG while reading, then TRACK_INFO_DIALOG).
 */
public abstract class AudioplayerActivity extends AppCompatActivity {
	static final int TRACK_INFO_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;
	/**
	 * Name of the cache file that AudioLoader makes current in AudioCacheService.
	 */
	static final String CACHE_FILENAME = "audio_cache";
	static final int TRACK_COLUMNS = 2;
	private static final String EXTRA_PREFIX = "com.FenraRix.PlaylistManager.extra.";

	private final Class<?> managerClass;
	private final String managerPrefix;
	private final int[] trackInfoLabels;

	private final Handler handler = new Handler();
	private final TrackAdapter adapter = new TrackAdapter();
	private RecyclerView trackList;
	private TextView statusView;
	private TextView[] trackInfoViews;
	private AudioLoader audioLoader;
	private TrackInfo.Reader trackInfoReader;

	private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED and EXPANDED both show the manager's current playlist; NOT_LOADED means there
			// was no playlist file, so the bundled one is used. SAVED and ERROR only refresh the
			// status line below.
			if ((managerPrefix + "broadcast.PLAYLIST_LOADED").equals(action) || (managerPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				showPlaylist(getCurrentPlaylist());
			} else if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				expandBundledPlaylist();
			}
			updateStatus();
		}
	};

	/**
	 * managerPrefix is the manager's action prefix, ending in a dot; trackInfoLabels name the
	 * fields getTrackInfoValues gives, in the same order.
	 */
	AudioplayerActivity(Class<?> managerClass, String managerPrefix, int[] trackInfoLabels) {
		this.managerClass = managerClass;
		this.managerPrefix = managerPrefix;
		this.trackInfoLabels = trackInfoLabels;
	}

	abstract Intent createLoadIntent(String filename);

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract boolean isLoadingOrExpanding();

	abstract boolean isExpanding();

	abstract AudioLoader.AudioLoadListener createLoadListener(AudioItem item);

	abstract TrackInfoListener createTrackInfoListener(AudioItem item);

	/**
	 * Shows TRACK_INFO_DIALOG for an item that isn't cached.
	 */
	abstract Runnable createNoTrackInfo(AudioItem item);

	/**
	 * Shows that the track info could not be read.
	 */
	abstract Runnable createTrackInfoFailure();

	abstract String[] getTrackInfoValues();

	abstract boolean isTrackInfoReady();

	/**
	 * E.g. a subclass named Foo loads and saves Foo.playlist, so each screen keeps its own file.
	 */
	String getPlaylistFilename() {
		return getClass().getSimpleName() + ".playlist";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		statusView = findViewById(R.id.playlist_status);
		trackList = findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, TRACK_COLUMNS));
		trackList.setAdapter(adapter);

		IntentFilter filter = new IntentFilter();
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_SAVED");
		filter.addAction(managerPrefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load is started, so no broadcast from that load is missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);

		audioLoader = new AudioLoader(this, CACHE_FILENAME);
		// Started, not bound; the manager's outcome comes back through managerReceiver.
		startService(createLoadIntent(getPlaylistFilename()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateStatus();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
		// A CANCEL is sent only while a load or expansion runs; otherwise no manager service is
		// started here.
		if (isLoadingOrExpanding()) {
			startService(new Intent(managerPrefix + "action.CANCEL", null, this, managerClass));
		}
		// The read is stopped before unbinding, and closing the loader removes its status listener
		// from the controller.
		stopTrackInfoRead();
		audioLoader.close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.audioplayer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, Settings.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The bundled playlist becomes the manager's current one, which it expands and saves.
	 */
	private void expandBundledPlaylist() {
		// The current playlist is set before EXPAND is sent. The extras pass the bundled arrays as
		// resource ids. Saving under getPlaylistFilename lets the next onCreate load the result
		// instead of expanding again.
		setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
		Intent intent = new Intent(managerPrefix + "action.EXPAND", null, this, managerClass);
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFilename());
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showPlaylist(Playlist playlist) {
		setTitle(playlist.name);
		// The adapter takes the playlist's own list, and the whole grid is rebound.
		adapter.tracks = playlist.tracks;
		adapter.notifyDataSetChanged();
	}

	private void updateStatus() {
		if (isLoadingOrExpanding()) {
			// Shows the expanding text while the manager expands and the loading text otherwise;
			// the line is hidden when neither runs.
			statusView.setText(isExpanding() ? R.string.expanding_playlist : R.string.loading_playlist);
			statusView.setVisibility(View.VISIBLE);
		} else {
			statusView.setVisibility(View.GONE);
		}
	}

	void playTrack(AudioItem item) {
		audioLoader.load(item, createLoadListener(item));
	}

	/**
	 * Plays the loaded file, or shows message when there is none.
	 */
	void onTrackLoaded(AudioItem item, AudioResult result, String message) {
		if (result.file != null) {
			// Started as a foreground service because AudioService calls startForeground; message
			// is whatever the caller recorded from onStatus.
			ContextCompat.startForegroundService(this, AudioService.createPlayIntent(this, result.file, item.title));
		} else {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	void showTrackInfo(AudioItem item) {
		// The progress dialog shows first; the subclass callbacks remove it.
		showDialog(PROGRESS_DIALOG);
		String file = audioLoader.getCachedFile(item);
		if (file != null) {
			// A read still running is cancelled first, so trackInfoReader holds only one reader.
			stopTrackInfoRead();
			trackInfoReader = TrackInfo.read(file, createTrackInfoListener(item), createTrackInfoFailure());
		} else {
			// Posted rather than run at once, so it runs on the handler's thread after this call
			// returns, with the progress dialog already up.
			handler.post(createNoTrackInfo(item));
		}
	}

	/**
	 * Cancels and forgets the running track-info read.
	 */
	void stopTrackInfoRead() {
		if (trackInfoReader != null) {
			trackInfoReader.cancel();
			trackInfoReader = null;
		}
	}

	/**
	 * Writes the track-info fields into TRACK_INFO_DIALOG, once it exists.
	 */
	void refreshTrackInfoViews() {
		// trackInfoViews is null until TRACK_INFO_DIALOG is first created. Values are matched to
		// labels by index, so getTrackInfoValues must give at least as many entries as
		// trackInfoLabels.
		if (trackInfoViews != null) {
			String[] values = getTrackInfoValues();
			for (int i = 0; i < trackInfoViews.length; i++) {
				trackInfoViews[i].setText(values[i]);
			}
		}
	}

	void redrawTrackList() {
		// Only redraws the current views; it does not rebind adapter items.
		trackList.invalidate();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == PROGRESS_DIALOG) {
			// An indeterminate spinner. The subclasses remove this dialog with removeDialog, so it
			// is built anew each time it is shown.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		if (id == TRACK_INFO_DIALOG) {
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.track_info, null);
			LinearLayout fields = view.findViewById(R.id.track_info_fields);
			// One label-and-value row per trackInfoLabels entry. The value views are kept for
			// refreshTrackInfoViews, because the dialog is created once and reused by later
			// showDialog calls.
			trackInfoViews = new TextView[trackInfoLabels.length];
			for (int i = 0; i < trackInfoLabels.length; i++) {
				View field = inflater.inflate(R.layout.track_info_field, fields, false);
				((TextView) field.findViewById(R.id.track_info_label)).setText(trackInfoLabels[i]);
				trackInfoViews[i] = field.findViewById(R.id.track_info_value);
				fields.addView(field);
			}
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info)
				.setView(view)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog, so a reused dialog gets the latest values once the subclass
		// has marked the info ready.
		if (id == TRACK_INFO_DIALOG && isTrackInfoReady()) {
			refreshTrackInfoViews();
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		/**
		 * Empty until a playlist arrives, so the grid shows no tiles before then.
		 */
		List<AudioItem> tracks = new ArrayList<>();

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(getLayoutInflater().inflate(R.layout.track_tile, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			holder.bind(tracks.get(position));
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		private final TextView title;
		private final TextView description;
		/**
		 * Rebound when the holder is recycled, so taps act on the item shown now.
		 */
		private AudioItem item;

		TrackHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.track_title);
			description = itemView.findViewById(R.id.track_description);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		void bind(AudioItem item) {
			this.item = item;
			title.setText(item.title);
			description.setText(item.description);
		}

		@Override
		public void onClick(View view) {
			playTrack(item);
		}

		@Override
		public boolean onLongClick(View view) {
			showTrackInfo(item);
			return true;
		}
	}
}
