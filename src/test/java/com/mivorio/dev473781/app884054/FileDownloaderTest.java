/*
 * Starts FileDownloader against a local AudioServer and follows its broadcasts until the expected
 * one arrives, then checks the file written into the app's cache directory. Each request names the
 * source URL, the target path, an accept header and the cache map, and refuses text/html. The
 * service works off the main thread, so the tests wait with await(), which idles the looper until
 * the broadcast lands. tearDown stops the server, which also releases a held /slow.mp3 response.
 */
package com.mivorio.dev473781.app884054;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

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

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final String P = "com.mivorio.dev473781.app884054.";
	private AudioServer server;
	private Broadcasts broadcasts;
	private File target;

	@Before
	public void setUp() throws Exception {
		server = new AudioServer();
		broadcasts = new Broadcasts(P + "FileDownloader.broadcast.");
		// Every test targets the same file, song.mp3 in the cache directory.
		target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Intent request(String path) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
		intent.putExtra(P + "extra.FROM_URI", server.url(path));
		intent.putExtra(P + "extra.TO_PATH", target.getPath());
		intent.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat");
		ArrayList<String> refused = new ArrayList<>();
		refused.add("text/html");
		// text/html is refused, so the /page.html response must end in ERROR.
		intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", refused);
		return intent;
	}

	@Test
	public void downloadsTheFileAndReportsEachStep() throws Exception {
		Intent intent = request("/song.mp3");
		Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);

		Intent done = broadcasts.await("DOWNLOADED");
		assertEquals("0123456789", new String(Files.readAllBytes(target.toPath()), StandardCharsets.US_ASCII));
		assertEquals(target.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
		assertEquals("audio_cache.dat", done.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
		// names() keeps arrival order, so this also checks that exactly one PROGRESS came between
		// DOWNLOADING and DOWNLOADED.
		assertEquals("[DOWNLOADING, PROGRESS, DOWNLOADED]", broadcasts.names().toString());
		Intent progress = broadcasts.get("PROGRESS");
		// For the ten-byte song one PROGRESS reports 10 of 10 bytes; -1 would mean the extra was
		// missing.
		assertEquals(10, progress.getLongExtra(P + "extra.PROGRESS_BYTES", -1));
		assertEquals(10, progress.getLongExtra(P + "extra.TOTAL_BYTES", -1));
	}

	@Test
	public void refusedContentTypeEndsInErrorAndLeavesNoFile() throws Exception {
		Robolectric.buildService(FileDownloader.class, request("/page.html")).create().startCommand(0, 1);

		Intent error = broadcasts.await("ERROR");
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(broadcasts.names().contains("DOWNLOADED"));
		// The refused body must not leave a partial file at the target.
		assertFalse(target.exists());
	}

	@Test
	public void cancelForTheRunningUrlEndsInCancelled() throws Exception {
		Intent intent = request("/slow.mp3");
		ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
		// Waiting for DOWNLOADING means the service has begun the transfer, and the server is
		// holding back the second half.
		broadcasts.await("DOWNLOADING");

		Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
		cancel.putExtra(P + "extra.FROM_URI", intent.getStringExtra(P + "extra.FROM_URI"));
		// The cancel goes to the same instance with start id 2 and names the running download by
		// its URL.
		controller.get().onStartCommand(cancel, 0, 2);
		// The second half is released only after the cancel is delivered, so the body cannot
		// complete first.
		server.release.countDown();

		broadcasts.await("CANCELLED");
		// The 200 ms pause and a final drain give a late DOWNLOADED broadcast time to arrive
		// before its absence is checked.
		Thread.sleep(200);
		broadcasts.drain();
		assertFalse(broadcasts.names().contains("DOWNLOADED"));
		assertFalse(target.exists());
	}
}
