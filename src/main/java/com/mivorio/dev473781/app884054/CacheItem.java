/*
 * Mutable record of one cached URI: its state, downloaded flag, file path and progress.
 * AudioCacheMap sets these fields under its lock and writes them to the cache file.
 */
package com.mivorio.dev473781.app884054;

/**
 * One entry of an {@link AudioCacheMap}, keyed by its audio URI. downloaded marks a file on disk
 * at fileName; state is the last event seen for the URI.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Shared by every lookup miss, so callers must not change it.
	 */
	private static final CacheItem EMPTY = new CacheItem("");

	final String uri;
	CacheState state = CacheState.NONE;
	boolean downloaded;
	/**
	 * Starts as "" rather than null, because DataOutputStream.writeUTF cannot write null.
	 */
	String fileName = "";
	int progress;

	CacheItem(String uri) {
		this.uri = uri;
	}

	/** Stands for every unknown URI: state NONE, not downloaded, an empty fileName. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
