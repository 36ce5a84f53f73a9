/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, choosing the job
 * by the action string of each incoming intent. Every step records a PlaylistStatus in a field and
 * in a private SharedPreferences file, so the static helpers can read progress from other
 * components. Results go out as local broadcasts (loaded, not loaded, expanded, saved or error)
 * carrying the file name, playlist id or status name. The static lastPlaylist is set by a
 * successful load, by an expand or by setLastPlaylist, and expand and save both read it, so one of
 * those must come first. A cancel intent is handled on the main thread in onStartCommand by
 * setting flags that the worker checks between steps.
 */
package com.mivorio.dev473781.app884054;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio457045_PlaylistManager extends IntentService {
	// ACTIONS
	private static final String ACTION_PREFIX = Audio457045_PlaylistManager.getActionPrefix();

	// EXTRAS
	private static final String EXTRA_PREFIX = "com.mivorio.dev473781.app884054.PlaylistManager.";

	/**
	 * Every outgoing broadcast action is this prefix plus a suffix such as "PLAYLIST_LOADED" or
	 * "ERROR".
	 */
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Name of the private preferences file that holds the status, so it can be read without a
	 * running service instance.
	 */
	private static final String PREF_NAME = "com.mivorio.dev473781.app884054.Audio457045.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives one service instance and is shared with the getters and setters below
	 * for as long as the process lives.
	 */
	private static Playlist lastPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy touch them on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent; a new service instance starts with false.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The SAVE and CANCEL branches compare against full literals that equal this prefix plus
	 * "action.SAVE" or "action.CANCEL", so changing it means changing those literals too.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev473781.app884054.Audio457045.PlaylistManager.";
	}

	public Audio457045_PlaylistManager() {
		super("Audio457045_PlaylistManager");
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it reflects the last status written
	 * even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status != null && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status != null && (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 makes onHandleIntent skip the staleness test, so the stored playlist is read
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, ctx,
				Audio457045_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader field holds the saver created in savePlaylist, and it
		// is left alone here.
		if (status != PlaylistStatus.SAVING && (playlistLoader != null)
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// Cancel the loading of the Playlist
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((playlistExpander != null)
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Dispatches on the action: LOAD, EXPAND and SAVE do work, and CANCEL is a no-op because
		// its flags were already set in onStartCommand.
		if (intent != null) {
			String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Without the extra, the default max age is one day: 24*60*60*1000 = 86,400,000
				// ms.
				String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// A zero max age specifies that staleness should be ignored
				long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000);

				// Determine whether to attempt to load the Playlist
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// Attempt to load the Playlist if it's not stale
				Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
				// Cancellation may arrive while open or readPlaylist is running, so it is checked
				// after the load and takes precedence over any result.
				if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
					// The task has been cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (loadedPlaylist != null) {
					// Broadcast the fresh Playlist
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PREFIX
								+ "PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// lastPlaylist is replaced before sending, so receivers that call
						// getLastPlaylist see the new playlist.
						lastPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(
								Audio457045_PlaylistManager.EXTRA_PREFIX + "FILENAME",
								fileName);
						broadcastIntent.putExtra(
								Audio457045_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID",
								loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Broadcast the error when attempting to load the Playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PREFIX
							+ "PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is whatever loadPlaylist left, usually STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(
							Audio457045_PlaylistManager.EXTRA_PREFIX + "STATUS",
							status.name());
					broadcastIntent.putExtra(
							Audio457045_PlaylistManager.EXTRA_PREFIX + "FILENAME",
							fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist listToBroadcast = null;
				Playlist expandedList = null;
				String playlistId = null;
				boolean savePlaylist = false;

				// Expansion always works on the static last playlist; the intent supplies only
				// resource ids and save options.
				playlist = lastPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;

					// Get all the required resource IDs for the Playlist
					int filesResId = intent.getIntExtra(
							Audio457045_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID",
							0);
					int titlesResId = intent.getIntExtra(
							Audio457045_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID",
							0);
					int descriptionsResId = intent.getIntExtra(
							Audio457045_PlaylistManager.EXTRA_PREFIX
									+ "DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra(
							Audio457045_PlaylistManager.EXTRA_PREFIX
									+ "TRACK_TYPES_RES_ID",
							0);

					String fileName = intent.getStringExtra(
							Audio457045_PlaylistManager.EXTRA_PREFIX + "FILENAME");
					// A missing file name (null) still passes this test; savePlaylist then rejects
					// it and broadcasts ERROR_SAVING.
					savePlaylist = !"".equals(fileName)
							&& intent.getBooleanExtra(
									Audio457045_PlaylistManager.EXTRA_PREFIX
											+ "SAVE_AFTER_EXPANDING",
									false);

					if (cancelled) {
						// The task has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						// Expand all the Playlist Resources
						// Get the Playlist's Android resources
						Resources resources = this.getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (playlistExpander != null) {
								// Get the Playlist files/titles/descriptions
								// Resources
								String[] trackFiles = resources
										.getStringArray(filesResId);
								String[] trackTitles = resources
										.getStringArray(titlesResId);
								String[] trackDescriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// Always use the Playlist's asset folder
								playlistExpander.assetPath = playlist.folder;

								expandedList = playlistExpander.expand(trackFiles, trackTitles,
										trackDescriptions, trackTypes).build();
							}
						}
					}

					// A cancel delivered during expand marks the expander cancelled, and that
					// outcome replaces both success and error.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						// The task has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								playlistId);
						return;
					}

					if (expandedList == null) {
						// Didn't expand the Playlist - broadcast the error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						listToBroadcast = null;
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						listToBroadcast = expandedList;

						// AudioService gets the expanded list before the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedList);
					}

					// Broadcast the fresh Playlist
					if (listToBroadcast != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(ACTION_BROADCAST_PREFIX
										+ "PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = listToBroadcast;
						broadcastIntent.putExtra(
								Audio457045_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID",
								listToBroadcast.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the EXPANDED broadcast, and it overwrites the persisted
					// status with SAVING and then SAVED or ERROR_SAVING.
					if (savePlaylist && (listToBroadcast != null)) {
						// Save the expanded Playlist
						savePlaylist(listToBroadcast, fileName);
					}
				} else {
					// No Playlist to expand - broadcast the error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev473781.app884054.Audio457045.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever lastPlaylist currently holds; null is reported as ERROR_SAVING by
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);

				// Determine the output file name
				String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");

				// Save the Playlist
				savePlaylist(lastPlaylist, fileName);
			} else if ("com.mivorio.dev473781.app884054.Audio457045.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing is done here; cancelling is handled in
				// onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so cancellation reaches a
		// task already running on the worker instead of waiting in the queue behind it.
		if ((intent != null)
				&& "com.mivorio.dev473781.app884054.Audio457045.PlaylistManager.action.CANCEL".equals(intent
						.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service triggers onDestroy, which repeats the cancellation on any
			// loader or expander still pending or running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Assigns the field first so onStartCommand and onDestroy can cancel this loader while open
	 * runs.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}

		Playlist playlist = null;
		try {
			// Load the stored Playlist
			long start = System.currentTimeMillis();
			playlistLoader.open(this, fileName);
			if (playlistLoader == null || playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				// Loading was cancelled or failed
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Age of the stored copy, for example a start of 1,000,000 and a timestamp of 400,000
			// give 600,000 ms, well under the one-day default, so it is read as FRESH.
			long diff = start - playlistLoader.timestamp;

			// && binds tighter than ||: a max age of zero or less always reads, otherwise the age
			// must lie between 0 and the max, so a timestamp later than now counts as STALE.
			if (maxAgeMillis <= 0 || diff >= 0 && diff <= maxAgeMillis) {
				playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else {
				// A stale file is not read, so null is returned and the caller broadcasts
				// PLAYLIST_NOT_LOADED with status STALE.
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Saves through a PlaylistLoader built around the playlist and reports success or failure by
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// Determine whether to attempt to save the Playlist
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
			// Couldn't save the Playlist - broadcast the error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the field makes the saver the target of later cancel requests.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			// Save the Playlist
			playlistLoader.save(this, fileName);

			// Saved Playlist successfully, send broadcast intent
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCAST_PREFIX
					+ "PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME",
					fileName);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();

			// Couldn't save the Playlist - broadcast the error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws if the stored string
	 * names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The field feeds broadcastError and PLAYLIST_NOT_LOADED broadcasts, while the preference
	 * feeds readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a readStatus call right after sees the new
				// value.
				edit.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PREFIX
				+ "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS",
				status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX
					+ "FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent
					.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
							playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
