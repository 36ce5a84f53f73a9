package com.mivorio.dev473781.app884054;

final class Audio457050$17 implements TrackInfoListener {

	final Audio457050 activity;
	final AudioItem val$item;

	Audio457050$17(Audio457050 activity, AudioItem audioItem) {
		this.activity = activity;
		val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		Audio457050.access$5300(activity);
		activity.trackInfoTitle = val$item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			// With no info, the fields become empty strings rather than null, and the title and
			// description still come from the item.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is always blank for this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		Audio457050.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio457050.access$5500(activity);
		activity.showDialog(2);
	}
}
