/*
 * Runnable that removes dialog 3 and opens dialog 2 with only the item's title and description,
 * blanking artist, album, year and Shoutcast so no values from an earlier track remain.
 */
package com.mivorio.dev473781.app884054;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio457048 activity;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio457048 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
