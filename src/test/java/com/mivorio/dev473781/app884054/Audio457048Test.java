/*
 * Serves the podcast feed and its episode files from a local HttpServer whose handlers each block
 * on a semaphore, so the tests choose when an answer leaves. Request counters tell a fresh feed
 * fetch apart from a load of the saved playlist. expands() is the shared opening move: wait for
 * the spinner, release one feed answer, then wait until the rows are shown and the playlist is
 * saved.
 */
package com.mivorio.dev473781.app884054;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The podcast jobs of screen Audio457048, opened from the launcher. Its track array names the feed
 * on localhost:8765, so the test serves the feed there; each answer waits for a permit, so the
 * spinner can be seen while the feed is on its way. Its episodes' files wait likewise.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio457048Test {
	private final AtomicInteger feedRequests = new AtomicInteger();
	/**
	 * Starts with no permits, so every feed answer waits until a test releases one.
	 */
	private final Semaphore answers = new Semaphore(0);
	private final AtomicInteger fileRequests = new AtomicInteger();
	private final Semaphore files = new Semaphore(0);
	private HttpServer server;
	private ScreenDriver driver;

	@Before
	public void setUp() throws Exception {
		server = AudioServer.onMediaPort();
		server.createContext("/feed.xml", exchange -> {
			feedRequests.incrementAndGet();
			try {
				// The 10-second bound lets a handler answer anyway if no permit comes, instead of
				// hanging the server thread; an interrupt likewise falls through to the answer.
				answers.tryAcquire(10, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			byte[] body = PlaylistManagerTest.FEED.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/files/", exchange -> {
			fileRequests.incrementAndGet();
			try {
				files.tryAcquire(10, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			AudioServer.mediaFile(exchange);
		});
		server.start();
		driver = new ScreenDriver("Audio457048");
	}

	@After
	public void tearDown() {
		driver.close();
		// Released after the driver closes so handlers still waiting can finish before the server
		// stops.
		answers.release(10);
		files.release(10);
		server.stop(0);
	}

	private boolean spinning() {
		// The spinner is the refresh item's expanded action view.
		return shadowOf(driver.screen()).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded();
	}

	private String rows() {
		RecyclerView list = (RecyclerView) driver.screen().findViewById(R.id.recycler);
		StringBuilder rows = new StringBuilder();
		// The adapter is checked on each pass because the list may have none yet.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
			rows.append(ScreenDriver.text(driver.row(i), R.id.title)).append('|').append(ScreenDriver.text(driver.row(i), R.id.description)).append(' ');
		}
		return rows.toString();
	}

	/** Waits for the spinner, lets the feed go out, and waits until the episodes are shown and saved. */
	private void expands() throws Exception {
		driver.device.runUntil(this::spinning);
		answers.release();
		// Both conditions are awaited so that neither the display nor the save is still running
		// when the rows are checked.
		driver.device.runUntil(() -> !spinning() && Audio457048_PlaylistManager.getStatus(driver.screen()) == PlaylistStatus.SAVED);
		assertEquals("Episode 1|Low Episode 2|High ", rows());
	}

	@Test
	public void theFirstStartExpandsTheFeedWithTheSpinnerAndShowsItsEpisodes() throws Exception {
		expands();
		assertEquals("Podcast", driver.screen().getTitle());
		assertEquals(1, feedRequests.get());
	}

	@Test
	public void theNextStartLoadsTheSavedPlaylist() throws Exception {
		expands();
		driver.restart();
		driver.device.runUntil(() -> !rows().isEmpty());
		assertEquals("Episode 1|Low Episode 2|High ", rows());
		assertFalse(spinning());
		// Still one feed request after the restart, so the rows came from the saved playlist.
		assertEquals(1, feedRequests.get());
	}

	@Test
	public void refreshExpandsTheFeedAgainWithTheSpinner() throws Exception {
		expands();
		driver.menu(R.id.refresh);
		expands();
		assertEquals(2, feedRequests.get());
	}

	@Test
	public void cancelDownloadStopsTheEpisodesDownload() throws Exception {
		String episode = "http://localhost:8765/files/tone1.ogg";
		AudioCacheService cache = driver.device.get(AudioCacheService.class);
		expands();
		driver.choose(0, "Download");
		// Waiting for the request to arrive puts the download in flight, held by the file
		// semaphore, when the cancel is chosen.
		driver.device.runUntil(() -> fileRequests.get() == 1);

		driver.choose(0, "Cancel download");
		// Lets the held file answer go so the download can reach its end as cancelled.
		files.release();
		driver.device.runUntil(() -> cache.getCacheItem(episode).state == CacheItem.CacheState.CANCELLED);
		assertFalse(cache.isCached(episode));
	}
}
