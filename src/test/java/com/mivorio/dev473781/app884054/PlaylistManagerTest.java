/*
 * Drives the seven PlaylistManager services through their intents and checks the broadcasts they
 * send back. Each test builds a Broadcasts watcher for one manager, then starts that manager with
 * one or more intents on a single instance through start. The test then awaits a named broadcast
 * and reads its extras. The tests share files in the application's files directory, written by
 * saved or by the managers. They also use static playlists on the manager classes
 * (getLastPlaylist, setSharedPlaylist, setCurrentPlaylist), so a test sets or clears that state
 * itself before it relies on it. Action, extra and broadcast names are all built from P and the
 * manager's number.
 */
package com.mivorio.dev473781.app884054;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The managers' jobs, through their own intents; each job runs on another of the seven managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Package prefix that every action, extra, broadcast and manager class name in these tests
	 * starts with.
	 */
	private static final String P = "com.mivorio.dev473781.app884054.";
	/**
	 * Extra prefix used by every manager except 457045, whose extras go through extras(nn)
	 * instead.
	 */
	private static final String X = P + "PlaylistManager.extra.";
	/** A feed of two episodes on the media port, as the stand-in serves one. */
	static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
			+ "<title>Test Cast</title><link>http://localhost:8765/</link><description>Two tones a week</description>"
			+ "<itunes:author>The Hosts</itunes:author><category>Music</category>"
			+ "<image><url>http://localhost:8765/cover.png</url><title>Test Cast</title><link>http://localhost:8765/</link></image>"
			+ "<item><title>Episode 1</title><description>Low</description><enclosure url=\"http://localhost:8765/files/tone1.ogg\" type=\"audio/ogg\" length=\"1\"/></item>"
			+ "<item><title>Episode 2</title><description>High</description><enclosure url=\"http://localhost:8765/files/tone2.ogg\" type=\"audio/ogg\" length=\"1\"/></item>"
			+ "</channel></rss>";
	/**
	 * The numbers the looping tests go through; manager(nn) turns each one into its
	 * Audio<nn>_PlaylistManager class.
	 */
	private static final String[] MANAGERS = {"457040", "457043", "457045", "457046", "457047", "457048", "457050"};
	private final Application context = RuntimeEnvironment.getApplication();

	private static Broadcasts broadcasts(String nn) {
		// For "457046" the prefix is P + "Audio457046.PlaylistManager.broadcast.", and the five
		// names after it are the broadcasts the watcher is set up for.
		return new Broadcasts(P + "Audio" + nn + ".PlaylistManager.broadcast.",
				"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
	}

	private Intent action(Class<?> manager, String nn, String action) {
		// The explicit class makes the intent reach that manager only; for example, action(c,
		// "457046", "LOAD") carries the action P + "Audio457046.PlaylistManager.action.LOAD".
		return new Intent(P + "Audio" + nn + ".PlaylistManager.action." + action, null, context, manager);
	}

	private static Class<? extends Service> manager(String nn) throws ClassNotFoundException {
		// Class.forName throws for a number with no such class, and asSubclass throws if the class
		// is not a Service.
		return Class.forName(P + "Audio" + nn + "_PlaylistManager").asSubclass(Service.class);
	}

	/** The prefix of the manager's extras; 457045's have no "extra." in their names. */
	private static String extras(String nn) {
		// For example, the FILENAME extra is P + "PlaylistManager.FILENAME" for 457045, and X +
		// "FILENAME" for every other manager.
		return nn.equals("457045") ? P + "PlaylistManager." : X;
	}

	/** Starts one manager instance with the intents in turn, as startService delivers them. */
	private static <T extends Service> void start(Class<T> manager, Intent... intents) {
		// The controller is created once with the first intent. The loop then delivers every
		// intent, the first included, with start ids 1, 2 and so on, so a later intent meets the
		// state the earlier ones left.
		ServiceController<T> controller = Robolectric.buildService(manager, intents[0]).create();
		for (int i = 0; i < intents.length; i++) {
			// withIntent swaps the intent the controller passes to onStartCommand, so each call
			// sees its own intent.
			controller.withIntent(intents[i]).startCommand(0, i + 1);
		}
	}

	/** The 457047 tracks with a current track, modes and metadata, saved under the name. */
	private Playlist saved(String filename) throws Exception {
		// The second argument is the title that saveThenLoadGivesTheSamePlaylistBack later reads
		// back as "Tones".
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("playlist-id", "Tones");
		expander.defaultArtist = "Tone Maker";
		expander.fromResources(context, R.array.Audio457047_track_files, R.array.Audio457047_track_titles,
				R.array.Audio457047_track_descriptions, R.array.Audio457047_track_types);
		expander.assetPath = "Audio457047/tones";
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// A current index other than 0 makes contentEquals also cover the position, since a
		// different index alone makes two playlists unequal in PlaylistTest.
		expander.currentIndex = 1;
		Playlist playlist = expander.build();
		// With a null name the playlist is only built, so a manager can do the saving itself, as
		// saveThenLoadGivesTheSamePlaylistBack needs.
		if (filename != null) {
			// The file lands in the application's files directory, where
			// aFileOlderThanTheMaximumAgeIsStale reads it back by the same name.
			new Playlist.PlaylistLoader(playlist).save(context, filename);
		}
		return playlist;
	}

	@Test
	public void loadOfASavedPlaylistBroadcastsLoaded() throws Exception {
		Playlist playlist = saved("a.json");
		Broadcasts broadcasts = broadcasts("457045");
		start(Audio457045_PlaylistManager.class, Audio457045_PlaylistManager.createLoadIntent(context, "a.json"));

		Intent loaded = broadcasts.await("PLAYLIST_LOADED");
		// This manager's extras have no "extra." in their names
		assertEquals("playlist-id", loaded.getStringExtra(P + "PlaylistManager.PLAYLIST_ID"));
		// getLastPlaylist is static state on the manager class, so it holds the playlist after the
		// service call returns.
		assertTrue(Audio457045_PlaylistManager.getLastPlaylist().contentEquals(playlist));
		assertEquals(PlaylistStatus.FRESH, Audio457045_PlaylistManager.readStatus(context));
	}

	@Test
	public void aFileOlderThanTheMaximumAgeIsStale() throws Exception {
		saved("old.json");
		File file = new File(context.getFilesDir(), "old.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Backdates the saved timestamp by 2 * 86400000 ms (48 hours). That is older than the
		// 86400000 ms (24 hour) maximum age set below, so the load ends as STALE rather than
		// loading.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		Broadcasts broadcasts = broadcasts("457046");
		Intent load = action(Audio457046_PlaylistManager.class, "457046", "LOAD");
		load.putExtra(X + "FILENAME", "old.json");
		// The limit goes in as a long extra; the L suffix keeps putExtra from taking the int
		// overload.
		load.putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
		start(Audio457046_PlaylistManager.class, load);

		assertEquals("STALE", broadcasts.await("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
	}

	@Test
	public void aMissingFileIsNotFound() throws Exception {
		Broadcasts broadcasts = broadcasts("457050");
		// No file of that name was written, so the load ends in PLAYLIST_NOT_LOADED with
		// NOT_FOUND.
		start(Audio457050_PlaylistManager.class, Audio457050_PlaylistManager.createLoadIntent(context, "missing.json"));

		assertEquals("NOT_FOUND", broadcasts.await("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
	}

	@Test
	public void aFileThatCannotBeReadAsAPlaylistIsAnErrorLoading() throws Exception {
		// The file exists but is not JSON, so each manager ends in ERROR_LOADING rather than
		// NOT_FOUND.
		Files.write(new File(context.getFilesDir(), "broken.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
		for (String nn : MANAGERS) {
			Broadcasts broadcasts = broadcasts(nn);
			start(manager(nn), action(manager(nn), nn, "LOAD").putExtra(extras(nn) + "FILENAME", "broken.json"));

			// nn is the assertion message, so a failure names the manager that broke.
			assertEquals(nn, "ERROR_LOADING", broadcasts.await("PLAYLIST_NOT_LOADED").getStringExtra(extras(nn) + "STATUS"));
		}
	}

	@Test
	public void theRunningAudioServiceTakesTheExpandedPlaylist() throws Exception {
		// The player is only created, not started, and its playlist is set directly before any
		// manager runs.
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		player.get().setPlaylist(saved("tones.json"));
		for (String nn : MANAGERS) {
			// Loads the two tones, then expands the id to the three 457040 tracks
			String x = extras(nn);
			Intent expand = action(manager(nn), nn, "EXPAND").putExtra(x + "FILES_RES_ID", R.array.Audio457040_track_files)
					.putExtra(x + "TITLES_RES_ID", R.array.Audio457040_track_titles)
					.putExtra(x + "DESCRIPTIONS_RES_ID", R.array.Audio457040_track_descriptions)
					.putExtra(x + "TRACK_TYPES_RES_ID", R.array.Audio457040_track_types);
			Broadcasts broadcasts = broadcasts(nn);
			// LOAD and EXPAND go to the same instance in that order, so the expansion works on the
			// playlist the load produced.
			start(manager(nn), action(manager(nn), nn, "LOAD").putExtra(x + "FILENAME", "tones.json"), expand);
			broadcasts.await("PLAYLIST_EXPANDED");

			// "morning.ogg" is the first of the 457040 tracks, as PlaylistTest also shows, so the
			// player now holds the expanded list.
			assertEquals(nn, "morning.ogg", player.get().getPlaylist().getItem(0).uri);
		}
		player.destroy();
	}

	@Test
	public void expandReplacesThePodcastByItsEpisodesAndSaves() throws Exception {
		// The feed, cover and enclosure URLs in FEED all name localhost:8765, which this server
		// answers.
		HttpServer server = AudioServer.onMediaPort();
		server.createContext("/feed.xml", exchange -> {
			byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/rss+xml");
			// The headers, with the body's byte count as its length, must be sent before
			// getResponseBody is written to, as HttpExchange requires.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			// close ends the exchange, so the client's read of the feed completes.
			exchange.close();
		});
		server.start();
		try {
			// The seed the screen hands over before asking for an expansion
			Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
			seed.id = P + "Audio457048";
			seed.updateMode = Playlist.UpdateMode.AUTOMATIC;
			// The seed goes in as the manager's static shared playlist, which EXPAND then works on
			// and replaces.
			Audio457048_PlaylistManager.setSharedPlaylist(seed.build());
			Broadcasts broadcasts = broadcasts("457048");
			Intent expand = action(Audio457048_PlaylistManager.class, "457048", "EXPAND");
			expand.putExtra(X + "FILES_RES_ID", R.array.Audio457048_track_files);
			expand.putExtra(X + "TITLES_RES_ID", R.array.Audio457048_track_titles);
			expand.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio457048_track_descriptions);
			expand.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio457048_track_types);
			expand.putExtra(X + "FILENAME", "Audio457048_playlist.json");
			// With FILENAME and SAVE_AFTER_EXPANDING the manager also saves the result, which is
			// why PLAYLIST_SAVED is awaited further down.
			expand.putExtra(X + "SAVE_AFTER_EXPANDING", true);
			start(Audio457048_PlaylistManager.class, expand);

			assertEquals(seed.id, broadcasts.await("PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
			Playlist expanded = Audio457048_PlaylistManager.getSharedPlaylist();
			// The two feed items replace the seed's single podcast entry. The second item takes
			// its title and description from its item element and its artist from itunes:author.
			assertEquals(2, expanded.size());
			AudioItem second = expanded.getItem(1);
			assertEquals("http://localhost:8765/files/tone2.ogg", second.uri);
			assertEquals("Episode 2", second.title);
			assertEquals("High", second.description);
			assertEquals("The Hosts", second.artist);
			assertTrue(second.isDownloadable());
			// The playlist's own fields come from the channel: imageUrl from image/url, link,
			// description, and defaultGenre from category.
			assertEquals("http://localhost:8765/cover.png", expanded.imageUrl);
			assertEquals("http://localhost:8765/", expanded.link);
			assertEquals("Two tones a week", expanded.description);
			assertEquals("Music", expanded.defaultGenre);

			broadcasts.await("PLAYLIST_SAVED");
			assertTrue(new File(context.getFilesDir(), "Audio457048_playlist.json").isFile());
		} finally {
			// Stopping in finally frees the media port even when an assertion fails, so a later
			// test can open it again.
			server.stop(0);
		}
	}

	@Test
	public void saveThenLoadGivesTheSamePlaylistBack() throws Exception {
		Playlist playlist = saved(null);
		// The static current playlist is what SAVE writes to the file named in the intent.
		Audio457047_PlaylistManager.setCurrentPlaylist(playlist);
		Broadcasts broadcasts = broadcasts("457047");
		Intent save = action(Audio457047_PlaylistManager.class, "457047", "SAVE");
		save.putExtra(X + "FILENAME", "Audio457047_playlist.json");
		start(Audio457047_PlaylistManager.class, save);
		broadcasts.await("PLAYLIST_SAVED");

		// Clearing the static first means the playlist read after PLAYLIST_LOADED can only have
		// come from the file.
		Audio457047_PlaylistManager.setCurrentPlaylist(null);
		start(Audio457047_PlaylistManager.class, Audio457047_PlaylistManager.createLoadIntent(context, "Audio457047_playlist.json"));
		broadcasts.await("PLAYLIST_LOADED");
		Playlist loaded = Audio457047_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.contentEquals(playlist));
		assertEquals("Tones", loaded.title);
		assertEquals("Audio457047/tones", loaded.folder);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals("Tone Maker", loaded.getItem(0).artist);
		// Artist, title, folder, modes and each item's source all survive the round trip through
		// the file.
		assertEquals(AudioItem.Source.FILE, loaded.getItem(0).source);
	}

	@Test
	public void cancelEndsALoadAsCancelledLoading() throws Exception {
		// The file exists, so the load could succeed on its own; any failure here comes from the
		// cancel.
		saved("Audio457043_playlist.json");
		Broadcasts broadcasts = broadcasts("457043");
		// The cancel reaches the service while the load waits in its queue
		start(Audio457043_PlaylistManager.class, action(Audio457043_PlaylistManager.class, "457043", "CANCEL"),
				Audio457043_PlaylistManager.buildLoadIntent(context, "Audio457043_playlist.json"));

		// A cancelled load is reported on ERROR with CANCELLED_LOADING, not on
		// PLAYLIST_NOT_LOADED.
		assertEquals("CANCELLED_LOADING", broadcasts.await("ERROR").getStringExtra(X + "STATUS"));
		// get gives null here, so no PLAYLIST_LOADED broadcast came for this load.
		assertNull(broadcasts.get("PLAYLIST_LOADED"));
	}
}
