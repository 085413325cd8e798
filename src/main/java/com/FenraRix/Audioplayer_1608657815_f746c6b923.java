/*
 * Fits AudioplayerActivity to Audioplayer_1608657815_f746c6b923_PlaylistManager and six info
 * fields ending in details and location. Playlist access, load intents and the loading and
 * expanding queries are delegated to the manager's static methods. Per-item callbacks write into
 * the activity's package fields. LoadListener keeps the last -3 or -1 message in lastErrorMessage
 * and passes it to onTrackLoaded. InfoListener and NoTrackInfo fill the fields, set
 * infoDialogShown and open the track-info dialog, and TrackInfoFailure swaps the progress dialog
 * for a toast.
 */
package com.FenraRix;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen of the 1608657815 rendition.
 */
public class Audioplayer_1608657815_f746c6b923 extends AudioplayerActivity {
	/**
	 * Shared by every LoadListener; holds the message of the latest status with code -3 or -1, or
	 * null if none came.
	 */
	String lastErrorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoDetails;
	String infoLocation;
	/**
	 * Set by InfoListener and NoTrackInfo just before the dialog opens, and reported by
	 * isTrackInfoReady; nothing here resets it.
	 */
	boolean infoDialogShown;

	public Audioplayer_1608657815_f746c6b923() {
		// The label ids line up with getTrackInfoValues, so details labels infoDetails and
		// location labels infoLocation.
		super(Audioplayer_1608657815_f746c6b923_PlaylistManager.class,
				Audioplayer_1608657815_f746c6b923_PlaylistManager.getActionPrefix(),
				new int[] {R.string.track_title, R.string.track_artist, R.string.track_album,
						R.string.track_genre, R.string.track_details, R.string.track_location});
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1608657815_f746c6b923_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1608657815_f746c6b923_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1608657815_f746c6b923_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audioplayer_1608657815_f746c6b923_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	boolean isExpanding() {
		return Audioplayer_1608657815_f746c6b923_PlaylistManager.isExpanding(this);
	}

	@Override
	AudioLoader.AudioLoadListener createLoadListener(AudioItem item) {
		return new LoadListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new InfoListener(this, item);
	}

	@Override
	Runnable createNoTrackInfo(AudioItem item) {
		return new NoTrackInfo(this, item);
	}

	@Override
	Runnable createTrackInfoFailure() {
		return new TrackInfoFailure(this);
	}

	@Override
	String[] getTrackInfoValues() {
		// A new array on each call; fields that no info callback has filled yet are null.
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoDetails, infoLocation};
	}

	@Override
	boolean isTrackInfoReady() {
		return infoDialogShown;
	}

	static final class LoadListener implements AudioLoader.AudioLoadListener {
		final Audioplayer_1608657815_f746c6b923 owner;
		final AudioItem item;

		LoadListener(Audioplayer_1608657815_f746c6b923 owner,
				AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onLoaded(final AudioResult result) {
			// The message sent is whatever the latest -3 or -1 status left in lastErrorMessage, or
			// null.
			owner.onTrackLoaded(item, result, owner.lastErrorMessage);
		}

		@Override
		public final void onStatus(final String message, final int code) {
			// Only codes -3 and -1 store the message; all other status codes are ignored.
			if (code == -3 || code == -1) {
				owner.lastErrorMessage = message;
			}
		}
	}

	static final class InfoListener implements TrackInfoListener {
		final Audioplayer_1608657815_f746c6b923 owner;
		final AudioItem item;

		InfoListener(Audioplayer_1608657815_f746c6b923 owner,
				AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			owner.removeDialog(PROGRESS_DIALOG);
			owner.stopTrackInfoRead();
			// Title and location always come from the item. Artist, album and genre come from
			// trackInfo when present and are otherwise set to empty strings, so the previous
			// track's values are cleared.
			owner.infoTitle = item.title;
			if (trackInfo != null) {
				owner.infoArtist = trackInfo.artist;
				owner.infoAlbum = trackInfo.album;
				owner.infoGenre = trackInfo.genre;
			} else {
				owner.infoArtist = "";
				owner.infoAlbum = "";
				owner.infoGenre = "";
			}
			// Details are emptied on both branches.
			owner.infoDetails = "";
			owner.infoLocation = item.url;
			// Views are refreshed before the flag is set, and the dialog is shown only after the
			// list is redrawn.
			owner.refreshTrackInfoViews();
			owner.infoDialogShown = true;
			owner.redrawTrackList();
			owner.showDialog(TRACK_INFO_DIALOG);
		}
	}

	static final class NoTrackInfo implements Runnable {
		final Audioplayer_1608657815_f746c6b923 owner;
		final AudioItem item;

		NoTrackInfo(Audioplayer_1608657815_f746c6b923 owner, 
				AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			// Same outcome as onTrackInfo with null: the item's title and URL, every other field
			// empty.
			owner.removeDialog(PROGRESS_DIALOG);
			owner.stopTrackInfoRead();
			owner.infoTitle = item.title;
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
			owner.infoDetails = "";
			owner.infoLocation = item.url;
			owner.refreshTrackInfoViews();
			owner.infoDialogShown = true;
			owner.redrawTrackList();
			owner.showDialog(TRACK_INFO_DIALOG);
		}
	}

	static final class TrackInfoFailure implements Runnable {
		final Audioplayer_1608657815_f746c6b923 owner;

		TrackInfoFailure(Audioplayer_1608657815_f746c6b923 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(PROGRESS_DIALOG);
			// Track fields and infoDialogShown stay as they were; only the progress dialog goes
			// and a long toast appears.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
