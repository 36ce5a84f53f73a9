/*
 * Looks up the string resource of the app's label in its application info, and turns such a
 * resource id into its text.
 */
package com.mivorio.dev473781.app884054;

import android.content.Context;

/** The app's name, which the screens share when nothing is playing. */
final class AppInfo {

	private AppInfo() {
	}

	/** The string resource of the app's label. */
	static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getName(Context context, int nameResId) {
		return context.getString(nameResId);
	}
}
