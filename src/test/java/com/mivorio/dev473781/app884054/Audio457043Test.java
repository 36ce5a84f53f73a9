/*
 * Opens the Audio457043 screen, whose third row is a live stream, and checks what sets it apart:
 * track info reads the status page from an AudioServer and shows its parsed values, and setting
 * the stream as ringtone is refused.
 */
package com.mivorio.dev473781.app884054;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of screen Audio457043 beyond those of Audio457040: its live stream's info and ringtone. */
@RunWith(RobolectricTestRunner.class)
public class Audio457043Test {
	private ScreenDriver driver;

	@Before
	public void setUp() throws Exception {
		driver = new ScreenDriver("Audio457043");
	}

	@After
	public void tearDown() {
		driver.close();
	}

	@Test
	public void showsItsTwoAssetTracksAndTheLiveStream() {
		assertEquals("Chimes and Radio", driver.screen().getTitle());
		assertEquals("Chime Drum Live Radio", ScreenDriver.text(driver.row(0), R.id.title) + " "
				+ ScreenDriver.text(driver.row(1), R.id.title) + " " + ScreenDriver.text(driver.row(2), R.id.title));
	}

	@Test
	public void trackInfoOfTheStreamShowsItsStatusPage() throws Exception {
		AudioServer server = new AudioServer(AudioServer.onMediaPort());
		try {
			// In field order this is 2 current listeners, status 1, peak 3, max 5, 4 unique and
			// bitrate 128, with the song title last.
			server.statusPage = "<html><body>2,1,3,5,4,128,Mivorio - Chime</body></html>";
			driver.choose(2, "Track info");
			driver.device.runUntil(() -> ScreenDriver.dialog() instanceof AlertDialog);
			Dialog info = ScreenDriver.dialog();
			// The dialog joins its lines with the platform's line separator, so the expected text
			// uses it too.
			String n = System.getProperty("line.separator");
			assertEquals("Live Radio" + n + n + "Mivorio - Chime", ScreenDriver.text(info, R.id.title_text));
			// Status 1 shows as online, and the unique count rides in brackets after the current
			// count.
			assertEquals("Stream status: online" + n + "Current listeners: 2 (4 unique)" + n + "Peak listeners: 3" + n
					+ "Max listeners: 5" + n + "Bitrate: 128 kbps", ScreenDriver.text(info, R.id.shoutcast_text));
		} finally {
			// Stopped in finally so a failed check does not leave the port taken.
			server.stop();
		}
	}

	@Test
	public void theStreamIsRefusedAsRingtone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		driver.choose(2, "Set as ringtone");
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
		// Nothing was stored as the default ringtone.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(driver.screen(), RingtoneManager.TYPE_RINGTONE));
	}
}
