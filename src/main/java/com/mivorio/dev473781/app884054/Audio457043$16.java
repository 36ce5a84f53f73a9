package com.mivorio.dev473781.app884054;

final class Audio457043$16 implements com.mivorio.dev473781.app884054.DownloadHelper.DataCallback {
	Audio457043$16(Audio457043 Audio457043_, com.mivorio.dev473781.app884054.AudioItem item) {
		this$0 = Audio457043_;
		val$item = item;
  }

	@Override
	public void onDataLoaded(com.mivorio.dev473781.app884054.MediaItemResult itemResult) {
    this$0.finishItemInfo(val$item, itemResult);
	}
	
	@Override
	public void onError(final String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML in lastHtml; any other code is ignored
		// and leaves all state unchanged.
		switch (errorCode) {
			case -3:
			case -1:
        this$0.lastHtml = html;
		}
	}

	final Audio457043 this$0;
	final com.mivorio.dev473781.app884054.AudioItem val$item;
}
