/*
 * Collects local broadcasts for a fixed set of action names under one prefix, keeping them in
 * arrival order until take() removes them. Delivery happens on the main looper, so get() and
 * names() see only what drain() or await() has let run. await() repeats drain-and-check with a
 * short sleep, so broadcasts sent from other threads are picked up. With no names given it listens
 * for the five download broadcasts.
 */
package com.mivorio.dev473781.app884054;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Records the local broadcasts whose actions start with a prefix, as the screens receive them. */
final class Broadcasts extends BroadcastReceiver {
	private final String prefix;
	private final List<Intent> received = new ArrayList<>();

	Broadcasts(String prefix, String... names) {
		this.prefix = prefix;
		IntentFilter filter = new IntentFilter();
		// Each category an intent carries must be in the filter, so adding the default one lets
		// intents that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : names.length > 0 ? names : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
			filter.addAction(prefix + name);
		}
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/** Runs the main looper until nothing is left to run now. */
	void drain() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until a broadcast of that name arrives, for up to ten seconds. */
	Intent await(String name) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Each pass idles the looper, checks, then sleeps 10 ms; after ten seconds the failure
		// lists every name received so far.
		while (System.currentTimeMillis() < end) {
			drain();
			Intent intent = get(name);
			if (intent != null) {
				return intent;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + name + " broadcast; got " + names());
	}

	Intent get(String name) {
		// Returns the earliest match and leaves it in place, so repeated calls return the same
		// intent until take() removes it.
		for (Intent intent : received) {
			if (intent.getAction().equals(prefix + name)) {
				return intent;
			}
		}
		return null;
	}

	/** Removes and returns the broadcasts of that name received so far. */
	List<Intent> take(String name) {
		List<Intent> taken = new ArrayList<>();
		for (Iterator<Intent> it = received.iterator(); it.hasNext(); ) {
			Intent intent = it.next();
			if (intent.getAction().equals(prefix + name)) {
				taken.add(intent);
				// Removing through the iterator avoids a ConcurrentModificationException while the
				// list is being walked.
				it.remove();
			}
		}
		return taken;
	}

	List<String> names() {
		List<String> names = new ArrayList<>();
		for (Intent intent : received) {
			// With prefix "…FileDownloader.broadcast." an action ending in that prefix plus
			// "PROGRESS" gives just "PROGRESS".
			names.add(intent.getAction().substring(prefix.length()));
		}
		return names;
	}
}
