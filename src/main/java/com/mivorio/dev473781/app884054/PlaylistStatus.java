/*
 * Covers the three phases a manager moves through, loading, expanding and saving, each with its
 * outcomes.
 */
package com.mivorio.dev473781.app884054;

/**
 * The playlist managers' status. It is stored in shared preferences by name() and read back with
 * valueOf, so a constant must never be renamed.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
