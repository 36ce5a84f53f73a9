/*
 * Repeats the tick through a main-looper Handler, and the loop reschedules itself after each run.
 */
package com.mivorio.dev473781.app884054;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start and stop. */
final class BlinkTimer {

	private static final int PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	};

	BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Does nothing while already running. */
	void start() {
		if (!running) {
			running = true;
			// The first tick comes one full period after start, not at once.
			handler.postDelayed(loop, PERIOD_MILLIS);
		}
	}

	void stop() {
		running = false;
		// removeCallbacks drops the pending run, so on the main thread no tick fires after stop
		// returns.
		handler.removeCallbacks(loop);
	}
}
