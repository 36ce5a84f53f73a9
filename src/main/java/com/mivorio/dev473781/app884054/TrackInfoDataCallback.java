package com.mivorio.dev473781.app884054;

/**
 * Forwards fetched data to the activity.
 */
final class TrackInfoDataCallback implements StreamInfoTask.Callback {
	final Audio457048 activity;
	final AudioItem item;
	
	TrackInfoDataCallback(Audio457048 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(final ShoutcastInfo info) {
		// A null result marks the URL as bad, and the dialog still opens with the basic fields.
		if (info == null) {
			activity.lastBadHtml = item.uri;
		}
		activity.showTrackInfo(item, info);
	}
}
