package com.FenraRix;

final class Audioplayer_1608657815_f746c6b923$18 implements Runnable {
	final Audioplayer_1608657815_f746c6b923 owner;
	final AudioItem item;

	Audioplayer_1608657815_f746c6b923$18(Audioplayer_1608657815_f746c6b923 owner, 
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1608657815_f746c6b923.access$5300(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoDetails = "";
		owner.infoLocation = item.url;
		Audioplayer_1608657815_f746c6b923.access$5100(owner);
		owner.infoDialogShown = true;
		Audioplayer_1608657815_f746c6b923.access$5500(owner);
		owner.showDialog(2);
	}
}
