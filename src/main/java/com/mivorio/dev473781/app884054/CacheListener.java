/*
 * Groups the cache's callback types; ItemListener gets a URI and its new CacheState after each
 * change.
 */
package com.mivorio.dev473781.app884054;

/** Holds the listener types of the audio cache. */
public interface CacheListener {

	interface ItemListener {
		void onItemStatus(String fromUri, CacheItem.CacheState state);
	}
}
