/*
 * Sets up Robolectric's media shadows and a table of service controllers, so screen tests can run
 * the app's services as a device would. The constructor registers tags for every asset under
 * src/main/assets, keyed by the hex of its first 64 bytes, and makes descriptor sources resolve to
 * the same key, so a player or retriever given an opened asset finds those tags. It then builds
 * the player and cache services and registers their binders. run() delivers queued start intents
 * to the one controller kept per class, and destroy() tears those down and clears the shared cache
 * map.
 */
package com.mivorio.dev473781.app884054;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The device's part that Robolectric leaves out, for the start command and the screen tests: it
 * runs the services that the app starts and binds, and it tells Robolectric's media player and
 * metadata retriever about the media. Every source plays for two seconds; the tags of a file are
 * read with sox's soxi, as a device's media framework reads them.
 */
final class DeviceHost {
	/** The soxi tag names, and the retriever keys they answer. */
	private static final String[] TAG_NAMES = {"TITLE", "ARTIST", "ALBUM", "DATE"};
	/**
	 * TAG_KEYS[i] is the retriever key for TAG_NAMES[i], so the two arrays must keep the same
	 * length and order.
	 */
	private static final int[] TAG_KEYS = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
			MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
	private final Application app = RuntimeEnvironment.getApplication();
	private static final String P = "com.mivorio.dev473781.app884054.";
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * FilterComparison compares action, data, type, component and categories but not extras, so
	 * any extras still match a bind-only entry.
	 */
	private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
	private int startId;

	DeviceHost() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// A descriptor is known by the bytes it starts with, so an asset read from inside the
		// package gets the tags of its file.
		DataSource.setFileDescriptorTransform((fd, offset) -> head(pathOf(fd), offset));
		// Walks exactly three levels, folder, playlist and asset, and expects every entry at the
		// first two levels to be a directory.
		for (File folder : new File("src/main/assets").listFiles()) {
			for (File playlist : folder.listFiles()) {
				for (File asset : playlist.listFiles()) {
					addTags(head(asset.getPath(), 0), asset);
				}
			}
		}
		// The screens bind the player with its START and PLAY actions and the cache with none.
		bindOnly.add(new Intent.FilterComparison(bindable(new Intent(P + "audio.action.START", null, app, AudioService.class))));
		bindOnly.add(new Intent.FilterComparison(bindable(new Intent(app, AudioCacheService.class))));
		// The PLAY intent gets a binder but is not marked bind-only, so a started play request is
		// still delivered by run().
		bindable(new Intent(P + "audio.action.PLAY", null, app, AudioService.class));
	}

	private Intent bindable(Intent intent) {
		// Going through service() means the binder and any later start commands reach the same
		// instance.
		Service service = service(intent.getComponent().getClassName()).get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		return intent;
	}

	private static String pathOf(FileDescriptor fd) {
		try {
			Field number = FileDescriptor.class.getDeclaredField("fd");
			number.setAccessible(true);
			// Reads the private fd number by reflection and resolves /proc/self/fd/N to a path;
			// where that fails, the descriptor's toString is used, which head() cannot open, so it
			// falls back to that string plus "@offset".
			return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))).toString();
		} catch (Exception e) {
			return fd.toString();
		}
	}

	/** The first bytes from the offset on, in hex. */
	private static String head(String path, long offset) {
		// readFully throws an EOFException if fewer than 64 bytes remain after the offset, so a
		// short file is keyed as "path@offset" instead of hex.
		byte[] bytes = new byte[64];
		try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
			file.seek(offset);
			file.readFully(bytes);
		} catch (IOException e) {
			return path + "@" + offset;
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Each byte gives two lowercase hex digits, so a full key has 128 characters; byte -1
			// gives "ff".
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** Registers the file's tags for the data source, as soxi reads them. */
	static void addTags(String dataSource, File file) throws Exception {
		// Needs soxi on the PATH; -a prints the file's comments as NAME=value lines.
		Process soxi = new ProcessBuilder("soxi", "-a", file.getPath()).start();
		try (BufferedReader lines = new BufferedReader(new InputStreamReader(soxi.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line = lines.readLine(); line != null; line = lines.readLine()) {
				for (int i = 0; i < TAG_NAMES.length; i++) {
					// A line "ARTIST=x" adds "x" under the artist key; the substring skips the
					// name and the '='. The match is case-sensitive, so "Artist=x" is ignored.
					if (line.startsWith(TAG_NAMES[i] + "=")) {
						ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(dataSource), TAG_KEYS[i],
								line.substring(TAG_NAMES[i].length() + 1));
					}
				}
			}
		}
		// Waiting only after all output is read keeps soxi from blocking on a full pipe.
		soxi.waitFor();
	}

	private ServiceController<? extends Service> service(String className) {
		ServiceController<? extends Service> controller = services.get(className);
		if (controller == null) {
			try {
				// Each class is built and created once here and then reused, so every intent for
				// it reaches the same instance.
				controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, controller);
		}
		return controller;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T get(Class<T> serviceClass) {
		return (T) service(serviceClass.getName()).get();
	}

	/**
	 * Delivers the services started so far and runs the main looper, until neither has more to do.
	 * Robolectric lists bound intents with the started ones: a bind-only intent is not delivered,
	 * and an intent both started and bound (a play request) is delivered once.
	 */
	void run() {
		ShadowApplication shadow = shadowOf(app);
		do {
			shadowOf(Looper.getMainLooper()).idle();
			// An identity set means the same Intent object listed twice in one pass is delivered
			// once, while equal but distinct intents are each delivered.
			Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
			for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
				if (!bindOnly.contains(new Intent.FilterComparison(intent)) && delivered.add(intent)) {
					service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (shadow.peekNextStartedService() != null);
	}

	/**
	 * Ends the services it runs, so that their broadcast receivers do not outlive the test, and
	 * forgets the shared cache map, as the end of the app's process would.
	 */
	void destroy() {
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	/** Runs the device until the condition holds, for up to ten seconds, as work ends on other threads. */
	void runUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// The device runs once before the first check, then again after each 10 ms sleep until the
		// condition holds or the deadline passes.
		for (run(); !condition.getAsBoolean(); run()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the device did not get there in ten seconds");
			}
			Thread.sleep(10);
		}
	}
}
