/*
 * Holds the items, current index and modes that the player reads, and maps between item positions
 * and steps in play order. In SEQUENTIAL mode a step is the position; in SHUFFLE mode it indexes a
 * random permutation that is built lazily. next and previous move through steps and write
 * currentIndex, and repeatMode decides what happens at either end. PlaylistExpander builds a
 * playlist from resource arrays or podcast feeds on a worker thread, and PlaylistLoader saves one
 * as JSON and reloads it. Both expose state flags that the main thread polls and can cancel.
 */
package com.mivorio.dev473781.app884054;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track and a play order. Item positions never change: shuffling
 * only changes the order that next and previous follow.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL is a user's prev/next; AUTOMATIC is the end of a track. */
	public enum AdvanceType { MANUAL, AUTOMATIC }

	public enum UpdateMode { AUTOMATIC }

	/** Same logical playlist: the screens use their class name. */
	public String id;
	public String title;
	/** Asset folder that asset URIs are relative to; may be null or "". */
	public String folder;
	UpdateMode updateMode;
	/**
	 * Switching this to SHUFFLE needs no other call: the first step lookup builds a play order.
	 */
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	String defaultArtist;
	String defaultAlbum;
	String defaultGenre;
	String imageUrl;
	String description;
	String link;
	/**
	 * -1 means no current track; getItem and stepOf treat any value outside the list the same way.
	 */
	int currentIndex = -1;

	/**
	 * The builders and the loader in this file fill it directly; currentIndex and the adapter's
	 * rows refer to positions in this list.
	 */
	final List<AudioItem> items = new ArrayList<>();
	/** The shuffled play order (item positions); null until shuffle is called. */
	private List<Integer> order;

	Playlist() {
	}

	/** A copy of the fields and items, with the given asset folder; no play order. */
	private Playlist(Playlist from, String folder) {
		id = from.id;
		title = from.title;
		this.folder = folder;
		updateMode = from.updateMode;
		shuffleMode = from.shuffleMode;
		repeatMode = from.repeatMode;
		defaultArtist = from.defaultArtist;
		defaultAlbum = from.defaultAlbum;
		defaultGenre = from.defaultGenre;
		imageUrl = from.imageUrl;
		description = from.description;
		link = from.link;
		// The new list holds the same AudioItem objects, not copies of them.
		items.addAll(from.items);
		// An out-of-range index becomes -1. playerState and the play order are not copied, so the
		// copy starts Stopped, and a SHUFFLE copy draws a fresh order on first use.
		currentIndex = isValidIndex(from.currentIndex) ? from.currentIndex : -1;
	}

	/** True when a track type needs expanding by the manager, i.e. a podcast feed. */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Pairs past the shorter array are ignored.
		for (int i = 0; i < files.length && i < types.length; i++) {
			if (AudioItem.Source.parse(types[i]) == AudioItem.Source.PODCAST) {
				return true;
			}
		}
		return false;
	}

	/** contentEquals keeps no comparison state, so there is nothing to reset. */
	static void prepare() {
	}

	public int size() {
		return items.size();
	}

	/** Null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The same logical playlist, whatever its contents. */
	public boolean matches(Playlist other) {
		// Playlists with a null id never match, not even a list compared with itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same playlist with the same items in the same positions and the same current track. */
	public boolean contentEquals(Object object) {
		if (!(object instanceof Playlist) || !matches((Playlist) object)) {
			return false;
		}
		Playlist other = (Playlist) object;
		// Shuffle and repeat modes are not compared, only item positions and the current index.
		if (other.size() != size() || other.currentIndex != currentIndex) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** True when shuffling the other list would be redundant: the same items in the same play order. */
	public boolean isSameAs(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.size() != size()) {
			return false;
		}
		// Walks both lists in their own play order, so two lists with the same items differ unless
		// their orders agree. In SHUFFLE mode, trackAt may build a play order on either list as a
		// side effect.
		for (int step = 0; step < size(); step++) {
			if (!AudioItem.areSame(getItem(trackAt(step)), other.getItem(other.trackAt(step)))) {
				return false;
			}
		}
		return true;
	}

	/** Makes a new random play order on every call. */
	public void shuffle() {
		// Builds the identity order of positions, for example 0, 1, 2 for three items, before
		// shuffling it. currentIndex is left as it was.
		List<Integer> newOrder = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			newOrder.add(i);
		}
		Collections.shuffle(newOrder);
		order = newOrder;
	}

	/**
	 * Moves to the next track in play order and returns its index. MANUAL always steps and wraps
	 * only with ALL_TRACKS; AUTOMATIC stays on the track with ONE_TRACK and, with OFF, returns -1
	 * at the last track and leaves the current index as it was.
	 */
	public int next(AdvanceType type) {
		if (size() == 0) {
			return -1;
		}
		// ONE_TRACK holds only on automatic advances with a valid current track; a manual next
		// still moves on.
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		// With no current track stepOf gives -1, so the first step in play order is chosen.
		// Example in SHUFFLE with order [2, 0, 1] and currentIndex 0: stepOf is 1, the step
		// becomes 2, and the new current index is 1.
		int step = stepOf(currentIndex) + 1;
		// Past the end, for example step 3 of 3 items: ALL_TRACKS wraps to step 0, an AUTOMATIC
		// advance returns -1 without touching currentIndex, and MANUAL stays on the last step.
		if (step >= size()) {
			if (repeatMode == RepeatMode.ALL_TRACKS) {
				step = 0;
			} else if (type == AdvanceType.AUTOMATIC) {
				return -1;
			} else {
				step = size() - 1;
			}
		}
		currentIndex = trackAt(step);
		return currentIndex;
	}

	/** Moves to the previous track in play order; wraps only with ALL_TRACKS. */
	public int previous() {
		if (size() == 0) {
			return -1;
		}
		// With no current track the step is -2 and is clamped like any underflow, so previous
		// lands on the first step, or on the last one with ALL_TRACKS.
		int step = stepOf(currentIndex) - 1;
		if (step < 0) {
			step = repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0;
		}
		currentIndex = trackAt(step);
		return currentIndex;
	}

	private boolean shuffled() {
		// A null order, or one built for a different item count, is rebuilt. Adding tracks after
		// shuffling therefore reshuffles the whole list on the next lookup.
		if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.size() != size())) {
			shuffle();
		}
		return shuffleMode == ShuffleMode.SHUFFLE;
	}

	/** The position of a track in play order, -1 for none. */
	private int stepOf(int index) {
		if (!isValidIndex(index)) {
			return -1;
		}
		// This is the inverse of trackAt: in SHUFFLE with order [2, 0, 1], item 1 is at step 2.
		return shuffled() ? order.indexOf(index) : index;
	}

	private int trackAt(int step) {
		// Callers keep step within 0 to size() - 1; in SEQUENTIAL mode the step is returned as is.
		return shuffled() ? order.get(step) : step;
	}

	/** The first position holding the same item, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < size(); i++) {
			// Compares with AudioItem.areSame, and returns the first match when an item occurs
			// twice.
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < size(); i++) {
			// A null uri never matches, even an item whose uri is null.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** True only for the current track's row. */
	public boolean isPlayable(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/** The item's URI, which keys the cache; null for an invalid index. */
	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/**
	 * Builds a playlist: synchronously from the resource arrays (fromResources), or on the
	 * manager's worker thread through expand, which replaces each podcast feed by its episodes.
	 * It holds the fields of the playlist it builds, which build copies.
	 */
	public static class PlaylistExpander extends Playlist {
		/**
		 * phase only moves forward, from PENDING to RUNNING to DONE. It is volatile so the main
		 * thread's isPending and isRunning see the worker's writes.
		 */
		private static final int PENDING = 0;
		private static final int RUNNING = 1;
		private static final int DONE = 2;

		/** Becomes the built playlist's folder. */
		String assetPath;
		private volatile int phase = PENDING;
		private volatile boolean cancelled;
		/**
		 * Set only by expand when a feed fails; build then returns null.
		 */
		private boolean failed;

		/** The seed the screens build; fromResources takes its own context. */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds one track per array entry, with no network; for lists that need no expanding. */
		PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(typesResId);
			// titles, descriptions and types must be at least as long as files, or the indexing
			// throws; extra entries are ignored.
			for (int i = 0; i < files.length; i++) {
				addTrack(files[i], titles[i], descriptions[i], AudioItem.Source.parse(types[i]));
			}
			return this;
		}

		/**
		 * Adds the tracks, fetching each podcast feed and adding its episodes instead. Stops early
		 * once cancelled. A feed that cannot be read or parsed makes build return null.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			phase = RUNNING;
			try {
				// Cancel is checked before each track. Tracks added before it stay, and build
				// still returns them, since a cancel does not set failed.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Source source = AudioItem.Source.parse(trackTypes[i]);
					if (source == AudioItem.Source.PODCAST) {
						readFeed(files[i]);
					} else {
						addTrack(files[i], titles[i], descriptions[i], source);
					}
				}
			} catch (IOException | XmlPullParserException e) {
				// The first failing feed ends the whole loop, so later tracks are not added
				// either; phase still reaches DONE below.
				e.printStackTrace();
				failed = true;
			}
			phase = DONE;
			return this;
		}

		private void addTrack(String uri, String trackTitle, String trackDescription, AudioItem.Source source) {
			AudioItem item = new AudioItem(uri, trackTitle, trackDescription, source);
			// Tracks take the defaults as they are when the track is added, and a feed read
			// earlier may have changed them.
			item.artist = defaultArtist;
			item.album = defaultAlbum;
			items.add(item);
		}

		/** Each item's enclosure becomes a file track; the channel gives the playlist's details. */
		private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try {
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser detect it from the document.
				parser.setInput(in, null);
				List<String[]> episodes = new ArrayList<>();
				String[] episode = null;
				boolean inImage = false;
				// A cancel stops reading mid-feed, but the episodes collected so far are still
				// added after the loop.
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					// getName is null for text events; the START_TAG check comes before
					// name.matches, so that call never sees null.
					String name = parser.getName();
					if (event == XmlPullParser.END_TAG) {
						// An item without an enclosure url is dropped.
						if ("item".equals(name) && episode != null) {
							if (episode[0] != null) {
								episodes.add(episode);
							}
							episode = null;
						} else if ("image".equals(name)) {
							inImage = false;
						}
					} else if (event != XmlPullParser.START_TAG) {
						continue;
					} else if ("item".equals(name)) {
						// Slot 0 holds the enclosure url, slot 1 the title and slot 2 the
						// description; a non-null episode means parsing is inside an item.
						episode = new String[3];
					} else if ("image".equals(name)) {
						inImage = true;
					} else if ("enclosure".equals(name) && episode != null) {
						episode[0] = parser.getAttributeValue(null, "url");
					} else if ("itunes:image".equals(name) && episode == null) {
						// Only the channel-level itunes:image sets the playlist image; one inside
						// an item is ignored.
						imageUrl = parser.getAttributeValue(null, "href");
					} else if (name.matches("title|description|link|url|author|itunes:author|category")) {
						// nextText reads the element's text and leaves the parser on its end tag,
						// so that end tag is not seen as a separate event.
						String text = parser.nextText().trim();
						if (episode != null) {
							if ("title".equals(name)) {
								episode[1] = text;
							} else if ("description".equals(name)) {
								episode[2] = text;
							}
						} else if (inImage) {
							if ("url".equals(name)) {
								imageUrl = text;
							}
						} else if (name.endsWith("author")) {
							// Outside items and images, author and itunes:author both end in
							// author. The channel's title and a url outside an image are read but
							// kept nowhere.
							defaultArtist = text;
						} else if ("category".equals(name)) {
							defaultGenre = text;
						} else if ("description".equals(name)) {
							description = text;
						} else if ("link".equals(name)) {
							link = text;
						}
					}
				}
				// Added once the whole feed is read, so the episodes inherit the channel's author.
				for (String[] e : episodes) {
					addTrack(e[0], e[1], e[2], AudioItem.Source.FILE);
				}
			} finally {
				connection.disconnect();
			}
		}

		/** The built playlist, or null when expanding failed. */
		Playlist build() {
			// The copy takes assetPath as its folder; the expansion flags stay behind on this
			// object.
			return failed ? null : new Playlist(this, assetPath);
		}

		/** Called from the main thread; expand checks it between tracks and feed events. */
		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isPending() {
			return phase == PENDING;
		}

		boolean isRunning() {
			return phase == RUNNING;
		}
	}

	/**
	 * Reads (open, then readPlaylist) or writes (save) a playlist as JSON in the app's files
	 * directory. The file holds the save time, the playlist's fields, and its items.
	 */
	public static class PlaylistLoader {
		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** The main thread writes CANCELLED here while the worker reads or writes. */
		volatile State state = State.PENDING;
		/** The save time read by open, in epoch milliseconds. */
		long timestamp;
		/**
		 * Set by the constructor for save, or by a successful open; null otherwise.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads and parses the file. A missing file throws FileNotFoundException and other read
		 * errors IOException; a cancel or an unparsable file only sets the state.
		 */
		void open(Context context, String filename) throws IOException {
			// A cancel made before open leaves the state CANCELLED. The file is still opened, but
			// the loop stops at its first check.
			moveTo(State.RUNNING);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				// Reads in 8 KB chunks and checks for a cancel between them, so a cancel stops
				// reading after at most one more chunk.
				for (int n = in.read(buffer); n != -1 && state != State.CANCELLED; n = in.read(buffer)) {
					data.write(buffer, 0, n);
				}
			}
			if (state == State.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8));
				// timestamp, shuffleMode, repeatMode, items and currentIndex are required. A
				// missing one throws JSONException and ends in FAILED, as does an unknown enum
				// name through valueOf's IllegalArgumentException.
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				moveTo(State.DONE);
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				moveTo(State.FAILED);
			}
		}

		/** The playlist that open read. */
		Playlist readPlaylist(Context context) {
			// Null unless open reached DONE or the playlist came from the constructor.
			return playlist;
		}

		/** Writes the playlist given to the constructor, with the current time as its save time. */
		void save(Context context, String filename) throws IOException {
			moveTo(State.RUNNING);
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONObject json = toJson(playlist);
				// The save time is added after the fields, under the key timestamp that open
				// requires.
				json.put("timestamp", System.currentTimeMillis());
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				// A JSON error marks FAILED and is rethrown as IOException.
				moveTo(State.FAILED);
				throw new IOException(e);
			}
			moveTo(State.DONE);
		}

		/** A cancel from the main thread is never overwritten. */
		private void moveTo(State next) {
			if (state != State.CANCELLED) {
				state = next;
			}
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean isFailed() {
			return state == State.FAILED;
		}

		boolean isPending() {
			return state == State.PENDING;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			// Enums are passed to put as objects and written in their string form, which fromJson
			// reads back with valueOf. A null field leaves its key out.
			JSONObject json = new JSONObject()
					.put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
					.put("updateMode", playlist.updateMode).put("shuffleMode", playlist.shuffleMode)
					.put("repeatMode", playlist.repeatMode).put("defaultArtist", playlist.defaultArtist)
					.put("defaultAlbum", playlist.defaultAlbum).put("defaultGenre", playlist.defaultGenre)
					.put("imageUrl", playlist.imageUrl).put("description", playlist.description)
					.put("link", playlist.link).put("currentIndex", playlist.currentIndex);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("artist", item.artist).put("album", item.album)
						.put("year", item.year).put("source", item.source));
			}
			return json.put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = text(json, "id");
			playlist.title = text(json, "title");
			playlist.folder = text(json, "folder");
			// updateMode is optional: an absent key, as a null mode leaves it, reads back as null.
			playlist.updateMode = json.has("updateMode") ? UpdateMode.valueOf(json.getString("updateMode")) : null;
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.defaultArtist = text(json, "defaultArtist");
			playlist.defaultAlbum = text(json, "defaultAlbum");
			playlist.defaultGenre = text(json, "defaultGenre");
			playlist.imageUrl = text(json, "imageUrl");
			playlist.description = text(json, "description");
			playlist.link = text(json, "link");
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject entry = items.getJSONObject(i);
				AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"), text(entry, "description"),
						AudioItem.Source.valueOf(entry.getString("source")));
				item.artist = text(entry, "artist");
				item.album = text(entry, "album");
				item.year = text(entry, "year");
				playlist.items.add(item);
			}
			// currentIndex is restored as stored, without checking it against the item count.
			playlist.currentIndex = json.getInt("currentIndex");
			return playlist;
		}

		/** A key that put left out because its value was null reads back as null. */
		private static String text(JSONObject json, String key) throws JSONException {
			return json.has(key) ? json.getString(key) : null;
		}
	}
}
