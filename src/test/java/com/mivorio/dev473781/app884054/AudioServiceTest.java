/*
 * Drives AudioService through its start commands under Robolectric and checks the state, track and
 * position it reports, mostly through local broadcasts. setUp binds the service to reach the
 * instance the controller created, builds the Audio457040 playlist from resources and hands it
 * over. send() then delivers an action with a track index and idles the main looper, so posted
 * work and broadcasts land before the assertions. Every media source reports a two-second
 * duration, so advancing the looper clock by 2100 ms ends the current track. states() consumes the
 * STATE_CHANGED broadcasts, so each check sees only those since the previous call.
 */
package com.mivorio.dev473781.app884054;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.mivorio.dev473781.app884054.";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	private Broadcasts broadcasts;
	private int startId;

	@Before
	public void setUp() {
		// The device's part: every source is a two-second track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		broadcasts = new Broadcasts(P + "broadcast.", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR", "POSITION_CHANGED");
		Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, bind).create();
		// The binder's serviceRef yields the same instance the controller created, so direct calls
		// and start commands act on one service.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.assetPath = "Audio457040/playlist_884054_473781_457040";
		expander.id = "com.mivorio.dev473781.app884054.Audio457040";
		playlist = expander.fromResources(app, R.array.Audio457040_track_files, R.array.Audio457040_track_titles,
				R.array.Audio457040_track_descriptions, R.array.Audio457040_track_types).build();
		service.setPlaylist(playlist);
	}

	private void send(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		intent.putExtra(P + "extra.TRACK_INDEX", index);
		// Each command gets a fresh start id, counting up from 1 in each test.
		controller.withIntent(intent).startCommand(0, ++startId);
		// Idling runs what the service posted to the main looper, so by the time send() returns
		// its broadcasts have been received.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The STATE values broadcast since the last call. */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts.take("STATE_CHANGED")) {
			states.add(intent.getStringExtra(P + "extra.STATE"));
		}
		return states;
	}

	@Test
	public void playsPausesMovesAndStopsBroadcastingEachState() {
		send(service.getPlayAction(), 1);
		assertEquals("[Preparing, Playing]", states().toString());
		// Index 1 of the Audio457040 list is the track whose uri is rain.ogg.
		assertEquals("rain.ogg", service.getCurrentItem().uri);
		assertEquals(service.getNowPlayingText(), broadcasts.get("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
		assertEquals(2000, service.getDuration());

		// Actions that take no track still carry index 0, since send() always puts the extra.
		send(service.getPauseAction(), 0);
		assertEquals("[Paused]", states().toString());
		send(service.getPlayAction(), 1);
		assertEquals("the paused track resumes", "[Playing]", states().toString());

		// Next moves from index 1 to 2 and previous back to 1; each change prepares a new track,
		// so four states build up before states() is read.
		send(service.getNextAction(), 0);
		assertEquals(2, playlist.getCurrentIndex());
		send(service.getPreviousAction(), 0);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("[Preparing, Playing, Preparing, Playing]", states().toString());

		send(service.getStopAction(), 0);
		assertEquals("[Stopped]", states().toString());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
		// After stop the position reads -1 rather than 0.
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void theEndOfATrackAdvancesByTheRepeatMode() {
		send(service.getPlayAction(), 2);
		// Reading states() here discards the broadcasts of starting the track, so the next check
		// counts only what the track's end causes.
		states();
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// 2100 ms passes the 2000 ms duration, so the track completes; with ONE_TRACK the index
		// stays at 2 and the same track is prepared and played again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals("[Preparing, Playing]", states().toString());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("the last track wraps to the first", 0, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With OFF, index 2 is started again and its end now stops playback instead of moving on.
		send(service.getPlayAction(), 2);
		states();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("[Stopped]", states().toString());
	}

	@Test
	public void aTrackThatFailsIsReportedAndSkipped() throws Exception {
		// Sets the service's errorCount to 0, so only this test's failures are counted.
		service.errorCount = 0;
		// Preparing that URL throws an IOException, and both tracks of the broken list use it, so
		// every track fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/missing.ogg"), new IOException("gone"));
		playlist = new Playlist.PlaylistExpander("broken", "Broken").expand(
				new String[]{"http://localhost:8765/missing.ogg", "http://localhost:8765/missing.ogg"},
				new String[]{"Missing", "Missing too"}, new String[]{"", ""}, new String[]{"file", "file"}).build();
		service.setPlaylist(playlist);

		// One play request is enough: the first failure reaches the second track, which fails too,
		// giving two ERROR broadcasts.
		send(service.getPlayAction(), 0);

		// Each track failed once, so the service gives up instead of trying them again.
		assertEquals(2, broadcasts.take("ERROR").size());
		assertEquals("[Stopped]", states().toString());
	}

	@Test
	public void aPlayRequestForAnotherListWaitsForItsManagerToLoadIt() throws Exception {
		Intent load = new Intent(P + "Audio457043.PlaylistManager.action.LOAD", null, app, Audio457043_PlaylistManager.class);
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
		play.putExtra(P + "extra.TRACK_INDEX", 1);
		play.putExtra(P + "extra.PLAYLIST_ID", "com.mivorio.dev473781.app884054.Audio457043");
		// The PendingIntent wraps the Audio457043 manager's LOAD action, which the service is
		// expected to start when the requested list is not the one it holds.
		play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		// Unlike send(), the looper is not idled here, and the request also names another playlist
		// by id.
		controller.withIntent(play).startCommand(0, ++startId);

		// The service starts the load intent instead of playing, so no item is current yet.
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertNull(service.getCurrentItem());

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.assetPath = "Audio457043/playlist_884054_473781_457043";
		expander.id = "com.mivorio.dev473781.app884054.Audio457043";
		Playlist loaded = expander.fromResources(app, R.array.Audio457043_track_files, R.array.Audio457043_track_titles,
				R.array.Audio457043_track_descriptions, R.array.Audio457043_track_types).build();
		// The loaded list goes to the service through the static callback; idling then runs the
		// waiting play request against it at index 1.
		AudioService.onPlaylistLoaded(loaded);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(loaded, service.getPlaylist());
		assertEquals("drum.ogg", service.getCurrentItem().uri);
		assertEquals("[Preparing, Playing]", states().toString());
	}
}
