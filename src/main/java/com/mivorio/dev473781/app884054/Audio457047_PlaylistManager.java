/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, and
 * reports each outcome as a local broadcast whose action begins with ACTION_PREFIX. onHandleIntent
 * picks the work by intent action: LOAD goes through loadPlaylist, EXPAND builds a new playlist
 * from four string-array resources, and SAVE writes currentPlaylist through savePlaylist. Each
 * step records a PlaylistStatus in the volatile field and in private shared preferences, so the
 * static isLoading, isSaving and getStatus helpers can read it from other components. CANCEL is
 * acted on in onStartCommand on the main thread, which flags the loader and expander that the
 * worker checks once its current work returns.
 */
package com.mivorio.dev473781.app884054;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio457047_PlaylistManager extends IntentService {

	public Audio457047_PlaylistManager() {
		super("Audio457047_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a max age of 0. loadPlaylist applies the age check only when the
	 * max age is above 0, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent("com.mivorio.dev473781.app884054.Audio457047.PlaylistManager.action.LOAD", null, context, Audio457047_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME", filename); // mandatory string

		intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // optional long (zero to check one time only)
		
		return intent;
	}
	
	/**
	 * Must equal the action string used in createLoadIntent, or onHandleIntent ignores LOAD
	 * requests.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev473781.app884054.Audio457047.PlaylistManager.action.LOAD";

	// broadcast receiver stuff

	private static final String ACTION_PREFIX = "com.mivorio.dev473781.app884054.Audio457047.PlaylistManager.";
	/**
	 * Set in onCreate, which runs before any onHandleIntent call, so every broadcast path can use
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;

	// volatile means that you can change it from any thread
	// task might be cancelled and it won't let the thread cache the value locally
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread; this class only
	 * ever sets it to true.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives this service instance and is shared by every caller of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The prefix without its trailing dot, e.g. "...Audio457047.PlaylistManager." becomes
	 * "...Audio457047.PlaylistManager".
	 */
	private static final String PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	private static final String STATUS_KEY = "STATUS";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
		return;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus s = getStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus s = getStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; only setStatus writes the key, always as
	 * an enum name, so valueOf finds a match.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While saving, the loader is left running so the file write can finish; otherwise a running
	 * or pending loader is marked CANCELLED. An active expander is cancelled in both cases.
	 */
	@Override
	public void onDestroy() {
		if (status == PlaylistStatus.SAVING) {
			// allow playlist save to finish
		} else {
			if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// Set before the filename is validated, so isLoading reports true for the whole
				// attempt.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME");
				// The one-day default (1000 * 60 * 60 * 24 = 86,400,000 ms) applies only when the
				// extra is absent; createLoadIntent always supplies 0.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// if playlist succeeded but we are actually cancelled anyway - do not return the playlist
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancellation is checked only after loadPlaylist returns, so a playlist
						// read successfully is dropped here, even though loadPlaylist may already
						// have passed it to AudioService.onPlaylistLoaded.
						setStatus(PlaylistStatus.CANCELLED_LOADING);	
						broadcastError(filename, null);
					} else {
						// The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						// It is sent so receivers can tell why nothing loaded.
						if (playlist == null) {
							Intent i = new Intent();
							i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(i);
						} else {
							// save current playlist and notify interested parties
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast goes out, so a receiver calling
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								i.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME", filename);
								i.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						}
					}
				}

			} else if ("com.mivorio.dev473781.app884054.Audio457047.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Takes a local snapshot so a concurrent setCurrentPlaylist cannot change which
				// playlist is expanded; its id is kept for the error broadcasts.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					// no playlist to expand!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String originalPlaylistId = originalPlaylist.id;

					// get data resource ids
					final int filesResId = intent.getIntExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILES_RES_ID", 0);
					// Callers must supply all four ids; the default 0 is not a valid resource id,
					// so getStringArray would throw Resources.NotFoundException.
					final int titlesResId = intent.getIntExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// save after expanding flag
					String filename = intent.getStringExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME");
					// A null filename still passes the empty-string test, so with the flag set
					// savePlaylist is reached and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist playlist = null;
					// if we are already cancelled - do not expand the playlist
					if (cancelled) {
						// Checked before the expander exists; if cancelled, no expansion is
						// attempted and the handler returns at once.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources == null) {
							playlist = null;
						} else {
							// Kept in a field so onStartCommand and onDestroy can cancel it from
							// another thread while expand runs.
							this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copies the metadata that the constructor does not take from the
								// original playlist.
								this.expander.defaultArtist = originalPlaylist.defaultArtist;
								this.expander.imageUrl = originalPlaylist.imageUrl;
								this.expander.description = originalPlaylist.description;
								this.expander.link = originalPlaylist.link;

								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						}
					}

					// onStartCommand or onDestroy may have cancelled the expander during expand,
					// so a built playlist is discarded in that case.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						} else {
							// AudioService receives the expanded playlist, which becomes current
							// below.
							setStatus(PlaylistStatus.EXPANDED);

							// notify service of the playlist
							AudioService.onPlaylistExpanded(playlist);

							// notify interested parties
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Made current before the broadcast, so receivers reading
								// getCurrentPlaylist get the expanded playlist.
								currentPlaylist = playlist;
								i.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(i);
							}

							// Runs after the EXPANDED broadcast; the status then moves on to
							// SAVING and ends at SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
					}
				}
			} else if ("com.mivorio.dev473781.app884054.Audio457047.PlaylistManager.action.SAVE".equals(action)) {

				// Marking SAVING here makes onDestroy leave the loader alone; savePlaylist sets it
				// again only when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);

				// save current playlist
				String filename = intent.getStringExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current at this moment; when there is none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev473781.app884054.Audio457047.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Every path
	 * except cancel sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Time is read before the file is opened, so the age is measured against the start
				// of the load.
				long nowMilliSecs = System.currentTimeMillis();
				this.loader.open(this, filename);

				if (this.loader.isCancelled() || this.loader.isFailed()) {
					playlist = null;
					if (this.loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: now 10,000 and timestamp 4,000 give an age of 6,000; with a max age
					// of 5,000 the file is STALE. A negative age, from a timestamp in the future,
					// is also STALE.
					long ageMilliSecs = nowMilliSecs - loader.timestamp;
					if (maxAgeMillis > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMillis)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the field, so a CANCEL arriving during the save marks this saving loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent i = new Intent();
					i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, while onHandleIntent handles queued intents
	 * one at a time; handling CANCEL here lets it reach work that is already running. The super
	 * call still queues the intent, which later reaches the empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.mivorio.dev473781.app884054.Audio457047.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// let any worker threads know that they have been cancelled
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED; 
				}

				if (this.expander != null) {
					this.expander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// set member variable and store so that other classes can find out status
		SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString(STATUS_KEY, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Sends the status held in the field, so callers must set the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_PREFIX + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
}
