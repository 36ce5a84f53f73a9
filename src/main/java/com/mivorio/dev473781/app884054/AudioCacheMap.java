/*
 * Keeps cache entries in insertion order behind the object's own monitor. Setters create an entry
 * on first use and notify itemListener only after the lock is released. setPath also removes a
 * superseded downloaded file and reports the removal to deleteCallback. write captures a snapshot
 * under the lock and does the file I/O without it, and read parses the same layout back into a new
 * map.
 */
package com.mivorio.dev473781.app884054;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's items keyed by URI. The service changes it on the main thread and on AsyncTask
 * workers while the saver reads it on its own thread, so every access holds the map's lock. Each
 * change is reported to itemListener, which marks the map unsaved.
 * <p>
 * Its file form, one for AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater: a magic number,
 * a version, the item count, then per item the URI, the state's name, the downloaded flag, the
 * file path and the progress, as written by DataOutputStream.
 */
public class AudioCacheMap {

	interface DeleteCallback {
		void onDelete(String fromUri, String toPath, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * read checks this value and VERSION before anything else and refuses a file where either one
	 * differs.
	 */
	private static final int MAGIC = 0x41434d50;
	private static final int VERSION = 1;

	/**
	 * Both callbacks are volatile and are read once into a local before use, so a concurrent
	 * change between the null check and the call can't cause a NullPointerException.
	 */
	volatile DeleteCallback deleteCallback;
	volatile CacheListener.ItemListener itemListener;
	/**
	 * LinkedHashMap keeps first-insertion order, so write stores items in that order and read
	 * restores it.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	synchronized boolean isKnown(String uri) {
		return items.containsKey(uri);
	}

	synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.downloaded;
	}

	/** Never null: an unknown URI gives CacheItem.empty(). */
	synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Takes the lock through getItem, and an unknown URI gives NONE.
	 */
	CacheItem.CacheState getState(String uri) {
		return getItem(uri).state;
	}

	/**
	 * A known URI gives its item's path. Any other key that is an absolute path, such as an item's
	 * fileName, is that path; anything else gives "".
	 */
	synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		if (item != null) {
			return item.fileName;
		}
		// Example: an unknown key "/data/x.mp3" comes back unchanged, while "song.mp3" or null
		// gives "".
		return key != null && new File(key).isAbsolute() ? key : "";
	}

	String getDirectory() {
		return CacheSettings.getDirectory();
	}

	/** The same URI always gets the same path, so a new download of it replaces its file. */
	String createPath(String uri) {
		// Example: a uri whose hashCode is 255 and whose guessed file name is a.mp3 becomes
		// "ff-a.mp3" inside the cache directory.
		String name = Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
		return new File(getDirectory(), name).getPath();
	}

	void setState(String uri, CacheItem.CacheState state) {
		synchronized (this) {
			item(uri).state = state;
		}
		// The listener is called outside the synchronized block, so its work never runs while the
		// map's lock is held.
		changed(uri);
	}

	void setFlag(String uri, boolean downloaded) {
		synchronized (this) {
			item(uri).downloaded = downloaded;
		}
		changed(uri);
	}

	void setProgress(String uri, int progress) {
		synchronized (this) {
			item(uri).progress = progress;
		}
		changed(uri);
	}

	/**
	 * A downloaded file the item held under another path is superseded: it is deleted, and the
	 * deletion is reported to deleteCallback.
	 */
	void setPath(String uri, String path) {
		String old;
		synchronized (this) {
			CacheItem item = item(uri);
			// Only a file already marked downloaded counts as old; an item that was never
			// downloaded just has its path replaced.
			old = item.downloaded ? item.fileName : "";
			item.fileName = path;
		}
		// The disk work happens outside the lock. An unchanged path, or a file that is already
		// gone, is neither deleted nor reported.
		if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
			boolean success = new File(old).delete();
			DeleteCallback callback = deleteCallback;
			if (callback != null) {
				// success is false when File.delete could not remove the file, and the callback is
				// still told.
				callback.onDelete(uri, old, success);
			}
		}
		changed(uri);
	}

	/** Puts other's items into this map; where both hold a URI, other's item wins. */
	void mergeFrom(AudioCacheMap other) {
		List<CacheItem> theirs;
		// The other map's values are copied under its lock, and that lock is released before this
		// one is taken, so the two locks are never held together.
		synchronized (other) {
			theirs = new ArrayList<>(other.items.values());
		}
		synchronized (this) {
			for (CacheItem item : theirs) {
				// The same CacheItem objects end up in both maps, and itemListener is not told of
				// merged items.
				items.put(item.uri, item);
			}
		}
	}

	/** Writes a snapshot of the map to a temporary file beside file, then renames it to file. */
	void write(File file) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Serialising into memory under the lock keeps the snapshot consistent while the file
		// write below runs unlocked.
		synchronized (this) {
			out.writeInt(MAGIC);
			out.writeInt(VERSION);
			out.writeInt(items.size());
			for (CacheItem item : items.values()) {
				out.writeUTF(item.uri);
				// The state is stored by its enum name, so renaming or removing a CacheState
				// constant makes older files fail in read.
				out.writeUTF(item.state.name());
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.fileName);
				out.writeInt(item.progress);
			}
		}
		// The snapshot goes to file.tmp first, so file only ever receives a fully written copy.
		File temp = new File(file.getPath() + ".tmp");
		try (FileOutputStream stream = new FileOutputStream(temp)) {
			bytes.writeTo(stream);
		}
		// On a failed rename the temporary file is removed and file keeps its previous content.
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("Unable to write " + file);
		}
	}

	/** Reads a file written by write into a new map with no callbacks. */
	static AudioCacheMap read(File file) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			if (in.readInt() != MAGIC || in.readInt() != VERSION) {
				throw new IOException("Not an audio cache file: " + file);
			}
			AudioCacheMap map = new AudioCacheMap(null);
			// A count of zero or less gives an empty map, and a count larger than the stored items
			// ends in an EOFException, which is an IOException.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = new CacheItem(in.readUTF());
				// valueOf throws IllegalArgumentException for an unknown name, and the catch below
				// turns it into an IOException.
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.downloaded = in.readBoolean();
				item.fileName = in.readUTF();
				item.progress = in.readInt();
				// Items go straight into the map without the setters, so no listener is told. A
				// repeated URI replaces the earlier entry.
				map.items.put(item.uri, item);
			}
			return map;
		} catch (IllegalArgumentException e) {
			throw new IOException("Unknown state in " + file, e);
		}
	}

	// Callers hold the lock.
	private CacheItem item(String uri) {
		// Creates and stores a NONE item on first use, so every setter also works on a URI that is
		// not yet known.
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}

	private void changed(String uri) {
		CacheListener.ItemListener listener = itemListener;
		if (listener != null) {
			// getState takes the lock again, so the listener gets the state as it is now, which
			// may already include a later change from another thread.
			listener.onItemStatus(uri, getState(uri));
		}
	}
}
