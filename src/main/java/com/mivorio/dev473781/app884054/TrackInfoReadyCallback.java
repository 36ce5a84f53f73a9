package com.mivorio.dev473781.app884054;

/**
 * Fills the track info fields, closes dialog 3 and opens dialog 2.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio457048 activity;
	final AudioItem item;
	TrackInfoReadyCallback(Audio457048 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		activity.hideWaitingDialog();
		activity.trackInfoTitle = this.item.title;
		// Without info, artist, album and year become empty strings rather than null.
		if (info == null) {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		} else {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.prepareTrackInfoDialog();
		activity.showingTrackInfo = true;
		// Cancels the hide timer before dialog 2 is shown.
		activity.cancelHideWaitingDialogTimer();
		activity.showDialog(2);
	}
	
}
