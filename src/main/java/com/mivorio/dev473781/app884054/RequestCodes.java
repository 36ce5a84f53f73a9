/*
 * Hands out increasing request codes starting at 1; the atomic counter keeps them distinct across
 * threads.
 */
package com.mivorio.dev473781.app884054;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ within the process, so PendingIntents built with them stay apart. */
final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
