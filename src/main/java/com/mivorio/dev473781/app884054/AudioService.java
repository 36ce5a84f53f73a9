/*
 * Keeps one MediaPlayer at a time and moves between Stopped, Preparing, Playing and Paused in
 * response to start intents, player callbacks and audio focus changes. A PLAY intent for another
 * list fires that list's load PendingIntent and waits. Playlist managers hand fresh lists back
 * through static methods, which post to the main thread and reach the running instance. A remote
 * track plays from the shared cache file when that file holds a downloaded copy.
 */
package com.mivorio.dev473781.app884054;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with the platform MediaPlayer. The screens bind to it to share
 * their playlist and start it with the play, pause, stop, previous and next actions, so playback
 * goes on after they unbind. Every change is sent as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	/** The names are sent in the STATE extra and read back with valueOf. */
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String PREFIX = "com.mivorio.dev473781.app884054.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final int POSITION_INTERVAL_MILLIS = 1000;

	/** The running instance, for the managers' static callbacks. */
	private static volatile AudioService running;
	/**
	 * Bound to the main looper, so hand-overs and position ticks run on the same thread as the
	 * service's lifecycle callbacks.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Errors in a row since a track last started. After an error the next track is tried until
	 * every track of the list has failed once.
	 */
	public int errorCount;
	/** Set when a passing loss of audio focus paused playback; cleared by the screens' actions. */
	private boolean autoResume;
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/**
	 * True only from onPrepared until the next releasePlayer; the position, duration, seek and
	 * pause methods check it before touching the player.
	 */
	private boolean prepared;
	/**
	 * Set by play: false for an asset or a cached file, true when the remote URI goes to the
	 * player directly.
	 */
	private boolean streaming;
	/** Id of a playlist asked for by a PLAY intent, and the track to play once it arrives. */
	private String awaitedPlaylistId;
	/**
	 * Read only when the awaited list arrives.
	 */
	private int awaitedIndex = -1;
	private LocalBroadcastManager broadcastManager;
	private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);

	/**
	 * Reposts itself every second and stops by itself once the state is no longer Playing.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				Intent intent = broadcast("POSITION_CHANGED");
				intent.putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition());
				send(intent);
				mainHandler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Cleared again in onDestroy, so a hand-over that arrives while no service is running is
		// dropped.
		running = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The START and PLAY intents both bind.
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action falls through and does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0);
			String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
			// Loading is needed only when both an id and a load intent are given and the id
			// differs from the current list's id; otherwise the index plays in the current list.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Another list is wanted: its manager loads the saved file and hands it over
				// through onPlaylistLoaded, and the track plays then.
				awaitedPlaylistId = playlistId;
				awaitedIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// Clearing the id means a list with that id that arrives later is not treated
					// as awaited.
					awaitedPlaylistId = null;
					sendError(e.getMessage());
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// play returns without any change when the list reports the index as invalid.
				play(playlist.previous());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				play(playlist.next(Playlist.AdvanceType.MANUAL));
			}
		}
		// START_NOT_STICKY: after killing the service, the system does not recreate it with a null
		// intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		running = null;
		releasePlayer();
		super.onDestroy();
	}

	/** Called by a playlist manager's worker thread when it has loaded a playlist file. */
	static void onPlaylistLoaded(Playlist loaded) {
		handOver(loaded);
	}

	/** Called by a playlist manager's worker thread when it has expanded a playlist. */
	static void onPlaylistExpanded(Playlist expanded) {
		handOver(expanded);
	}

	private static void handOver(final Playlist fresh) {
		// Posting moves the hand-over from the manager's worker thread to the main thread, where
		// all playback state is changed.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The field is read once, since onDestroy may clear it.
				AudioService service = running;
				if (service != null) {
					service.takePlaylist(fresh);
				}
			}
		});
	}

	/**
	 * Takes a fresh copy of the list it plays, or of the list a PLAY intent waits for. The current
	 * track keeps its place in the fresh copy, found as an item or else by URI. A list without
	 * tracks is not taken.
	 */
	private void takePlaylist(Playlist fresh) {
		// An empty list is dropped, so an awaited id stays pending.
		if (fresh == null || fresh.size() == 0) {
			return;
		}
		// The awaited list replaces the current one, whatever that was, and the remembered index
		// plays at once.
		if (awaitedPlaylistId != null && awaitedPlaylistId.equals(fresh.id)) {
			awaitedPlaylistId = null;
			setPlaylist(fresh);
			play(awaitedIndex);
		} else if (playlist != null && playlist.matches(fresh)) {
			if (currentItem != null) {
				// When indexOf finds nothing, the URI is searched instead, and if that also fails,
				// -1 goes to setCurrentIndex.
				int index = fresh.indexOf(currentItem);
				fresh.setCurrentIndex(index != -1 ? index : fresh.indexOfUri(currentItem.uri));
			}
			// The modes and the player state carry over from the old copy, so the listener's
			// choices survive a reload.
			fresh.shuffleMode = playlist.shuffleMode;
			fresh.repeatMode = playlist.repeatMode;
			fresh.playerState = state;
			playlist = fresh;
		}
	}

	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		// Resumes only when the index, the state, preparation and the item all match; if a reload
		// put another track at that index, a new player is built.
		if (index == playlist.getCurrentIndex() && state == PlaybackState.Paused && prepared
				&& AudioItem.areSame(currentItem, playlist.getItem(index))) {
			start();
			return;
		}
		// Releasing first also stops the position ticks and clears prepared.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				// Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3", and an
				// empty or null folder opens "a.mp3".
				String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
				streaming = false;
			} else {
				String cached = cachedPath(currentItem.uri);
				player.setDataSource(cached != null ? cached : currentItem.uri);
				streaming = cached == null;
			}
		} catch (IOException | RuntimeException e) {
			// A failed data source is handled as a player error: it is broadcast, and then the
			// next track is tried or playback stops.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
		// The text and track broadcasts go out before Preparing, so receivers already know the new
		// track when the state change arrives.
		nowPlayingText = nowPlayingTextOf(currentItem);
		Intent textChanged = broadcast("NOW_PLAYING_TEXT_CHANGED");
		textChanged.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
		send(textChanged);
		send(broadcast("TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		// prepareAsync returns at once, and onPrepared or onError follows later.
		player.prepareAsync();
	}

	/**
	 * The file that the screens' shared cache (audio_cache.dat) holds for a remote track, so a
	 * downloaded track plays from disk; null while it is not downloaded.
	 */
	private static String cachedPath(String uri) {
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		// All three checks must pass: the map is registered, the item is marked downloaded, and
		// its file exists. A file that has gone missing falls back to streaming.
		if (cache == null || !cache.isCached(uri) || !new File(cache.getPath(uri)).exists()) {
			return null;
		}
		return cache.getPath(uri);
	}

	private static String nowPlayingTextOf(AudioItem item) {
		return item.title != null && item.title.length() > 0 ? item.title : item.uri;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		// A successful prepare ends a run of errors, so the next failure counts from one again.
		errorCount = 0;
		start();
	}

	private void start() {
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		setState(PlaybackState.Playing);
		// Removing any pending tick first keeps one chain; run sends a position at once and
		// schedules the next.
		mainHandler.removeCallbacks(positionUpdater);
		positionUpdater.run();
	}

	private void pause() {
		// In Preparing this does nothing, so a track that is still preparing starts when it is
		// ready.
		if (state == PlaybackState.Playing && prepared) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		// Because the player is released, a later play of the same index always prepares again.
		releasePlayer();
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		mainHandler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		// Cleared even when there is no player, so every path through here leaves prepared false.
		prepared = false;
	}

	/** At the end of a track the next one follows the repeat and shuffle modes. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		advance();
	}

	private void advance() {
		// A missing playlist, or -1 from next, stops playback.
		int next = playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
		if (next == -1) {
			stop();
		} else {
			play(next);
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		errorCount++;
		sendError(getString(R.string.unable_to_play, currentItem != null ? nowPlayingTextOf(currentItem) : ""));
		// Example: with 4 tracks, the first three errors in a row each advance; the fourth makes
		// errorCount 4, which is not below the size, so playback stops.
		if (playlist != null && errorCount < playlist.size()) {
			releasePlayer();
			advance();
		} else {
			stop();
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// A passing loss pauses and remembers to resume, while a permanent loss pauses without
		// that, so only the first kind restarts on regaining focus.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			if (state == PlaybackState.Playing) {
				pause();
				autoResume = true;
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (autoResume && state == PlaybackState.Paused) {
				start();
			}
			// Cleared on every gain, so only the first gain after a passing loss resumes.
			autoResume = false;
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			pause();
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Kept in the playlist so that anyone holding the list can see the player state, and
			// so takePlaylist can carry it over.
			playlist.playerState = newState;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
		send(intent);
	}

	private void sendError(String message) {
		Intent intent = broadcast("ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		send(intent);
	}

	private static Intent broadcast(String name) {
		// Example: broadcast("ERROR") gives the action PREFIX + "broadcast.ERROR".
		Intent intent = new Intent(PREFIX + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void send(Intent intent) {
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** A screen hands over its list; null clears it. */
	public void setPlaylist(Playlist playlist) {
		// Replacing the list does not stop or change the current track; the next play or advance
		// uses the new list.
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while a track is played from the network rather than from the assets or the cache. */
	public boolean isStreaming() {
		// False while paused, even when the track comes from the network.
		return streaming && state == PlaybackState.Playing;
	}

	/** True once the current track is prepared. */
	public boolean hasTrack() {
		return prepared;
	}

	/** Milliseconds, or -1 when unknown. */
	public int getDuration() {
		// prepared implies a live player, because releasePlayer clears both at once.
		return prepared ? player.getDuration() : -1;
	}

	/** Milliseconds, or -1 when unknown. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int millis) {
		if (prepared) {
			player.seekTo(millis);
		}
	}

	public String getNowPlayingText() {
		// Stopped hides the last text without clearing it, and the next play replaces it.
		return state == PlaybackState.Stopped ? "" : nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// With no list, the defaults are sequential order and no repeat.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}
}
