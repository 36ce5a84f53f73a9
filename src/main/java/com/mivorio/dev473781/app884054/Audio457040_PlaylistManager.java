/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time, for LOAD, EXPAND and SAVE actions, and reports each outcome as a local broadcast. Every
 * step records a PlaylistStatus both in a field and in shared preferences, and the static
 * getStatus, isLoading and related checks read the preferences copy. A static current playlist
 * ties the actions together: LOAD and EXPAND replace it, EXPAND expands it from resource arrays,
 * and SAVE writes it out. CANCEL takes effect in onStartCommand on the main thread, which sets
 * volatile flags that the worker checks after each load or expansion.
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

public class Audio457040_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives each service instance and is readable through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared here, so every later LOAD or EXPAND
     * in this instance reports a cancel.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the status that setStatus also persists; broadcasts read this copy.
     */
    private volatile PlaylistStatus status;

    public Audio457040_PlaylistManager() {
        super("Audio457040_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A maximum age of 0 disables the staleness check in loadPlaylist; an intent without that
     * extra gets one day instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.action.LOAD", null, context, Audio457040_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maximumAge) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (this.loader != null) {
            try {
                // Taken before open, so the time spent opening does not count toward the age.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                // A cancelled open returns null without touching the status, and the caller reports
                // the cancel. A failed open returns null with ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Example: with a one-day limit of 86400000 ms, a playlist stamped two days
                    // earlier has an age of 172800000 and is reported STALE; a timestamp in the
                    // future gives a negative age, which is also treated as stale.
                    long age = now - this.loader.timestamp;
                    // a non-positive maximum age accepts a playlist of any age
                    if (maximumAge > 0L && (age < 0L || age > maximumAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // readPlaylist can throw IOException, which ends as ERROR_LOADING below;
                    // AudioService hears of the playlist before the LOADED broadcast goes out.
                    result = this.loader.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                    return result;
                }
                if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a general loading error.
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            }
        }
        return result;
    }

    /**
     * Reads the status from shared preferences, so any component with a ContextWrapper can query
     * it while the worker runs or after the service has stopped. The stored text comes from
     * PlaylistStatus.name() in setStatus, so valueOf maps it back; with no stored value the result
     * is UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Matches the start of the action and broadcast names used here, but not the extra keys, which
     * use a different prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio457040_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips saving and goes straight to ERROR_SAVING
     * with an error broadcast; so does an IOException from save. Replacing loader here means
     * onDestroy sees the saving loader, which it leaves alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Field first, then preferences; commit writes synchronously, so a status queried by another
     * component right after this call already shows the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("STATUS", status.name());
                    editor.commit();
                }
            }
        }

    /**
     * Carries the current status, so callers set the failure status before calling; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio457040_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result is reported through this manager, and IntentService runs onCreate before
        // handing any intent to onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a running or pending load cancelled, unless a save is in progress, in which case
        // the saving loader is left as it is.
        if (this.status != PlaylistStatus.SAVING && (this.loader != null && (this.loader.isRunning() || this.loader.isPending()))) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before any work starts, so isLoading callers see it for the
            // whole load.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME");
            // One day when the extra is absent; buildLoadIntent sends 0, which accepts a playlist
            // of any age.
            final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
                final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                // A cancel from any source wins over a result: a playlist loaded just before the
                // cancel is dropped and currentPlaylist keeps its old value.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The shared playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist get the new one.
                    Audio457040_PlaylistManager.currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // The status here is whatever the load left: STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            // A missing or empty filename ends as ERROR_LOADING without creating a loader.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
        }
        if ("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist currentPlaylist = Audio457040_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String playlistId = currentPlaylist.id;
            // Each extra names a string-array resource; the four arrays are passed together to the
            // expander.
            final int filesResId = intent.getIntExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME");
            // A null filename passes this test; savePlaylist then rejects it and reports
            // ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expand = null;
            // A cancel that arrived earlier stops the expansion before any expander is built.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, currentPlaylist.id);
                return;
            }
            else {
                final Resources resources = this.getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (this.expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistExpander newExpander = this.expander;
                        // The expanded playlist inherits artist, genre, album and image from the
                        // current one.
                        newExpander.defaultArtist = currentPlaylist.defaultArtist;
                        newExpander.defaultGenre = currentPlaylist.defaultGenre;
                        newExpander.defaultAlbum = currentPlaylist.defaultAlbum;
                        newExpander.imageUrl = currentPlaylist.imageUrl;
                        expand = newExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after expand returns, so a cancel during expansion discards its result.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expand != null) {
                // AudioService is told before the broadcast, and the expanded playlist replaces
                // the shared one before receivers can read it.
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expand);
                if (expand != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    Audio457040_PlaylistManager.currentPlaylist = expand;
                    expandedIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.PLAYLIST_ID", expand.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                }
                // The save then overwrites EXPANDED with SAVING, and afterwards with SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) {
                    this.savePlaylist(expand, filename);
                }
                return;
            }
            // Reached when no expanded playlist was produced, as when resources were unavailable.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
        }
        else {
            if ("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the shared playlist holds; savePlaylist reports ERROR_SAVING when
                // it is null.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio457040_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME"));
                return;
            }
            // cancelling is handled in onStartCommand
            if (!"com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.action.CANCEL".equals(action)) {
                // Unknown actions, and CANCEL once it reaches the worker, end here with no status
                // change or broadcast.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // IntentService calls onStartCommand on the main thread as each intent arrives, so a
        // CANCEL is seen here while the worker thread may still be busy in onHandleIntent.
        if (intent != null && "com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stops the service, which leads to onDestroy; the CANCEL intent is still handed to
            // super below.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
