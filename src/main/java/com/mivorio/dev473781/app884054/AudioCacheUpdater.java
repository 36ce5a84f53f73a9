/*
 * Applies a finished download to a named cache file on the IntentService worker thread. It prefers
 * the map already registered in AudioCacheService, so in-memory entries are updated instead of an
 * older copy from disk.
 */
package com.mivorio.dev473781.app884054;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download in a cache file other than the service's current one: the
 * file's registered map, else the file read from disk, else a new map gets KEY as downloaded to
 * PATH and is written back. SAVED or ERROR carries all the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The name comes from AUDIO_CACHE_FILENAME, not from the FILENAME extra that the loader
		// and the saver read.
		String fileName = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.KEY");
		String result = "ERROR";
		try {
			File file = getFileStreamPath(fileName);
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				// A map read from disk or created here has no callbacks, so its changes reach no
				// listener.
				map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
			}
			// The flag is set before setPath, so an existing file at a different old path is
			// deleted when the new path replaces it.
			map.setFlag(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.setPath(key, intent.getStringExtra("com.mivorio.dev473781.app884054.extra.PATH"));
			map.write(file);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A failed read or write leaves the result at ERROR.
		AudioCacheSaver.reply(this, "com.mivorio.dev473781.app884054.AudioCacheUpdater.broadcast." + result, intent);
	}
}
