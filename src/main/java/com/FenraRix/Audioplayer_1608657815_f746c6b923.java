package com.FenraRix;

import android.content.Intent;

/**
 * Player screen of the 1608657815 rendition.
 */
public class Audioplayer_1608657815_f746c6b923 extends AudioplayerActivity {
	String lastErrorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoDetails;
	String infoLocation;
	boolean infoDialogShown;

	public Audioplayer_1608657815_f746c6b923() {
		super(Audioplayer_1608657815_f746c6b923_PlaylistManager.class,
				Audioplayer_1608657815_f746c6b923_PlaylistManager.getActionPrefix(),
				new int[] {R.string.track_title, R.string.track_artist, R.string.track_album,
						R.string.track_genre, R.string.track_details, R.string.track_location});
	}

	static void access$3300(Audioplayer_1608657815_f746c6b923 owner, AudioItem item,
			AudioResult result) {
		owner.onTrackLoaded(item, result, owner.lastErrorMessage);
	}

	static void access$5100(Audioplayer_1608657815_f746c6b923 owner) {
		owner.refreshTrackInfoViews();
	}

	static void access$5300(Audioplayer_1608657815_f746c6b923 owner) {
		owner.stopTrackInfoRead();
	}

	static void access$5500(Audioplayer_1608657815_f746c6b923 owner) {
		owner.redrawTrackList();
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
		return new Audioplayer_1608657815_f746c6b923$16(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audioplayer_1608657815_f746c6b923$17(this, item);
	}

	@Override
	Runnable createNoTrackInfo(AudioItem item) {
		return new Audioplayer_1608657815_f746c6b923$18(this, item);
	}

	@Override
	Runnable createTrackInfoFailure() {
		return new Audioplayer_1608657815_f746c6b923$19(this);
	}

	@Override
	String[] getTrackInfoValues() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoDetails, infoLocation};
	}

	@Override
	boolean isTrackInfoReady() {
		return infoDialogShown;
	}
}
