/*
 * Saves one cache map per intent on the IntentService worker thread and shows a foreground
 * notification while it runs. The map comes from AudioCacheService's registry rather than from the
 * intent, so a name with no registered map gives ERROR and the file is left alone. The static
 * notification and reply helpers are shared with the loader and the updater.
 */
package com.mivorio.dev473781.app884054;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's
 * private files, and answers SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification the saver and the updater show in the foreground while they write. */
	static Notification notification(Context context) {
		// Uses the audio_cache channel id; the saver and the updater both build their notification
		// here.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setShowWhen(false)
				.build();
	}

	/**
	 * Sends a result of the loader, saver or updater as a local broadcast; it carries all the
	 * request's extras, so FILENAME, MERGE_AND_DELETE, KEY and the rest go back as they came.
	 */
	static void reply(Context context, String action, Intent request) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies every extra of the request, so a receiver tells replies apart by the
		// echoed values.
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The updater uses the same notification id, so both services share one notification.
		startForeground(R.id.audio_cache_notification, notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		if (map != null) {
			try {
				// getFileStreamPath resolves the name inside the app's private files directory,
				// the same place the loader reads from.
				map.write(getFileStreamPath(fileName));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		reply(this, "com.mivorio.dev473781.app884054.AudioCacheSaver.broadcast." + result, intent);
	}
}
