/*
 * Handles one load per intent on the IntentService worker thread: the named file is read and
 * registered with AudioCacheService, and a local broadcast reports the outcome.
 */
package com.mivorio.dev473781.app884054;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's private files into a new map and registers it with
 * AudioCacheService under that name before LOADED goes out. Each result (LOADED, FILE_NOT_FOUND,
 * ERROR) carries FILENAME and echoes MERGE_AND_DELETE, which tells the service what the load was
 * for.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.FILENAME");
		// ERROR is the starting value, so an IOException while reading leaves it in place and the
		// broadcast still goes out.
		String result = "ERROR";
		File file = getFileStreamPath(fileName);
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				// Registering before the reply means a receiver of LOADED can already find the map
				// under this name.
				AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(file));
				result = "LOADED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		AudioCacheSaver.reply(this, "com.mivorio.dev473781.app884054.AudioCacheLoader.broadcast." + result, intent);
	}
}
