/*
 * Starts SetRingtoneService with the AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE extras that the
 * screens send, and waits for RINGTONE_SET or ERROR. It then checks the outcome through
 * RingtoneManager's default for that type and through the MediaStore row that the default points
 * to.
 */
package com.mivorio.dev473781.app884054;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Setting a track as a sound, through the intent that the screens send. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String P = "com.mivorio.dev473781.app884054.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set up once per test instance, before start, for the two broadcasts the service sends under
	 * its prefix.
	 */
	private final Broadcasts broadcasts = new Broadcasts(P, "RINGTONE_SET", "ERROR");

	private void start(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "AUDIO_FOLDER", folder).putExtra(P + "RINGTONE_TYPE", type);
		// One create and one startCommand with start id 1, as a single startService delivers.
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void anAssetBecomesTheDefaultNotificationSound() throws Exception {
		// The folder is the asset path the item's file sits under, so the service reads
		// folder/bells.ogg from the assets.
		start(new AudioItem("bells.ogg", "Bells", "", AudioItem.Source.ASSET), "Audio457040/playlist_884054_473781_457040", RingtoneManager.TYPE_NOTIFICATION);

		broadcasts.await("RINGTONE_SET");
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		// Reads the stored file's path and its notification flag from the row the new default
		// points to.
		try (Cursor row = app.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_NOTIFICATION }, null, null, null)) {
			assertTrue(row.moveToFirst());
			File copy = new File(row.getString(0));
			// The copy sits in a folder named by DIRECTORY_NOTIFICATIONS.
			assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
			// Equal sizes show the whole asset was copied.
			assertEquals(app.getAssets().openFd("Audio457040/playlist_884054_473781_457040/bells.ogg").getLength(), copy.length());
			assertEquals(1, row.getInt(1));
		}
	}

	@Test
	public void aLiveStreamIsAnError() throws Exception {
		start(new AudioItem("http://localhost:8765/stream", "Live Radio", "", AudioItem.Source.STREAM), "", RingtoneManager.TYPE_ALARM);

		broadcasts.await("ERROR");
		// A stream fails before any default is set, so the alarm default stays null.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
