/*
 * Handles one intent at a time on the IntentService worker thread. It reads the item, folder and
 * type extras and maps the type to a label and a public directory. setSound then copies and
 * registers the sound. The outcome is reported twice: as a local broadcast, and as a toast posted
 * to the main thread. Any failure, including a missing item, a live stream or an unknown type,
 * ends in the ERROR broadcast.
 */
package com.mivorio.dev473781.app884054;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into the public
 * folder for that type on external storage, registers the copy in MediaStore and sets it with
 * RingtoneManager. Broadcasts RINGTONE_SET or ERROR locally and tells the user with a toast, since
 * the screens' receivers do not.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Each extra and broadcast action is this prefix plus a fixed name, so senders and receivers
	 * must build the same strings.
	 */
	private static final String PREFIX = "com.mivorio.dev473781.app884054.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// 0 matches none of the RingtoneManager types, so an intent without a type leaves
		// directory null and ends in ERROR.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
		int typeName = 0;
		String directory = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = R.string.ringtone;
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = R.string.notification_sound;
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = R.string.alarm_sound;
				directory = Environment.DIRECTORY_ALARMS;
				break;
		}
		boolean set = false;
		// Live streams have no file to copy; other types have no folder and no default.
		if (item != null && !item.source.isLiveStream() && directory != null) {
			try {
				setSound(item, folder, type, directory);
				set = true;
			} catch (IOException | RuntimeException e) {
				// RuntimeException is caught too, so a SecurityException or a failed stream still
				// yields the ERROR broadcast and toast.
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		String title = item != null ? item.title : "";
		// typeName is non-zero whenever set is true: set needs a directory, and every case that
		// sets one also sets typeName.
		final String message = set ? getString(R.string.sound_set, title, getString(typeName)) : getString(R.string.unable_to_set_sound, title);
		// The worker thread has no looper and ends after this method, so the toast is shown from
		// the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Copies the track into the public folder for its type, registered in MediaStore, and makes the
	 * copy the default for that type. From Android Q the copy is written through MediaStore.
	 */
	private void setSound(AudioItem item, String folder, int type, String directory) throws IOException {
		// The last path segment names both the cache file and the stored copy; a URI ending in
		// /tones/bell.mp3 gives bell.mp3.
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null) {
			throw new IOException("No file name in " + item.uri);
		}
		Uri uri = null;
		InputStream in;
		if (item.isAsset()) {
			// Asset URIs are relative to the playlist's audio folder when one is set.
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		} else {
			File download = new File(getCacheDir(), name);
			HttpDownloader.download(item.uri, download, "audio/*", null, new HttpDownloader.DownloadListener() {
				@Override
				public int getChunkSize() {
					return Integer.MAX_VALUE;
				}

				@Override
				public void setTotalBytes(long totalBytes) {
				}

				@Override
				public boolean onProgress(long progressBytes) {
					return false;
				}
			});
			in = new FileInputStream(download);
			// The open stream still reads the deleted file.
			download.delete();
		}

		OutputStream out = null;
		try {
			ContentResolver resolver = getContentResolver();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type comes from the file name's extension and is null for an unknown
			// extension.
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// From Q, the row is inserted first and the copy is written through its content URI
			// into the folder that RELATIVE_PATH gives. Earlier versions create the file directly
			// and record its path in DATA.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = uri != null ? resolver.openOutputStream(uri) : null;
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				File target = new File(dir, name);
				// The folder is created when missing; if that fails, out stays null and the check
				// below throws.
				out = dir.isDirectory() || dir.mkdirs() ? new FileOutputStream(target) : null;
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
			if (uri == null || out == null) {
				throw new IOException("Unable to store " + name + " in " + directory);
			}
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, read);
			}
		} finally {
			// Runs on every path out of the copy, so both streams are closed even when storing
			// fails.
			in.close();
			if (out != null) {
				out.close();
			}
		}
		// Runs only after the whole copy was written. It changes a system setting, so it throws if
		// the app may not write settings, and onHandleIntent then reports ERROR.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}
}
