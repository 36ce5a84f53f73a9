/*
 * Runs playlist jobs on a background worker thread: loading a playlist from a file, expanding the
 * current playlist from string-array resources, and saving it back to a file. Each step records a
 * status name in private SharedPreferences and announces its outcome through local broadcasts.
 * LOAD, EXPAND and SAVE intents are handled one at a time in onHandleIntent. CANCEL is caught
 * earlier in onStartCommand, which sets a flag and marks the active loader or expander as
 * cancelled. The playlist from the last successful load or expansion sits in a static field that
 * EXPAND and SAVE both work from, so one of those must run first, or setLoadedPlaylist must be
 * called.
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

public class Audio457043_PlaylistManager extends IntentService {
	/**
	 * Every request action and broadcast action starts with this prefix, while the extras use a
	 * shorter prefix of their own.
	 */
	public  static final String ACTION_PREFIX = "com.mivorio.dev473781.app884054.Audio457043.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev473781.app884054.Audio457043.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * This field is static, so it outlives each service instance and other classes in the package
	 * can reach it. Only a successful load or expansion, or setLoadedPlaylist, replaces it.
	 */
	private static Playlist loadedPlaylist;

	static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
	}

	public static String getActionPrefix() {
    return ACTION_PREFIX;
	}

	/**
	 * If no status has been stored yet, this returns UNKNOWN. The stored string is turned back
	 * into an enum with valueOf, so it must be a PlaylistStatus name as written by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns null when the load is cancelled or failed, the file is stale or missing, or an IO
	 * error occurs. All but a cancel set a status.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		try {
			final long startTimeMillis = System.currentTimeMillis();
      loader.open(this, filename);
			if (loader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isFailed())
				return null;
			// Age is measured from when the open began. For example, a timestamp 30 minutes old
			// gives 1,800,000 ms, which passes the default one-day limit. A timestamp in the
			// future gives a negative age, which is rejected unless the limit is non-positive.
			final long age = startTimeMillis - loader.timestamp;
			// A non-positive maximum age accepts a playlist of any age
			if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
        // The playlist is read only after the age check passes. AudioService hears about it before
        // onHandleIntent stores it in loadedPlaylist and broadcasts.
        final Playlist playlist = loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
			}
			setStatus(PlaylistStatus.STALE);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * EXPANDING counts as both loading and saving, so during an expansion isLoading and isSaving
	 * both return true.
	 */
	static boolean isLoading(ContextWrapper aContextWrapper) {
		final PlaylistStatus status = readStatus(aContextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper aContextWrapper) {
		final PlaylistStatus status = readStatus(aContextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper aContextWrapper) {
		final PlaylistStatus status = readStatus(aContextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	public Audio457043_PlaylistManager() {
		super("Audio457043_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast goes through this manager, and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A running or pending load is stopped by setting
		// its state field directly, while the expander is cancelled through its cancel method.
		if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isRunning() || loader.isPending())
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
		}
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
        expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread while the worker may be busy, so a cancel can reach a
			// job in progress. The CANCEL intent is still passed to super and queued, but
			// onHandleIntent does nothing with it. The cancelled flag is never reset, so it stays
			// set for the rest of this instance's life.
			if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus newStatus) {
    // The in-memory status feeds broadcastError and the NOT_LOADED extra. commit writes
    // synchronously, so readStatus on another thread sees the new value once this returns.
    this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
        edit.putString(PREFS_STATUS, newStatus.name());
        edit.commit();
			}
		}
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// If the playlist or filename is missing, the status becomes ERROR_SAVING and an error is
		// broadcast, and that broadcast may carry no filename.
		if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
			return;
		}
    setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
			final Intent loadedIntent = new Intent();
			loadedIntent.setAction(ACTION_LIST_SAVED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(loadedIntent);
		} catch (IOException e) {
			e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
		}
	}

  private void broadcastError(String filename, String oldPlaylistId) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status is read here, so every caller sets it before calling this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (oldPlaylistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// LOADING is recorded before the filename is checked, so even a bad request
				// briefly shows as loading.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, playlists older than one day are treated as stale.
				// buildLoadIntent passes 0, which accepts a playlist of any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename,
						maxAgeMillis);
				// A cancel seen after loadPlaylist returns overrides its result, even when a
				// playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_LIST_NOT_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status is STALE, NOT_FOUND or ERROR_LOADING.
					loadedIntent.putExtra(EXTRA_STATUS, status.name());
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadedIntent);
					return;
				}
				if (playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_LIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// loadedPlaylist is set before the broadcast goes out, so receivers can fetch
					// the playlist with getLoadedPlaylist.
					loadedPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}

			} else if (action != null && ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
        final Playlist oldPlaylist = loadedPlaylist;
				Playlist newPlaylist = null;
				if (oldPlaylist != null) {
          final String oldPlaylistId = oldPlaylist.id;
					// All four resource IDs default to 0 when absent. They are passed straight to
					// getStringArray, so the caller must supply each one.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save after expanding. A null filename with
					// the flag set still tries the save, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));
          // The cancel flag is checked before any resources are read, so a cancel that arrived
          // earlier stops the work at this point.
          if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
            final Resources res = getResources();
						if (res != null) {
              // The new playlist keeps the old ID and title, and it is produced by expand followed
              // by build on the given arrays.
              expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
              if (expander != null) {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res
                    .getStringArray(descriptionsResId);
                final String[] types = res.getStringArray(typesResId);
                // Carries index, shuffle and repeat over so playback state survives the
                // expansion.
                expander.currentIndex = oldPlaylist.currentIndex;
                expander.shuffleMode = oldPlaylist.shuffleMode;
                expander.repeatMode = oldPlaylist.repeatMode;
                newPlaylist = expander.expand(files, titles,
                    descriptions, types).
                    build();
              }
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the new playlist before loadedPlaylist switches to
						// it.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_LIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = newPlaylist;
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						// The save runs in the same intent, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
              savePlaylist(newPlaylist, filename);
            }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}

				} else {
					// With nothing loaded there is nothing to expand, so the error broadcast
					// carries neither a filename nor a playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // SAVE always writes the shared loaded playlist; when none is loaded, savePlaylist reports
        // ERROR_SAVING.
        final Playlist playlist = loadedPlaylist;
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

  /**
   * Request actions that onHandleIntent and onStartCommand compare against the incoming intent's
   * action.
   */
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  public static final String EXTRA_FILENAME = "com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev473781.app884054.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev473781.app884054.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev473781.app884054.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev473781.app884054.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev473781.app884054.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev473781.app884054.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev473781.app884054.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.mivorio.dev473781.app884054.PlaylistManager.extra.STATUS";
  /**
   * Broadcast actions sent through LocalBroadcastManager to report outcomes.
   */
  public static final String ACTION_LIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String ACTION_LIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_LIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_LIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * These volatile fields are written on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	static Intent buildLoadIntent(Context context, String filename) {
		// Builds an explicit intent aimed at this service; it is not started here.
		final Intent loadIntent = new Intent(Audio457043_PlaylistManager.ACTION_LOAD,
				null, context, Audio457043_PlaylistManager.class);
		loadIntent.putExtra(Audio457043_PlaylistManager.EXTRA_FILENAME, filename);
    // A maximum age of 0 turns off the freshness check, so a saved playlist of any age is loaded.
    loadIntent.putExtra(Audio457043_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in an int before it is widened to long.
	 */
	private static final long DAY_MILLISECS = 1000 * 60 * 60 * 24;
}
