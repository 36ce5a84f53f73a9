package com.mivorio.dev473781.app884054;

/**
 * Forwards fetched data to the activity.
 */
final class TrackInfoDataCallback implements MediaInfoFetcher.DataCallback {
	final Audio457048 activity;
	final AudioItem item;
	
	TrackInfoDataCallback(Audio457048 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDataReceived(final MediaItemResult itemResult) {
		activity.dataReceivedRunnable(item, itemResult);
	}
	
	
	@Override
	public final void onError(final String html, final int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML. All other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
