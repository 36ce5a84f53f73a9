package com.mivorio.dev473781.app884054;

final class Audio457045$17 implements TrackInfoCallback {
	Audio457045$17(Audio457045 Audio457045_, AudioItem item) {
		this$0 = Audio457045_;
		val$item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.disableAutoClose();
		this$0.trackInfoTitle = val$item.title;
		// With no track info the dialog still opens: artist, album and year are empty, and title
		// and description come from the item.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.createTrackInfoText();
		this$0.showingTrackInfo = true;
		this$0.scheduleAutoClose();
		this$0.showDialog(2);
	}

	final Audio457045 this$0;
	final AudioItem val$item;
}
