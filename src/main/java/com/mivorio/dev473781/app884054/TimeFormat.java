/*
 * Turns a millisecond count into minutes and seconds; minutes never roll over into hours.
 */
package com.mivorio.dev473781.app884054;

import java.util.Locale;

/** Formats playback times. */
final class TimeFormat {

	private TimeFormat() {
	}

	/** Milliseconds as m:ss, e.g. 0 gives "0:00" and 75000 gives "1:15". */
	static String format(int millis) {
		// Integer division drops leftover milliseconds, so 1999 gives "0:01".
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
