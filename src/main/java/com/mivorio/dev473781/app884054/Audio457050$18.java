package com.mivorio.dev473781.app884054;

final class Audio457050$18 implements Runnable {

	final Audio457050 activity;
	final AudioItem val$item;

	Audio457050$18(Audio457050 activity, AudioItem audioItem) {
		this.activity = activity;
		val$item = audioItem;
	}

	@Override
	public final void run() {
		// Same as the track-info path with no info, except that access$5500 runs before the fields
		// are filled.
		activity.removeDialog(3);
		Audio457050.access$5300(activity);
		Audio457050.access$5500(activity);
		activity.trackInfoTitle = val$item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		Audio457050.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
