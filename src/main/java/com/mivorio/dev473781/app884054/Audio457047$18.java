package com.mivorio.dev473781.app884054;

final class Audio457047$18 implements Runnable {
	final Audio457047 audio;
	final AudioItem item;
	
	Audio457047$18(Audio457047 cardActivity, AudioItem item) {
		audio = cardActivity;
		this.item = item;
	}

	@Override
	public final void run() {
		// clear any old data
		audio.removeDialog(3);
		audio.dismissProgressDialog();
		audio.clearTrackInfoState();
		
		// make default track info from the item's title and description
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDisplay();
		audio.showingTrackInfo = true;
		
		// show default track info
		audio.showDialog(2);
	}
}
