/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and rejects it as stale when it is older than a maximum age. An expand
 * builds a new playlist from four resource string arrays plus the metadata of the shared playlist.
 * A save writes a playlist to a file. The static sharedPlaylist passes the result from step to
 * step: load and expand set it, and expand and save read it, so an expand or save needs a prior
 * load or setSharedPlaylist call. Each status change goes to a field and to shared preferences, so
 * the static helpers can query it without the service instance.
 */
package com.mivorio.dev473781.app884054;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Subclasses IntentService, so onHandleIntent runs on a single background thread and queued
 * intents are handled strictly in arrival order.
 */
public class Audio457048_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
	 * mirrors the value that setStatus stores in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and checked by the worker before and after the
	 * long steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current load or save so that a cancel or onDestroy can reach it from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives this service instance and can be read by other components through
	 * getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	
	// Overridden methods
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish, but a pending or running load is cancelled by setting
		// its state directly.
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loader, unless it is saving
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
	    // The expander is cancelled whatever the status is.
	    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is one day; createLoadIntent passes 0, which turns off
				// the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename ends the job with ERROR_LOADING, and the error
				// broadcast then carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // This check follows the read, so a cancel that arrives during loading discards
                // even a playlist that was read successfully.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                				|| (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                	// Broadcast the loaded playlist
                	if (playlist != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist itself is not put in the intent; receivers fetch it through
                        // getSharedPlaylist, which is set here before sending and matches the id
                        // extra.
                        sharedPlaylist = playlist;
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(outIntent);
                	}
                } else {
                	// The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                	// ERROR_LOADING, so receivers tell the cause apart by EXTRA_STATUS.
                	Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra(EXTRA_STATUS, status.name());
                    outIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(outIntent);
                }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist left by an earlier load or by
				// setSharedPlaylist; without one, the job fails at once.
				Playlist inPlaylist = sharedPlaylist;
				String inPlaylistId = null;
				if (inPlaylist != null) {
					inPlaylistId = inPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String outFilename = null;
				// All four resource ids must be supplied; a missing extra reads as 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				outFilename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this test because "".equals(null) is false; savePlaylist
				// then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(outFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				final Playlist playlist;
				// This cancel check comes before the expansion, so a cancel that is already set
				// skips the resource reads.
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inPlaylist.id);
					return;
				} else {
					// Expand the playlist
					playlist = expandPlaylist(inPlaylist, 
												filesResId, 
												titlesResId, 
												descriptionsResId, 
												trackTypesResId);
				}
				// Catches a cancel that was delivered through the expander while expand was
				// running.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the playlist before any broadcast receiver can
					// react.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						// Broadcast the expanded playlist
	                	Intent outIntent = new Intent();
	                    outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    sharedPlaylist = playlist;
	                    outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcastManager.sendBroadcast(outIntent);
	            	}
					// Saving sets SAVING and then SAVED or ERROR_SAVING, which overwrites the
					// EXPANDED status.
					if (saveAfterExpanding) savePlaylist(playlist, outFilename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, inPlaylistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before the save starts so that onDestroy sees SAVING and does not cancel the
				// loader that does the writing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		// A cancel is handled here because onStartCommand runs on the main thread at once,
    		// while onHandleIntent would only see the intent after the current job ends.
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    			}
    			if (playlistExpander != null) playlistExpander.cancel();
    			stopSelf();
    		}
    	}
		// The super call still queues the intent, including a cancel intent, which onHandleIntent
		// then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
	
	public Audio457048_PlaylistManager() {
		// This name is given to the worker thread.
		super("Audio457048_PlaylistManager");
	}
	
	/**
	 * An expansion also counts as loading.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * An expansion counts as saving because it may end with a save.
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the status from preferences, so it works from any component and gives UNKNOWN when no
	 * job has ever set a status.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Lets callers provide the playlist for an expand or save job without loading it first.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio457048_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check, so the file is read whatever its
		// timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/** Returns the prefix of this manager's action and broadcast names */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * commit writes synchronously, so getStatus on another thread sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the status left
	 * unchanged when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;
		try {
			// The clock is read before open, so the age is measured from when the load began.
			long currentMillis = System.currentTimeMillis();
			playlistLoader.open(this, filename);
			// Only continue if the load wasn't cancelled and didn't fail
			if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
				// Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before now,
				// age exceeds the limit and the result is STALE; a timestamp in the future gives a
				// negative age, which is also STALE.
				long ageMillis = currentMillis - playlistLoader.timestamp;
				if (maxAgeMillis > 0l && (ageMillis < 0l || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	    } catch (FileNotFoundException e) {
	    	setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_LOADING);
	    }
		
		// If the loader was cancelled, the status stays as the caller set it.
		return null;
	}
	
	/**
	 * Builds a new playlist with the input's id and title, copies its description, artist, image
	 * and genre, and then adds the entries from the four string arrays.
	 */
	private Playlist expandPlaylist(Playlist inPlaylist, 
										int filesResId, 
										int titlesResId, 
										int descriptionsResId,
										int trackTypesResId) {
		if (inPlaylist == null) return null;
		
		Resources resources = getResources();
		if (resources == null) return null;
		
		playlistExpander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
		if (playlistExpander == null) return null;
		
		String[] filenames = resources.getStringArray(filesResId);
		String[] titles = resources.getStringArray(titlesResId);
		String[] descriptions = resources.getStringArray(descriptionsResId);
		String[] trackTypes = resources.getStringArray(trackTypesResId);
		
		playlistExpander.description = inPlaylist.description;
		playlistExpander.defaultArtist = inPlaylist.defaultArtist;
		playlistExpander.imageUrl = inPlaylist.imageUrl;
		playlistExpander.defaultGenre = inPlaylist.defaultGenre;
		
		return playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing the field lets a cancel intent reach the saving loader, while onDestroy leaves
		// it alone because the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_SAVED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(EXTRA_FILENAME, filename);
	        broadcastManager.sendBroadcast(intent);
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
	    }
	}
	
	/**
	 * Sends the current status field, so callers must set the status before they call this.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio457048_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio457048_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(Audio457048_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(Audio457048_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
	}
	
	// Constants
	
	private static final String ACTION_PREFIX = "com.mivorio.dev473781.app884054.Audio457048.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions, so receivers should use these constants rather
	 * than build keys themselves.
	 */
	private static final String EXTRAS_PREFIX = "com.mivorio.dev473781.app884054.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev473781.app884054.Audio457048.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
		
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = EXTRAS_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRAS_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "extra.PLAYLIST_ID";
    
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
}
// End Audio457048_PlaylistManager
