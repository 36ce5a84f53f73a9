package com.mivorio.dev473781.app884054;

final class Audio457047$16 implements DataFetcher.DataCallback {
	final Audio457047 audio;
	final AudioItem item;
	
	Audio457047$16(Audio457047 cardActivity, AudioItem item) {
		audio = cardActivity;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -1 and -3 keep the html in lastBadHtml; other codes change nothing.
		if (errorCode == -1 || errorCode == -3) {
			audio.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(MediaItemResult result) {
		audio.showTrackInfo(item, result);
	}
}
