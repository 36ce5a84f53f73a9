package com.mivorio.dev473781.app884054;

final class Audio457043$17 implements com.mivorio.dev473781.app884054.TrackInfoCallback {
	Audio457043$17(Audio457043 Audio457043_, com.mivorio.dev473781.app884054.AudioItem item) {
		this$0 = Audio457043_;
		val$item = item;
	}

	@Override
	public void onTrackInfo(final com.mivorio.dev473781.app884054.TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.disableAutoCloseTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		// A null result still opens the dialog. Artist, album and year become empty strings, while
		// title and description always come from the item.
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
		// The Shoutcast field is always cleared for an item.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.createTrackInfoText();
		this$0.trackInfoShowing = true;
		this$0.scheduleAutoCloseTrackInfoDialog();
		this$0.showDialog(2);
	}

	final Audio457043 this$0;
	final com.mivorio.dev473781.app884054.AudioItem val$item;
}
