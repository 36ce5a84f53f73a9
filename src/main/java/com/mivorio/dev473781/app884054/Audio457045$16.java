package com.mivorio.dev473781.app884054;

final class Audio457045$16 implements DownloadHelper.DataCallback {
	Audio457045$16(Audio457045 Audio457045_, AudioItem item) {
		this$0 = Audio457045_;
		val$item = item;
  }

	@Override
	public void onDataLoaded(MediaItemResult itemResult) {
    this$0.finishAudioItemInfo(val$item, itemResult);
	}
	
	@Override
	public void onError(final String html, int errorCode) {
		// Only codes -3 and -1 store the HTML in lastBadHtml; other codes change nothing.
		switch (errorCode) {
			case -3:
			case -1:
        this$0.lastBadHtml = html;
		}
	}

	final Audio457045 this$0;
	final AudioItem val$item;
}
