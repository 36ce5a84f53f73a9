/*
 * Drives the Audio457040 screen through ScreenDriver the way a user would, by tapping rows,
 * transport buttons, menu items and row entries, then checks the player's state, the shown views,
 * toasts, dialogs and started intents. Each test gets a fresh driver in setUp and closes it in
 * tearDown; where the screen works asynchronously, the test waits with device.run or runUntil
 * before it looks. Permission and settings answers are set through Robolectric shadows so the
 * screen sees the user's choice.
 */
package com.mivorio.dev473781.app884054;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The jobs of screen Audio457040, each from the user's action on the screen the launcher opens. */
@RunWith(RobolectricTestRunner.class)
public class Audio457040Test {
	private ScreenDriver driver;

	@Before
	public void setUp() throws Exception {
		driver = new ScreenDriver("Audio457040");
	}

	@After
	public void tearDown() {
		driver.close();
	}

	/**
	 * Reads the colour of the PorterDuffColorFilter set on an ImageView; the cast fails when the
	 * view has no such filter.
	 */
	private static int tint(Activity screen, int id) {
		return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
	}

	/** The user's answer on the system's write-settings screen. */
	private void allowWriteSettings(int mode) {
		// Sets the mode the app-ops shadow reports for writing settings for this app's uid and
		// package: MODE_ERRORED acts as a refusal, MODE_ALLOWED as a grant.
		shadowOf((AppOpsManager) driver.screen().getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), driver.screen().getPackageName(), mode);
	}

	@Test
	public void showsItsThreeAssetTracks() {
		assertEquals("Nature Sounds", driver.screen().getTitle());
		assertEquals("Morning Rain Bells", ScreenDriver.text(driver.row(0), R.id.title) + " "
				+ ScreenDriver.text(driver.row(1), R.id.title) + " " + ScreenDriver.text(driver.row(2), R.id.title));
		// Before any row is tapped the header names no track.
		assertEquals("No track", driver.text(R.id.track_title));
	}

	@Test
	public void tappingARowPlaysItsTrack() {
		driver.tapRow(1);
		assertEquals(AudioService.PlaybackState.Playing, driver.player().getPlaybackState());
		assertEquals("Rain", driver.text(R.id.track_title));
		assertEquals("0:02", driver.text(R.id.time_total));
		assertTrue(driver.visible(R.id.pause));
		assertFalse(driver.visible(R.id.play));
		assertEquals("Playing", ScreenDriver.text(driver.row(1), R.id.state));
	}

	@Test
	public void transportButtonsWorkAndThePausedTimeBlinks() {
		driver.tapRow(0);
		driver.click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, driver.player().getPlaybackState());
		assertTrue(driver.visible(R.id.play));
		// Half a second on the main looper is enough for the blinking time view to be hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse("the time blinks while paused", driver.visible(R.id.time_current));

		driver.click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, driver.player().getPlaybackState());
		assertTrue(driver.visible(R.id.time_current));
		driver.click(R.id.next);
		assertEquals("Rain", driver.text(R.id.track_title));
		driver.click(R.id.prev);
		assertEquals("Morning", driver.text(R.id.track_title));

		SeekBar seekBar = (SeekBar) driver.screen().findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag to 1500 ms would.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		driver.device.run();
		assertEquals(1500, driver.player().getCurrentPosition());
		// The leftover 500 ms are dropped, so 1500 ms shows as "0:01".
		assertEquals("0:01", driver.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFollowButtonsAndMenuAndAreKeptAcrossARestart() throws Exception {
		// Taken before any toggle, this is the inactive tint; the play button's tint is then used
		// as the active one.
		int inactive = tint(driver.screen(), R.id.indicator_shuffle);
		driver.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		int active = tint(driver.screen(), R.id.play);
		assertEquals(active, tint(driver.screen(), R.id.indicator_shuffle));
		// Without distinct colours the equality checks on the indicator would prove nothing.
		assertTrue(active != inactive);
		driver.click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.player().getRepeatMode());

		// Menu entries choose a mode outright, independent of the indicator taps above.
		driver.menu(R.id.shuffle_mode_off);
		assertEquals(inactive, tint(driver.screen(), R.id.indicator_shuffle));
		driver.menu(R.id.shuffle_mode_on);
		driver.menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.player().getRepeatMode());

		// The screen is rebuilt, so both modes must come back from what was kept, with repeat-all
		// also showing the active tint.
		driver.restart();
		assertEquals(active, tint(driver.screen(), R.id.indicator_shuffle));
		assertEquals(active, tint(driver.screen(), R.id.indicator_repeat));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.player().getShuffleMode());
	}

	@Test
	public void sharesTheListeningToTextFromTheMenuAndFromARow() {
		driver.tapRow(2);
		driver.menu(R.id.share);
		Intent shared = shadowOf(driver.screen()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Bells", shared.getStringExtra(Intent.EXTRA_TEXT));

		// A row's Share entry names that row's track, not the one playing.
		driver.choose(0, "Share");
		assertEquals("Listening to Morning", shadowOf(driver.screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsProgressThenTheAssetsTags() throws Exception {
		driver.choose(1, "Track info");
		// Index 1 is checked because the progress dialog is the second one shown in this test.
		assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
		// Waits until the progress dialog gives way to the AlertDialog that holds the tags.
		driver.device.runUntil(() -> ScreenDriver.dialog() instanceof AlertDialog);
		Dialog info = ScreenDriver.dialog();
		assertEquals("Rain|Mivorio|Sound Samples|2026", ScreenDriver.text(info, R.id.title_text) + "|" + ScreenDriver.text(info, R.id.artist_text)
				+ "|" + ScreenDriver.text(info, R.id.album_text) + "|" + ScreenDriver.text(info, R.id.year_text));
	}

	@Test
	public void setAsNotificationSoundAsksForBothGrantsThenSetsIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Writing settings starts refused, so the screen has to send the user to the system page
		// first.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		driver.choose(0, "Set as notification sound");
		((AlertDialog) ScreenDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.device.run();
		Intent settings = shadowOf(driver.screen()).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// The grant is in place before the settings screen's result comes back, as after a real
		// visit.
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(driver.screen()).receiveResult(settings, Activity.RESULT_OK, null);
		// With settings allowed, the screen next asks for the storage permission at run time.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(driver.screen()).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		driver.screen().onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		// Passes once the notification sound the screen set is readable as the default.
		driver.device.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(driver.screen(), RingtoneManager.TYPE_NOTIFICATION) != null);
	}

	@Test
	public void goToCurrentTrackAndStopWorkFromTheMenu() {
		driver.menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		driver.tapRow(0);
		driver.menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, driver.player().getPlaybackState());
		assertTrue(driver.visible(R.id.play));
	}

	@Test
	public void rowEntriesPlayPauseRestartAndStopTheRow() {
		driver.choose(2, "Play");
		assertEquals("bells.ogg", driver.player().getCurrentItem().uri);
		// Only the playing row offers Pause among its entries.
		assertFalse("another row has no pause", driver.entries(0).contains("Pause"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		driver.choose(2, "Pause");
		assertEquals(AudioService.PlaybackState.Paused, driver.player().getPlaybackState());
		driver.choose(2, "Restart");
		// Restart puts the position back to zero.
		assertEquals(0, driver.player().getCurrentPosition());
		driver.choose(2, "Stop");
		assertEquals(AudioService.PlaybackState.Stopped, driver.player().getPlaybackState());
	}

	@Test
	@Config(qualifiers = "w480dp-h300dp")
	public void listPositionAndTrackInfoDialogSurviveARotation() throws Exception {
		RecyclerView list = (RecyclerView) driver.screen().findViewById(R.id.recycler);
		list.scrollToPosition(2);
		// A frame lets the list lay out at the scrolled position before the row's entries are
		// used.
		driver.frame();
		driver.choose(2, "Track info");
		driver.device.runUntil(() -> ScreenDriver.dialog() instanceof AlertDialog);

		// Rotation recreates the screen; the list must keep its first visible row and the tag
		// dialog must come back with the same track.
		driver.rotate();
		list = (RecyclerView) driver.screen().findViewById(R.id.recycler);
		assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
		assertEquals("Bells", ScreenDriver.text(ScreenDriver.dialog(), R.id.title_text));
	}

	@Test
	public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception {
		// A driver launched with the AutoPlayTrack extra, which starts row 2 playing at launch.
		driver = new ScreenDriver("Audio457040", new Intent().putExtra("AutoPlayTrack", 2));
		assertEquals(AudioService.PlaybackState.Playing, driver.player().getPlaybackState());
		assertEquals("bells.ogg", driver.player().getCurrentItem().uri);
	}
}
