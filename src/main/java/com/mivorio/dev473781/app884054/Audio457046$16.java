package com.mivorio.dev473781.app884054;

final class Audio457046$16 implements StreamInfoTask.DownloadListener {
	final Audio457046 this$0;
	final AudioItem val$item;

	Audio457046$16(Audio457046 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onFailure(String error, int state) {
		// Only states -3 and -1 record the error message; any other state is ignored.
		switch (state) {
		default:
			break;
		case -3:
		case -1:
			this$0.lastError = error;
			break;
		}
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		Audio457046.showTrackInfo(this$0, val$item, info);
	}
}
