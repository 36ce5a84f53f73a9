package com.mivorio.dev473781.app884054;

final class Audio457050$16 implements StreamInfoFetcher.Listener {

	final Audio457050 activity;
	final AudioItem val$item;

	Audio457050$16(Audio457050 activity, AudioItem audioItem) {
		this.activity = activity;
		val$item = audioItem;
	}

	@Override
	public final void onError(String httpResponse, int responseCode) {
		// Keep the response text only for these result codes
		switch (responseCode) {
		case -3:
		case -1:
			activity.lastBadHtml = httpResponse;
			break;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo track) {
		// Hands the fetched stream info, with the item captured at creation, to the activity.
		Audio457050.access$3300(activity, val$item, track);
	}
}
