package com.FenraRix;

final class Audioplayer_1608657815_f746c6b923$17 implements TrackInfoListener {
	final Audioplayer_1608657815_f746c6b923 owner;
	final AudioItem item;

	Audioplayer_1608657815_f746c6b923$17(Audioplayer_1608657815_f746c6b923 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1608657815_f746c6b923.access$5300(owner);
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
		owner.infoDetails = "";
		owner.infoLocation = item.url;
		Audioplayer_1608657815_f746c6b923.access$5100(owner);
		owner.infoDialogShown = true;
		Audioplayer_1608657815_f746c6b923.access$5500(owner);
		owner.showDialog(2);
	}
}
