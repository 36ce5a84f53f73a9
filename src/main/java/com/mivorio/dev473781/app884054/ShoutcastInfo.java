/*
 * Holds the parsed counters of one status page as plain int fields that start at zero and are
 * filled one by one after construction; only the song title is fixed when the object is made.
 */
package com.mivorio.dev473781.app884054;

/** The seven values of a SHOUTcast v1 status page (7.html). */
class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

	/** The stream status: 0 when the station is off the air. */
	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private final String songTitle;

	ShoutcastInfo(String songTitle) {
		this.songTitle = songTitle;
	}

	/** The song on air; "" when the page names none. */
	String getSongTitle() {
		return songTitle;
	}

	/** The one shared "no info" value, compared by reference. */
	static ShoutcastInfo empty() {
		return EMPTY;
	}
}
