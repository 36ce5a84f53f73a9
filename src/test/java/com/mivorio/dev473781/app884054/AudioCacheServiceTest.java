/*
 * Exercises AudioCacheService outside any screen, either started with command intents or bound and
 * taken from its ServiceBinder, and plays the host's part by creating each helper service it
 * starts next: FileDownloader, AudioCacheLoader or AudioCacheSaver. Results are read from the
 * local broadcasts the service sends, gathered by a Broadcasts receiver, and from the service's
 * cache map. Every controller made goes into a list that tearDown destroys, and the map kept
 * statically under the test's cache file name is reset so tests do not share it.
 */
package com.mivorio.dev473781.app884054;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The cache service's jobs, started as the app starts them: its intents and its binder. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Shared prefix of the action, extra and broadcast names the service uses.
	 */
	private static final String P = "com.mivorio.dev473781.app884054.";
	/**
	 * The cache file name the select, save and load tests use; its static map is reset in
	 * tearDown.
	 */
	private static final String CACHE = "audio_cache.dat";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private AudioServer server;
	private File kept;
	private Broadcasts cache;

	@Before
	public void setUp() throws Exception {
		server = new AudioServer();
		// Listens for each named broadcast under the cache prefix, so tests can await or list
		// them.
		cache = new Broadcasts(P + "AudioCache.broadcast.", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
				"DELETED", "ERROR", "SAVED", "LOADED");
	}

	@After
	public void tearDown() {
		server.stop();
		for (ServiceController<AudioCacheService> service : services) {
			service.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(cache);
		AudioCacheService.putCacheMap(CACHE, null);
	}

	private Intent command(String action, String uri) {
		// A command is the action under the cache prefix with the URI in the FROM_URI extra.
		return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
	}

	/** Starts the cache service with an intent, as the screens do without a bound service. */
	private AudioCacheService start(Intent intent) {
		// Flags 0 and start id 1, as a first start from the system would give.
		services.add(Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1));
		return services.get(services.size() - 1).get();
	}

	/** Binds the cache service and takes it from its binder, as the screens' connection does. */
	private AudioCacheService bind() {
		services.add(Robolectric.buildService(AudioCacheService.class).create());
		// The binder holds the service through serviceRef, which is how it is reached here.
		ServiceBinder<?> binder = (ServiceBinder<?>) services.get(services.size() - 1).get().onBind(new Intent());
		return (AudioCacheService) binder.serviceRef.get();
	}

	/** Plays the host's part: runs the next service the app started, which must be of that type. */
	private <T extends Service> ServiceController<T> host(Class<T> type) {
		Intent intent = shadowOf(app).getNextStartedService();
		// Fails the test if the service started some other component first.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/** Sends the bound service an intent for a URI whose file, kept, is cached and on disk. */
	private AudioCacheService commandOnCachedFile(String action, String uri) throws Exception {
		AudioCacheService service = bind();
		kept = new File(app.getFilesDir(), "kept.mp3");
		// Three bytes are enough for a file that exists; the map then marks the URI cached at that
		// path.
		Files.write(kept.toPath(), new byte[]{1, 2, 3});
		service.cacheMap.setPath(uri, kept.getPath());
		service.cacheMap.setFlag(uri, true);
		service.onStartCommand(command(action, uri), 0, 1);
		return service;
	}

	@Test
	public void downloadIsQueuedFetchedAndCached() throws Exception {
		String uri = server.url("/song.mp3");
		AudioCacheService service = start(command("DOWNLOAD", uri));
		// Right after the start command the item is only queued; nothing is fetched until the
		// downloader runs.
		assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(uri).state);
		host(FileDownloader.class);

		Intent done = cache.await("DOWNLOADED");
		// The receiver saw DOWNLOADING then DOWNLOADED, and nothing else from its list.
		assertEquals("[DOWNLOADING, DOWNLOADED]", cache.names().toString());
		assertTrue(service.isCached(uri));
		assertEquals(service.getPath(uri), done.getStringExtra(P + "extra.TO_PATH"));
		// The served /song.mp3 body is the ten digits.
		assertEquals("0123456789", new String(Files.readAllBytes(new File(service.getPath(uri)).toPath()), StandardCharsets.US_ASCII));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cachedUrlOnDiskAnswersAlreadyInCache() throws Exception {
		AudioCacheService service = commandOnCachedFile("DOWNLOAD", server.url("/song.mp3"));

		// A cached file still on disk is answered from the map with its path, and no downloader is
		// started.
		assertEquals(kept.getPath(), cache.await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());

		// A request with no URL starts no download either, and leaves the foreground too.
		service.onStartCommand(command("DOWNLOAD", ""), 0, 2);
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void overwriteFetchesACachedFileAgain() throws Exception {
		String uri = server.url("/song.mp3");
		AudioCacheService service = bind();
		// The stale file sits at the path createPath gives, so the fresh download must write over
		// this same file.
		File stale = new File(service.cacheMap.createPath(uri));
		stale.getParentFile().mkdirs();
		Files.write(stale.toPath(), new byte[]{1, 2, 3});
		service.cacheMap.setPath(uri, stale.getPath());
		service.cacheMap.setFlag(uri, true);

		// OVERWRITE makes the service fetch even though the map marks the URI cached.
		service.onStartCommand(command("DOWNLOAD", uri).putExtra(P + "extra.OVERWRITE", true), 0, 1);
		host(FileDownloader.class);
		cache.await("DOWNLOADED");
		assertEquals("0123456789", new String(Files.readAllBytes(stale.toPath()), StandardCharsets.US_ASCII));
	}

	@Test
	public void downloaderErrorMarksTheItemError() throws Exception {
		String uri = server.url("/missing.mp3");
		AudioCacheService service = start(command("DOWNLOAD", uri));
		host(FileDownloader.class);

		// The server answers a missing file with 404, and that status reaches the ERROR
		// broadcast's FILE extra.
		assertTrue(cache.await("ERROR").getStringExtra(P + "extra.FILE").contains("404"));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
		assertFalse(service.isCached(uri));
	}

	@Test
	public void deleteRemovesTheFileAndTheItem() throws Exception {
		String uri = server.url("/song.mp3");
		AudioCacheService service = commandOnCachedFile("DELETE", uri);

		assertEquals(uri, cache.await("DELETED").getStringExtra(P + "extra.FROM_URI"));
		assertFalse(kept.exists());
		assertFalse(service.isCached(uri));
	}

	@Test
	public void cancelDownloadStopsTheRunningDownload() throws Exception {
		// A second receiver for the downloader's own broadcasts.
		Broadcasts downloader = new Broadcasts(P + "FileDownloader.broadcast.", "CANCELLED", "ERROR");
		String uri = server.url("/slow.mp3");
		AudioCacheService service = start(command("DOWNLOAD", uri));
		ServiceController<FileDownloader> running = host(FileDownloader.class);
		cache.await("DOWNLOADING");

		// Cancelling starts the downloader again with a cancel intent, which is handed to the
		// running controller as start id 2.
		service.cancelDownload(uri);
		running.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// Lets the server finish the held /slow.mp3 answer so the download's run can end.
		server.release.countDown();
		// One CANCELLED answers the cancel request; the other ends the download's own run.
		for (int seen = 0; seen < 2; seen += downloader.take("CANCELLED").size()) {
			downloader.await("CANCELLED");
		}

		assertNull(downloader.get("ERROR"));
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
		// The partial file is gone and the cache never reported a finished download.
		assertFalse(new File(service.getPath(uri)).exists());
		assertFalse(cache.names().contains("DOWNLOADED"));
		LocalBroadcastManager.getInstance(app).unregisterReceiver(downloader);
	}

	@Test
	public void saveCacheWritesTheFileAndLoadCacheReadsItBack() throws Exception {
		AudioCacheService service = bind();
		service.select(CACHE);
		// select starts a loader for the file; the test waits for its ERROR before adding entries.
		host(AudioCacheLoader.class);
		cache.await("ERROR");
		String uri = server.url("/song.mp3");
		service.setItemFlag(uri, true);
		service.cacheMap.setPath(uri, "/music/song.mp3");

		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
		ServiceController<AudioCacheSaver> saver = host(AudioCacheSaver.class);
		assertEquals(CACHE, cache.await("SAVED").getStringExtra(P + "extra.FILENAME"));
		// The saver ran in the foreground with a notification.
		assertNotNull(shadowOf(saver.get()).getLastForegroundNotification());
		// Reads the written file directly, not through the service.
		assertTrue(AudioCacheMap.read(app.getFileStreamPath(CACHE)).isCached(uri));

		AudioCacheMap before = service.cacheMap;
		service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 2);
		host(AudioCacheLoader.class);
		cache.await("LOADED");
		// Loading replaced the map with a new object read from the file.
		assertNotSame(before, service.cacheMap);
		assertTrue(service.isCached(uri));
		assertEquals("/music/song.mp3", service.getPath(uri));
	}

	@Test
	public void selectAndMergeAndDeleteTakeInAnOldScreenCache() throws Exception {
		String uri = server.url("/song.mp3");
		// An older per-screen cache file holding one cached entry.
		File old = app.getFileStreamPath("Audio457040_cache.dat");
		AudioCacheMap legacy = new AudioCacheMap(null);
		legacy.setFlag(uri, true);
		legacy.setPath(uri, "/music/song.mp3");
		legacy.write(old);

		AudioCacheService service = bind();
		// Gathered before a cache file is selected, as a download asked for by intent is.
		String earlier = server.url("/earlier.mp3");
		service.setItemFlag(earlier, true);
		// Selecting the file and merging the old one start one loader each, hence two host calls.
		service.select(CACHE);
		service.mergeAndDelete("Audio457040_cache.dat");
		host(AudioCacheLoader.class);
		host(AudioCacheLoader.class);

		// Awaits the LOADED of the merged file, named by its FILENAME extra.
		assertEquals("Audio457040_cache.dat", cache.await("LOADED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(service.isCached(uri));
		assertEquals("/music/song.mp3", service.getPath(uri));
		assertTrue(service.isCached(earlier));
		// The service's map is the one kept statically under the selected file name.
		assertSame(service.cacheMap, AudioCacheService.getCacheMap(CACHE));
		// The old file is deleted asynchronously, so this polls up to 100 times at 20 ms, about
		// two seconds, draining the receiver each time.
		for (int i = 0; i < 100 && old.exists(); i++) {
			Thread.sleep(20);
			cache.drain();
		}
		assertFalse(old.exists());
		service.mergeAndDelete("Audio457040_cache.dat");
		// Once the old file is gone, merging it again starts no loader.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
