/*
 * Runs the Audio457047 screen against a local HttpServer that serves the remote files, checking
 * that a tapped row streams by URL, that the download-then-play entry plays a byte-exact cached
 * copy, and that deleting a download removes both file and cache entry.
 */
package com.mivorio.dev473781.app884054;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The jobs of screen Audio457047 on its two remote files, from the launcher entry, against a
 * loopback server in the media stand-in's place (its files under /files/).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio457047Test {
	/**
	 * Rows 0 and 1 point at these URLs, served by the /files/ context.
	 */
	private static final String LOW = "http://localhost:8765/files/tone1.ogg";
	private static final String HIGH = "http://localhost:8765/files/tone2.ogg";
	private HttpServer server;
	private ScreenDriver driver;

	@Before
	public void setUp() throws Exception {
		// The server is up before the screen starts, so any request made at launch finds it.
		server = AudioServer.onMediaPort();
		server.createContext("/files/", AudioServer::mediaFile);
		server.start();
		driver = new ScreenDriver("Audio457047");
	}

	@After
	public void tearDown() {
		driver.close();
		// Stopping with no delay frees the port for the next test's server.
		server.stop(0);
	}

	private AudioCacheService cache() {
		return driver.device.get(AudioCacheService.class);
	}

	@Test
	public void showsItsTwoRemoteFiles() {
		assertEquals("Tones", driver.screen().getTitle());
		assertEquals("Low Tone High Tone", ScreenDriver.text(driver.row(0), R.id.title) + " " + ScreenDriver.text(driver.row(1), R.id.title));
	}

	@Test
	public void tappingARowPlaysTheFileByItsUrl() {
		driver.tapRow(1);
		assertEquals(AudioService.PlaybackState.Playing, driver.player().getPlaybackState());
		assertEquals(HIGH, driver.player().getCurrentItem().uri);
		// Tapping plays straight from the URL, so the player reports streaming.
		assertTrue(driver.player().isStreaming());
		assertEquals("High Tone", driver.text(R.id.track_title));
	}

	@Test
	public void downloadThenPlayPlaysTheCachedFile() throws Exception {
		driver.choose(0, "Download, then play");
		driver.device.runUntil(() -> driver.player().isPlaying());
		// The cached file must match the served file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/media/tone1.ogg").toPath()), Files.readAllBytes(new File(cache().getPath(LOW)).toPath()));
		assertEquals(LOW, driver.player().getCurrentItem().uri);
		// The item keeps the URL as its uri even though the bytes now come from the cache.
		assertFalse("played from the cache", driver.player().isStreaming());
	}

	@Test
	public void deleteDownloadRemovesTheCachedFile() throws Exception {
		driver.choose(1, "Download");
		driver.device.runUntil(() -> cache().isCached(HIGH));
		File cached = new File(cache().getPath(HIGH));
		assertTrue(cached.exists());

		driver.choose(1, "Delete download");
		// Deletion runs asynchronously, so the test waits for the file to disappear.
		driver.device.runUntil(() -> !cached.exists());
		assertFalse(cache().isCached(HIGH));
	}
}
