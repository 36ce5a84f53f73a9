package com.mivorio.dev473781.app884054;

final class Audio457046$18 implements Runnable {
	final Audio457046 this$0;
	final AudioItem val$item;

	Audio457046$18(Audio457046 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description, blanking the fields a lookup
		// would fill.
		this$0.removeDialog(3);

		Audio457046.resetTrackInfo(this$0);

		Audio457046.hideTrackProgress(this$0);

		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		Audio457046.refreshTrackViews(this$0);
		this$0.showingTrackInfo = true;

		this$0.showDialog(2);
	}
}
