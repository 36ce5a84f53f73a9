/*
 * Metadata callback that removes dialog 3, stores the artist, album and year it receives on the
 * activity and opens dialog 2. The title comes from the item rather than the callback's title
 * argument, and Shoutcast is cleared.
 */
package com.mivorio.dev473781.app884054;

final class TrackInfoReadyCallback implements TrackInfoTask.MetadataCallback {
	final Audio457048 activity;
	final AudioItem item;
	TrackInfoReadyCallback(Audio457048 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(final String title, final String artist, final String album, final String year) {
		activity.removeDialog(3);
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = artist;
		activity.trackInfoAlbum = album;
		activity.trackInfoYear = year;
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
}
