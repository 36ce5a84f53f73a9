/*
 * STREAM is the only mode, and the default PodcastPreferences falls back to.
 */
package com.mivorio.dev473781.app884054;

/** How tracks are played; the ordinal is the PLAYER_TYPE extra the screens send. */
public enum PlayerType {
	STREAM
}
