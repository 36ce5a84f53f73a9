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

// Playlist manager IntentService
public class Audio457046_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file name where setStatus writes and getStatus reads the status; both must use
	 * the same name.
	 */
	private static final String DATA_TAG = "com.mivorio.dev473781.app884054.Audio457046.PlaylistManager";
	private static final String APP_ID = "com.mivorio.dev473781.app884054";
	/**
	 * Actions and broadcasts share this prefix, and getActionPrefix exposes it for filters. Extras
	 * use a different prefix, so receivers must use these exact keys.
	 */
	private static final String PREFIX = APP_ID+".Audio457046.PlaylistManager.";

	// actions
	private static final String ACTION_LOAD = PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = PREFIX+"action.CANCEL";
	
	// broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX+"broadcast.ERROR";
	
	// extras
	private static final String EXTRA_FILENAME = APP_ID+".PlaylistManager.extra.FILENAME";			// playlist filename
	/**
	 * This default differs by path: createLoadIntent always puts 0 (no limit), while an intent
	 * without this extra gets 24 hours in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = APP_ID+".PlaylistManager.extra.MAX_AGE_MILLISECS";	// max age in milliseconds for playlist file to be considered valid;
																					//		0 or less = no age limit
	private static final String EXTRA_STATUS = APP_ID+".PlaylistManager.extra.STATUS";	
	private static final String EXTRA_FILES_RES_ID = APP_ID+".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = APP_ID+".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = APP_ID+".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = APP_ID+".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = APP_ID+".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = APP_ID+".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// broadcast manager for sending broadcasts to Activities
	private LocalBroadcastManager broadcastManager;
	
	// status stuff
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// to control playlist reading and expanding
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only onStartCommand sets this, and nothing here resets it.
	 */
	private volatile boolean cancelled;
	
	// the playlist most recently loaded or expanded by this service, shared with other components in the same process
	private static Playlist sharedPlaylist;
	
	// used to construct intent for playlist load
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio457046_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// 0 means no age limit, so loads started from this intent are never marked STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	// constructor with name for worker thread
	public Audio457046_PlaylistManager() {
		super("Audio457046_PlaylistManager");
	}

	// load playlist and return resulting Playlist object or null if there was a problem
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field, not a local, so onStartCommand and onDestroy can cancel it from
		// another thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// load playlist file
				long nowMillisecs = System.currentTimeMillis();
				// Age is measured from before the load starts, not after it ends.
				loader.open(this, fileName);
				
				// return null if loading was cancelled or failed
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// check for stale playlist if caller asked us to
				long ageMillisecs = nowMillisecs - loader.timestamp;
				// Example: max age 86,400,000 (24 hours) and a file modified 25 hours ago gives
				// age 90,000,000, so STALE and null is returned. A negative age means a
				// modification time in the future, which also counts as stale.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					// playlist is more than a certain age or wrong clock (stale)
					setStatus(PlaylistStatus.STALE);
					
				} else {
					// playlist is recent enough to satisfy caller, so OK
					playlist = loader.readPlaylist(this);	// get playlist object
					setStatus(PlaylistStatus.FRESH);
					
					// hand the loaded playlist to the audio service
					AudioService.onPlaylistLoaded(playlist);
				}
				
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null on stale file, exception, cancel or loader failure. On cancel the status is left as
		// the caller set it.
		return playlist;
	}

	// set status in shared preferences so others in this process can see it
	private void setStatus(PlaylistStatus aStatus) {
		// remember status
		status = aStatus;
		
		// save in shared preferences so other activities in this same process can see status
		SharedPreferences mSharedPreferences = getSharedPreferences(DATA_TAG, Context.MODE_PRIVATE);
		if (mSharedPreferences != null) {
			SharedPreferences.Editor mSharedPreferencesEditor = mSharedPreferences.edit();
			if (mSharedPreferencesEditor != null) {
				mSharedPreferencesEditor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				mSharedPreferencesEditor.commit();
			}
		}
	}
	
	// broadcast error intent with status, optional fileName and optional playlistId attached as extras
	private void broadcastError(String fileName, String playlistId) {
		Intent mIntent = new Intent();
		mIntent.setAction(BROADCAST_ERROR);
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus before this.
		mIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			mIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			mIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(mIntent);
	}
	
	// method for others in this PROCESS to get status via shared preferences
	static PlaylistStatus getStatus(ContextWrapper aContext) {
		// initialize result
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// get status from shared preferences
		SharedPreferences mSharedPreferences = aContext.getSharedPreferences(DATA_TAG, Context.MODE_PRIVATE);
		if (mSharedPreferences != null && mSharedPreferences.contains("STATUS")) {
			// The stored name must match a PlaylistStatus constant, or valueOf throws
			// IllegalArgumentException. Renaming a constant breaks reading a status saved under
			// the old name.
			status = PlaylistStatus.valueOf(mSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		// return status
		return status;
	}
	
	// method for other components to get the current Playlist object that we are using to cache either
	// a loaded or loaded and expanded Playlist object.  Intended for same-process, same life-cycle components.
	static Playlist getSharedPlaylist() {
		// Null until a load or expand succeeds or setSharedPlaylist is called.
		return sharedPlaylist;
	}
	
	// convenience methods for card activity to use
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads preferences rather than the service field, so this works with no service instance
		// running.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// get action prefix string so we can make filters in code
	static public String getActionPrefix() {
		return PREFIX;
	}

	// set shared playlist object
	static void setSharedPlaylist(Playlist aPlaylist) {
		sharedPlaylist = aPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// create broadcast manager object
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// clear loader task if there is one
		if (status != PlaylistStatus.SAVING) {
			// During a save the loader is doing the writing, so it is not cancelled here. The
			// expander is cancelled in every state.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		// clear expander task if there is one
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {	// load playlist
				// set state
				setStatus(PlaylistStatus.LOADING);
				
				// get max age milliseconds for playlist to be considered valid from intent
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l*60l*60l*24l);	// default is 24 hours
				
				// load a playlist from file and return it
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null or empty name skips loading and reports ERROR_LOADING.
				if (fileName != null && !"".equals(fileName)) {
					Playlist aPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
					
					// gracefully handle user cancelling load or expanding
					if (cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						// Cancel wins even if a playlist was loaded; sharedPlaylist keeps its
						// previous value.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (aPlaylist != null) {
						// broadcast that the playlist was loaded
						if (aPlaylist != null) {
							Intent mIntent = new Intent();
							mIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							mIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getSharedPlaylist get
							// this playlist.
							sharedPlaylist = aPlaylist;
							mIntent.putExtra(EXTRA_FILENAME, fileName);
							mIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
							broadcastManager.sendBroadcast(mIntent);
						}
					} else {	// playlist could not be loaded
						Intent mIntent = new Intent();
						mIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						mIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells the receiver why: NOT_FOUND, STALE or ERROR_LOADING.
						mIntent.putExtra(EXTRA_STATUS, status.name());
						mIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(mIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// set state
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;

				// get shared playlist to expand
				Playlist basePlaylist = sharedPlaylist;
				
				// nothing to expand
				if (basePlaylist == null) {
					// Expanding needs a playlist from an earlier load or from setSharedPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// get playlist ID of base playlist to use in errors
				String playlistId = basePlaylist.id;
				
				// get other stuff out of intent
				int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null name still reads the save flag, and savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(fileName)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				// create expander if we can and expand any playlist item files etc. that we were given
				if (cancelled) {
					// handle user cancelling expander: error to hide from user
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					// get resource objects we need to do the actual work
					Resources resources = getResources();
					if (resources != null) {
						// create expander
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title); 
						if (expander != null) {
							// load the playlist snippet arrays from resources
							String snippetFiles[] = resources.getStringArray(playlistFilesResId);
							String snippetTitles[] = resources.getStringArray(playlistTitlesResId);
							String snippetDescriptions[] = resources.getStringArray(playlistDescriptionsResId);
							String snippetTracktypes[] = resources.getStringArray(playlistTrackTypesResId);
							
							// copy settings of the base playlist to the expander
							expander.defaultArtist = basePlaylist.defaultArtist;
							expander.description = basePlaylist.description;
							expander.defaultAlbum = basePlaylist.defaultAlbum;
							expander.imageUrl = basePlaylist.imageUrl;
							
							// expand base playlist with the snippets to make a new expanded playlist object
							expandedPlaylist = expander.expand(snippetFiles, snippetTitles, snippetDescriptions, snippetTracktypes)
								// return the playlist
								.build();
						}
					}
				}

				// gracefully handle cancel and errors
				if (expander != null && expander.isCancelled()) {
					// handle user cancelling expander: error to hide from user
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Checked before the result, so an expansion cancelled late is discarded even
					// if it produced a playlist.
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// playlist was expanded
					setStatus(PlaylistStatus.EXPANDED);

					// notify the audio service with the expanded playlist
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// send broadcast to activities if we created the playlist OK, whether we are about to save it or not
					if (expandedPlaylist != null) {
						Intent mIntent = new Intent();
						mIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						mIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the base playlist, so a later ACTION_SAVE writes the expanded
						// one.
						sharedPlaylist = expandedPlaylist;
						mIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(mIntent);
					}
					
					// do playlist save if caller asked for it
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so receivers see EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					// playlist expansion failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// set state
				setStatus(PlaylistStatus.SAVING);
				
				// get shared playlist and filename from intent and then try to save
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel is handled in onStartCommand
			}
		}
	}
	
	// save playlist to file and handle all the error conditions and status updates
	private void savePlaylist(Playlist playlist, String fileName) {
		// handle details of playlist saving ourself and update status
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			// set state
			setStatus(PlaylistStatus.SAVING);

			// create loader to do the work
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				// save the playlist
				loader.save(this, fileName);
								
				// set state
				setStatus(PlaylistStatus.SAVED);

				// broadcast that the playlist was saved
				Intent mIntent = new Intent();
				mIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				mIntent.addCategory(Intent.CATEGORY_DEFAULT);
				mIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(mIntent);
				// Skips the error reporting below.
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		// Reached for a null playlist, a null or empty name, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	// handle cancel requests as soon as they arrive, before queued work runs
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handle cancel
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onHandleIntent takes queued intents one at a time on the worker
			// thread, so a cancel queued there would only run after the current work ends. The
			// intent is still passed on to the superclass, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				// remember cancel
				cancelled = true;
				
				// stop task if there is one
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				// stop expanding task if there is one
				if (expander != null) {
					expander.cancel();
				}
				
				// stop
				stopSelf();							
			}
		}
		
		// delegate to superclass
		return super.onStartCommand(intent, flags, startId);
	}
	
}
