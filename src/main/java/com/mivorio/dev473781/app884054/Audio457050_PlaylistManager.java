/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, keyed
 * by the intent action, and reports each outcome through local broadcasts. The playlist being
 * worked on is kept in the static currentPlaylist: a load sets it, an expand reads and replaces
 * it, and a save writes it out. So a load, or setCurrentPlaylist, has to come before an expand or
 * a save. Each step records a PlaylistStatus both in a field and in shared preferences, so other
 * components can query progress through the static status helpers. A cancel intent is handled on
 * the main thread and flags the running loader or expander.
 */
package com.mivorio.dev473781.app884054;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev473781.app884054.Playlist.PlaylistExpander;
import com.mivorio.dev473781.app884054.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio457050_PlaylistManager extends IntentService
{
	private static final String															PREFIX 							= getPrefix();
	/**
	 * 24*60*60*1000 = 86,400,000 ms, used as the maximum file age when a load intent carries no
	 * max-age extra.
	 */
	private static final long															DAY_IN_MILLISECS				= 24*60*60*1000;
	private static final String															SHARED_PREFS_NAME				= "com.mivorio.dev473781.app884054.Audio457050.PlaylistManager";
	private static final String															SHARED_PREFS_KEY_STATUS			= "STATUS";
	
	public static final String															BROADCAST_PLAYLIST_LOADED		= PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String															BROADCAST_PLAYLIST_NOT_LOADED	= PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String															BROADCAST_PLAYLIST_EXPANDED		= PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String															BROADCAST_PLAYLIST_SAVED		= PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String															BROADCAST_ERROR					= PREFIX + "broadcast.ERROR";
	public static final String															EXTRA_FILENAME					= "com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME";
	public static final String															EXTRA_STATUS					= "com.mivorio.dev473781.app884054.PlaylistManager.extra.STATUS";
	public static final String															EXTRA_PLAYLIST_ID				= "com.mivorio.dev473781.app884054.PlaylistManager.extra.PLAYLIST_ID";
	public static final String															EXTRA_FILES_RES_ID				= "com.mivorio.dev473781.app884054.PlaylistManager.extra.FILES_RES_ID";
	public static final String															EXTRA_TITLES_RES_ID				= "com.mivorio.dev473781.app884054.PlaylistManager.extra.TITLES_RES_ID";
	public static final String															EXTRA_DESCRIPTIONS_RES_ID		= "com.mivorio.dev473781.app884054.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String															EXTRA_TRACK_TYPES_RES_ID		= "com.mivorio.dev473781.app884054.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String															EXTRA_SAVE_AFTER_EXPANDING		= "com.mivorio.dev473781.app884054.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * This key is private, so callers outside this class cannot set it; createLoadIntent puts 0
	 * here, and any other load intent falls back to the one-day default.
	 */
	private static final String															EXTRA_MAX_AGE_MILLISECS			= "com.mivorio.dev473781.app884054.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String															ACTION_LOAD						= "com.mivorio.dev473781.app884054.Audio457050.PlaylistManager.action.LOAD";
	public static final String															ACTION_EXPAND					= "com.mivorio.dev473781.app884054.Audio457050.PlaylistManager.action.EXPAND";
	public static final String															ACTION_SAVE						= "com.mivorio.dev473781.app884054.Audio457050.PlaylistManager.action.SAVE";
	public static final String															ACTION_CANCEL					= "com.mivorio.dev473781.app884054.Audio457050.PlaylistManager.action.CANCEL";
	
	/**
	 * Static so the playlist outlives each service instance and can be read or set through the
	 * static accessors.
	 */
	private static Playlist																currentPlaylist;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy; the persisted copy in
	 * shared preferences is what the static queries read.
	 */
	private volatile PlaylistStatus														status							= PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager														broadcastManager;
	private volatile boolean															cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
	 * and expander while onHandleIntent is using them.
	 */
	private volatile PlaylistLoader														loader;
	private volatile PlaylistExpander													expander;
	
	
	public Audio457050_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio457050_PlaylistManager");
	}
	
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio457050_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
		// loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	public static String getPrefix()
	{
		return "com.mivorio.dev473781.app884054.Audio457050.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast below goes through this manager, so they stay inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(Audio457050_PlaylistManager.this);
	}


	@Override
	public void onDestroy()
	{
		// Loader work is cancelled while loading but not while saving, so a write still in
		// progress is not marked cancelled when the service is torn down.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = PlaylistLoader.State.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	
	static boolean isLoading(ContextWrapper context)
	{
		// EXPANDING counts as loading here and also as saving in isSaving.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static PlaylistStatus getStatus(ContextWrapper context) 
	{
		PlaylistStatus status 	= PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key gives UNKNOWN; a stored string that is not an enum constant name makes
		// valueOf throw IllegalArgumentException.
		if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFS_KEY_STATUS))
			status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	
	private void setStatus(PlaylistStatus status)
	{
		this.status	= status;
		
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) 
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) 
			{
				editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}	
		}
	}
	
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId)
	{ 
		if (intent != null)
		{
			String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time and would not reach this one until the current job ends.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, but onHandleIntent has no branch for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String 			filename 	= intent.getStringExtra(EXTRA_FILENAME);
				// Example: with the default of 86,400,000 ms, a file whose timestamp is 90,000,000
				// ms old is treated as stale and not loaded.
				long 			maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);
				
				// A null or empty name ends the load with ERROR_LOADING and an error broadcast
				// that carries no filename.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
				
				// The cancel check comes before the null check, so a cancelled read is reported as
				// CANCELLED_LOADING rather than as not loaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (playlist == null)
				{
					// The status extra carries whatever loadPlaylist last set, such as NOT_FOUND,
					// STALE or ERROR_LOADING, so receivers can tell why nothing loaded.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes current only on success, so a failed load leaves
						// the previous one in place.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist	unexpandedPlaylist		= null;
				Playlist	expandedPlaylist		= null;
				String 		unexpandedPlaylistId	= null;
				// The expand works on the current playlist, so a load or setCurrentPlaylist must
				// have run first; without one it ends with ERROR_EXPANDING.
				unexpandedPlaylist			= currentPlaylist;
				Resources					resources;
				int							filesResId;
				int							titlesResId;
				int							descriptionsResId;
				int							trackTypesResId;
				String[]					files;
				String[]					titles;
				String[]					descriptions;
				String[]					trackTypes;
				String						filename;
				boolean						saveAfterExpanding		= false;
				
				if (unexpandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				unexpandedPlaylistId	= unexpandedPlaylist.id;
				
				// A missing resource id defaults to 0, which getStringArray cannot resolve, so it
				// throws Resources.NotFoundException.
				filesResId				= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId				= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId			= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename				= intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces saving off even if the flag is set; a null filename
				// keeps the flag, and savePlaylist then fails with ERROR_SAVING.
				saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				}
				else if (unexpandedPlaylist != null) 
				{
					resources = getResources();
					if (resources != null)
					{
						// Retrieve the resources and expand the files and titles in the playlist
						this.expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
						if (expander != null) 
						{

							files			= resources.getStringArray(filesResId);
							titles			= resources.getStringArray(titlesResId);
							descriptions	= resources.getStringArray(descriptionsResId);
							trackTypes		= resources.getStringArray(trackTypesResId);
							// Copy the playlist's settings across to the expander
							expander.assetPath 		= unexpandedPlaylist.folder;
							expander.defaultAlbum 	= unexpandedPlaylist.defaultAlbum;
							expander.defaultArtist	= unexpandedPlaylist.defaultArtist;
							expander.imageUrl 		= unexpandedPlaylist.imageUrl;
							// The four arrays go to expand in files, titles, descriptions, track
							// types order.
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancelled expand is reported with the unexpanded playlist's id, and
				// currentPlaylist stays unexpanded.
				if (expander != null && expander.isCancelled()) 
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
					return;
				}
				
				if (expandedPlaylist != null) 
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service is told before the broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null)
					{

						// Send broadcast message
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the unexpanded one, so a later save
						// writes the expanded version.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// If required, save the expanded playlist to a file
					if (saveAfterExpanding) 
						savePlaylist(expandedPlaylist, filename);
				}
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current when this job runs, not when the intent was
				// sent.
				Playlist	playlist	= currentPlaylist;
				String		filename	= intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}
	
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A failed check reports ERROR_SAVING; the error broadcast carries a filename only when
		// one was given.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Stored in the field so onDestroy can see that a loader exists; the SAVING status set
		// above keeps onDestroy from cancelling it.
		loader = new PlaylistLoader(playlist);
		
		if (loader == null)
			return;
		
		try
		{
			// SAVED and the saved broadcast follow only if save returns without an IOException.
			loader.save(Audio457050_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Send broadcast message
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Any IOException from save, including a missing target, ends in ERROR_SAVING and an
			// error broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	private Playlist loadPlaylist(String filename, long maxAgeMsecs)
	{
		Playlist 	playlist 	= null;
		
		loader = new PlaylistLoader();
		if (loader != null) 
		{
			try
			{
				// The time is taken before opening, so the file age does not include the time
				// spent in open.
				long currentTime	= System.currentTimeMillis();
				// Load the playlist data file
				loader.open(this, filename);
				// A cancelled or failed read returns null, a failed one with ERROR_LOADING. The
				// caller tells a cancel apart through loader.isCancelled.
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed())
					return null;
				long fileAgeMsecs = currentTime - loader.timestamp;
				// Example: with maxAgeMsecs 86,400,000 and a timestamp 1,000 ms in the future,
				// fileAgeMsecs is -1000 and the file counts as STALE; a max age of 0 or less skips
				// this check.
				if (maxAgeMsecs > 0 && (fileAgeMsecs < 0 || fileAgeMsecs > maxAgeMsecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// FRESH is set after readPlaylist returns, so an IOException thrown while reading
				// leaves ERROR_LOADING instead.
				playlist = loader.readPlaylist(this); 
				
				setStatus(PlaylistStatus.FRESH);
				
				// Hand the loaded playlist to the audio service
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass; a missing file is reported as NOT_FOUND, with no stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is the current status field, so callers must set the failing status
		// before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * Changes which playlist later expand and save jobs use, and the change is seen by every
	 * service instance.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


}
