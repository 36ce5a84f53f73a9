package com.mivorio.dev473781.app884054;

final class Audio457043$18 implements Runnable {
	Audio457043$18(Audio457043 Audio457043_, com.mivorio.dev473781.app884054.AudioItem item) {
		this$0 = Audio457043_;
		val$item = item;
  }

	@Override
	public void run() {
		// Same dialog as the track info callback, but only the item's title and description are
		// filled in; every other field is cleared.
		this$0.removeDialog(3);
    this$0.disableAutoCloseTrackInfoDialog();
    this$0.scheduleAutoCloseTrackInfoDialog();
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.createTrackInfoText();
    this$0.trackInfoShowing = true;
    this$0.showDialog(2);
  }

	final Audio457043 this$0;
	final com.mivorio.dev473781.app884054.AudioItem val$item;
}
