/*
 * Reads the chosen player type from the default shared preferences.
 */
package com.mivorio.dev473781.app884054;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback preferences, in the app's default shared preferences. */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The stored player type's name, STREAM when none is stored. */
	static PlayerType getPlayerType(Context context) {
		// A stored name that is not a PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
