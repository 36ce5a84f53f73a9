/*
 * Checks the Playlist model on playlists of the three 457040 tracks built by tracks(id). It covers
 * how next and previous pick indices under each repeat and shuffle mode, and the three comparisons
 * matches, contentEquals and isSameAs. It also covers lookups by value and how the loader and
 * expander report failure without throwing.
 */
package com.mivorio.dev473781.app884054;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/** The model rules the managers' jobs and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application context = RuntimeEnvironment.getApplication();

	/** The three 457040 tracks. */
	private Playlist tracks(String id) {
		// A null title; only the id and the tracks matter to these tests.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, null);
		return expander.fromResources(context, R.array.Audio457040_track_files, R.array.Audio457040_track_titles,
				R.array.Audio457040_track_descriptions, R.array.Audio457040_track_types).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = tracks("a");
		// With the default repeat mode a fresh playlist gives 0 for both a manual next and a
		// previous.
		assertEquals(0, playlist.next(Playlist.AdvanceType.MANUAL));
		assertEquals(0, playlist.previous());
		playlist.setCurrentIndex(2);
		// At the last index, 2, a manual next stays at 2. An automatic next gives -1 and leaves
		// the current index at 2.
		assertEquals(2, playlist.next(Playlist.AdvanceType.MANUAL));
		assertEquals(-1, playlist.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK changes only automatic advance: it repeats index 2, while previous still steps
		// to 1 and a manual next back to 2.
		assertEquals(2, playlist.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(1, playlist.previous());
		assertEquals(2, playlist.next(Playlist.AdvanceType.MANUAL));

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: automatic next from 2 gives 0, and previous from 0 gives 2.
		assertEquals(0, playlist.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, playlist.previous());
	}

	@Test
	public void shuffleKeepsPositionsAndNextFollowsThePlayOrder() {
		Playlist playlist = tracks("a");
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffle();
		// Shuffling leaves the stored order alone, so position 0 still holds the first track.
		assertEquals("morning.ogg", playlist.getItemKey(0));
		int[] visited = new int[3];
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			visited[i] = playlist.next(Playlist.AdvanceType.MANUAL);
			seen.add(visited[i]);
		}
		assertEquals(3, seen.size());
		// Under ALL_TRACKS the fourth next wraps to the first index visited. Previous then walks
		// back through the play order, visited[2] before visited[1], not through the stored
		// positions.
		assertEquals(visited[0], playlist.next(Playlist.AdvanceType.MANUAL));
		assertEquals(visited[2], playlist.previous());
		assertEquals(visited[1], playlist.previous());
	}

	@Test
	public void matchesComparesIdsContentEqualsItemsAndIsSameAsPlayOrder() {
		Playlist a = tracks("a");
		Playlist b = tracks("a");
		Playlist other = tracks("b");
		// matches compares ids only: a and b share "a", other has "b", and null never matches.
		assertTrue(a.matches(b));
		assertFalse(a.matches(other));
		assertFalse(a.matches(null));

		assertTrue(a.contentEquals(b));
		assertFalse(a.contentEquals(other));
		assertFalse(a.contentEquals("a"));
		b.setCurrentIndex(1);
		// contentEquals also compares the current index, so moving b to index 1 breaks it, and a
		// non-Playlist argument is never equal.
		assertFalse(a.contentEquals(b));

		assertTrue(a.isSameAs(b));
		b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		boolean reordered = false;
		// A shuffle may leave the play order unchanged, so the loop retries up to 50 times until
		// isSameAs sees a new order.
		for (int i = 0; i < 50 && !reordered; i++) {
			b.shuffle();
			reordered = !a.isSameAs(b);
		}
		assertTrue(reordered);

		// Lookups compare values: b's items are other objects than a's
		assertEquals(2, a.indexOf(b.getItem(2)));
		assertEquals(1, a.indexOfUri("rain.ogg"));
		assertEquals(-1, a.indexOf(AudioItem.empty()));
		assertTrue(b.isPlayable(1));
		assertFalse(b.isPlayable(2));
	}

	@Test
	public void loaderAndExpanderFailQuietlyOrWithNull() throws Exception {
		Files.write(context.getFileStreamPath("broken.json").toPath(), "not json".getBytes(StandardCharsets.UTF_8));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(context, "broken.json");
		// open on a file that is not JSON sets the failed state instead of throwing.
		assertTrue(loader.isFailed());

		new Playlist.PlaylistLoader(tracks("a")).save(context, "good.json");
		loader = new Playlist.PlaylistLoader();
		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		// A loader already in CANCELLED stays cancelled through open, even though good.json is a
		// valid saved playlist.
		loader.open(context, "good.json");
		assertTrue(loader.isCancelled());

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("a", null);
		expander.expand(new String[]{"http://127.0.0.1:1/feed.xml"}, new String[]{"t"}, new String[]{"d"}, new String[]{"podcast"});
		// When the podcast entry's feed cannot be fetched, build gives null rather than a
		// playlist.
		assertNull(expander.build());
	}
}
