/*
 * Runs the track-info tasks as the screens do and collects what they call back. Each callback
 * stores its arguments in result, and await idles the main looper until result is set.
 * StreamInfoTask reads the status page that an AudioServer serves. AssetInfoTask and FileInfoTask
 * read tags that addTags registers with ShadowMediaMetadataRetriever for the same data source the
 * task opens.
 */
package com.mivorio.dev473781.app884054;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info lookups, run as the screens run them and answered through their callbacks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private Object[] result;
	/**
	 * Keeps the four values in callback order: title, artist, album, year.
	 */
	private final TrackInfoTask.MetadataCallback callback = (title, artist, album, year) -> result = new Object[] { title, artist, album, year };

	/** Runs the main looper until the task has called back, for up to ten seconds. */
	private Object[] await() throws InterruptedException {
		// Idles the looper every 10 ms; after ten seconds without a call it returns null, and the
		// caller's indexing then throws.
		for (long end = System.currentTimeMillis() + 10000; result == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result;
	}

	private ShoutcastInfo streamInfo(AudioServer server, String page) throws InterruptedException {
		// Cleared so that each call waits for its own answer, not the previous one's.
		result = null;
		server.statusPage = page;
		new StreamInfoTask(info -> result = new Object[] { info }).execute(server.url("/stream"));
		return (ShoutcastInfo) await()[0];
	}

	@Test
	public void streamInfoParsesTheStatusPageAndGivesNullForAnyOtherPage() throws Exception {
		AudioServer server = new AudioServer();
		try {
			// Six numbers come first, and the title is everything after the sixth comma, so its
			// own comma in "Song, Part 2" is kept.
			ShoutcastInfo info = streamInfo(server, "<html><body>3,1,5,32,4,128,Artist - Song, Part 2</body></html>");
			assertEquals("Artist - Song, Part 2", info.getSongTitle());
			// The numbers map in page order to current listeners, online, peak, maximum, unique
			// listeners and bitrate.
			assertArrayEquals(new int[] { 3, 1, 5, 32, 4, 128 }, new int[] { info.currentListeners, info.online,
					info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate });
			// A page without the numbers gives a null info, not an exception.
			assertNull(streamInfo(server, "<html><body>Not found</body></html>"));
		} finally {
			server.stop();
		}
	}

	private void addTags(DataSource source) {
		// No album is registered, so the callback gets null in that place.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bells");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
	}

	@Test
	public void assetInfoReadsTheTagsThroughTheDescriptorAndClosesIt() throws Exception {
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio457040/playlist_884054_473781_457040/bells.ogg");
		// The shadow finds tags by data source, so this must be the same descriptor, offset and
		// length the task hands to the retriever.
		addTags(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()));
		new AssetInfoTask(callback).execute(asset);
		assertArrayEquals(new Object[] { "Bells", "Mivorio", null, "2026" }, await());
		// An invalid descriptor after the callback shows the task closed it.
		assertFalse(asset.getFileDescriptor().valid());
	}

	@Test
	public void fileInfoReadsTheTagsByUrl() throws Exception {
		// Registered under the URL string, which is what the task passes as its data source.
		addTags(DataSource.toDataSource("http://localhost:8765/files/tone1.ogg"));
		new FileInfoTask(callback).execute("http://localhost:8765/files/tone1.ogg");
		assertArrayEquals(new Object[] { "Bells", "Mivorio", null, "2026" }, await());
	}
}
