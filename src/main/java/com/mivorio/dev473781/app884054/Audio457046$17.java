package com.mivorio.dev473781.app884054;

final class Audio457046$17 implements TrackInfoCallback {
	final Audio457046 this$0;
	final AudioItem val$item;

	Audio457046$17(Audio457046 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo still opens dialog 2, with artist, album and year blank. Title and
		// description always come from the item.
		this$0.removeDialog(3);

		Audio457046.resetTrackInfo(this$0);

		this$0.trackTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		Audio457046.refreshTrackViews(this$0);
		this$0.showingTrackInfo = true;

		Audio457046.hideTrackProgress(this$0);
		this$0.showDialog(2);
	}
}
