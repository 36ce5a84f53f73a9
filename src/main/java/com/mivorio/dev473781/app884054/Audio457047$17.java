package com.mivorio.dev473781.app884054;

final class Audio457047$17 implements TrackInfoCallback {
	final Audio457047 audio;
	final AudioItem item;
	
	Audio457047$17(Audio457047 cardActivity, AudioItem item) {
		audio = cardActivity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.dismissProgressDialog();
		
		// store track info from the result, or blank values if there is none
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			// Empty strings instead of null, so the display always gets non-null values.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDisplay();
		audio.showingTrackInfo = true;
		
		// display dialog showing track info
		audio.clearTrackInfoState();
		audio.showDialog(2);
	}
}
