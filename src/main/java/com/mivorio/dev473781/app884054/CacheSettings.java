/*
 * Static settings shared by the cache code. Only the directory holds state: init writes it and
 * AudioCacheMap.getDirectory reads it.
 */
package com.mivorio.dev473781.app884054;

import android.content.Context;

import java.io.File;

/**
 * The audio cache's settings. Nothing in the app changes them, so they keep their plainest values:
 * caching on, no automatic downloads. Downloads go to the "audio" folder of the app's private
 * files, known once a cache service has called init.
 */
final class CacheSettings {

	/**
	 * Volatile, so a path set by init on one thread is seen by readers on other threads.
	 */
	private static volatile String directory = "";

	private CacheSettings() {
	}

	static void init(Context context) {
		directory = new File(context.getFilesDir(), "audio").getPath();
	}

	static boolean isEnabled() {
		return true;
	}

	static boolean isAutoDownloadEnabled() {
		return false;
	}

	static String getDirectory() {
		return directory;
	}
}
