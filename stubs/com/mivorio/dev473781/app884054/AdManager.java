/*
 * All three bodies are empty; calls do nothing.
 */
package com.mivorio.dev473781.app884054;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's client: the screens call it where the real one shows a content
 * ad. No ad service is part of this build, so it loads no ad and leaves the container empty.
 */
final class AdManager {

	private AdManager() {
	}

	static void loadContentAd(Activity activity, LinearLayout container) {
	}

	static void onRestart() {
	}
}
