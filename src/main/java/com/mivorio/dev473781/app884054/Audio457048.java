package com.mivorio.dev473781.app884054;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's track-click and
 * context-menu listener, so one instance receives every user action on this screen.
 */
public class Audio457048 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; only isParentReachable uses
     * it, with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Seeds the five feature flags further down; with true here the ringtone, notification, alarm,
     * share and share-action entries are all offered unless a flag is changed.
     */
    private static boolean defaultEnabled = true;

    /**
     * -1 means the resource id has not been looked up yet; onCreate fills it once through AppInfo,
     * and both share paths use it for their fallback text.
     */
    int appNameResId = -1;

    // Saved state
    String trackInfoTitle;
    /**
     * These trackInfo strings hold what dialog 2 displays: setTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across a
     * recreate.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the track info scroll view; it is captured only while dialog 2 is
     * showing, reset to 0 by showTrackInfo, and reapplied by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Set before showDialog(3) and read there to choose the retrieval task; it is saved as a
     * Parcelable and cleared by showTrackInfo, by cancelling dialog 3, by onDestroy and by a
     * failed asset open.
     */
    AudioItem pendingItem;                  // Item whose track info is being retrieved
    /**
     * Compared by hasNewMetadata: a live stream whose URL equals this value skips the network task
     * and shows empty stream info; it is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Background colour taken from onToolbarSwatchReady and applied to the music controls layout.
     */
    private int toolbarColor;
    /**
     * True when the resource arrays say the tracks need expansion; it chooses between loading or
     * expanding through the manager and building the list in place, and gates the load in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 is started once both the service and the playlist are available; each
     * consumer resets it so it fires at most once.
     */
    private boolean autoPlayFirst;
    /**
     * This and pendingItemIndex carry a ringtone request across the permission dialog, the system
     * settings screen or the runtime permission prompt; -1 means nothing is pending, and every
     * exit path of that flow resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Local, in-process broadcasts; the three receivers below are registered on it in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop; playTrack binds
     * again when it is false.
     */
    private boolean serviceBound;           // True when audioService is bound
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a binding that has not connected yet.
     */
    private boolean serviceBindRequested;
    private boolean cacheServiceBound;
    /**
     * Null until the player connection delivers it and again after onDestroy, so every use checks
     * it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The list this screen shows; it can be replaced by the service's own list when the two match,
     * or by the manager's shared list after a load or expand, and it is null while a load is still
     * pending.
     */
    private Playlist playlist;
    /**
     * True while dialog 2 is on screen; OK or cancel clears it, it is saved across recreates, and
     * when set it makes onCreate request the saved playlist with a maximum age of 0 instead of a
     * day.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to
     * reach the dialog's views.
     */
    private View trackInfoView;
    /**
     * ARGB white with alpha 0xdf (223 of 255, about 87 percent opaque); applyThemeColors replaces
     * both icon colours from the theme or the toolbar swatch.
     */
    private int primaryIconColor = 0xdfffffff;
    private int secondaryIconColor = 0xdfffffff;

    /**
     * The refresh menu item, or null when the menu has none or is not created yet; expanding its
     * action view is how refresh progress is shown.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can replay
     * it; it is saved across recreates.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and saved
     * across recreates.
     */
    private boolean needRefreshAction;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing so onSaveInstanceState
     * can restore it.
     */
    private String statusText;
    /**
     * These views are cached lazily; onStop nulls trackTitleView and seekBar, so they are found
     * again on the next use.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Each receiver is non-null exactly while it is registered, which lets onStart skip
     * re-registering and onStop skip unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Looked up in onCreate and then used directly by many methods through getAdapter, so the
     * layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Parameters from Intent
    private int autoPlayTrack = -1;

    /**
     * One Toast reused by showToast, so quick successive mode changes update the same toast
     * instead of creating new ones.
     */
    private Toast toast = null;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener pendingTask;
    /**
     * Cancelled by the progress dialog's cancel listener and by onDestroy, and cleared by
     * showTrackInfo.
     */
    TrackInfoTask metadataTask;                          // Set while retrieving metadata

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Binds the activity to the player; on connect it reconciles playlists, consumes any pending
     * auto-play request and refreshes the indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service runs in our own process, so the binder gives direct access to it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // The flag is set before updateControls so the controls see a connected service.
            serviceBound = true;
            updateControls();
            // A service paused on this list makes the time label blink, the same way a Paused
            // broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // If the service has no playlist, give it ours. If it has one that is the same as ours,
            // adopt the service's playlist.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service holding a non-empty list that matches ours becomes the single shared
                // list, so the activity and the service see one current index and state; a
                // non-matching list is left alone and the service keeps playing it.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        // Each time the activity hands over or adopts the list, the error count is
                        // reset and auto-resume is turned off.
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        // The adapter is pointed at the adopted object so rows reflect the
                        // service's own index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // A service with no list or an empty one takes the activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the AutoPlayTrack extra wins over autoPlayFirst, and both
                // are consumed; for example an extra of 3 plays track 3 and resets autoPlayTrack
                // to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The shuffle and repeat icons are redrawn from the stored preferences now that the
            // service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; a later playTrack sees it false and binds again.
            serviceBound = false;
        }
    };
    /**
     * Binds the download cache; each connection selects the shared cache file, folds in this
     * activity's own cache file, and starts a new CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared file is selected first and the per-activity file is then merged into it,
            // so the sync task started below reads the merged state.
            audioCacheService.select("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio457048_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread, so this reference
            // must be set before execute.
            cacheSyncTask.activity = Audio457048.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping pendingTask along with the flag means nothing keeps waiting on a cache that
            // is gone.
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each tick toggles the current-time label, which makes it blink while playback is paused; it
     * is started on pause and stopped by stopBlink and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // With blinkVisible false the label is hidden on this tick and shown on the next,
                // so the label alternates between the two states.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Updates the seek bar and the time label, then reposts itself after 1000 ms while the service
     * is playing; it stops once playback stops or once onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // getCurrentPosition() gives -1 when there is no position. The bar receives -1,
                // which a ProgressBar clamps to its minimum, and the label shows "0:00".
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                // A paused or stopped service ends the loop here; updateControls starts it again
                // when playback resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareActionEnabled = defaultEnabled;

    /**
     * Builds share text from an item's fields and always wraps the result in the listening_to
     * string. For example title "Song", artist "A", no album and year "1999" give "Song (A,
     * 1999)", and an item that allows URL sharing adds a space and its URI.
     */
    private String buildListeningText(AudioItem info) {
        // Construct something like this:  Listening to <title> (<artist>, <album>, <year>)
        String message = "";
        if (info != null) {
            String title = info.title;
            if (title != null && title.length() > 0) {
                String artist = info.artist;
                String album = info.album;
                String year = info.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of artist, album or year is
                // non-empty, and the fields that are present are joined by ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    String fullTitle = title + " (";
                    if (hasArtist) {
                        fullTitle += artist;
                        if (hasAlbum) {
                            fullTitle += ", " + album;
                        }
                        if (hasYear) {
                            fullTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        fullTitle += album;
                        if (hasYear) {
                            fullTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        fullTitle += year;
                    }
                    title = fullTitle + ")";
                }
                if (info.shouldShareUrl()) {
                    // In this branch the title is non-empty, so a space always separates it from
                    // the URI.
                    message = (title.length() > 0 ? title + " " : title) + info.uri;
                } else {
                    message = title;
                }
            } else {
                // Without a title the message falls back to the URI; a null or empty URI leaves it
                // empty.
                String url = info.uri;
                if (url != null && url.length() > 0) {
                    message = info.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as the -1 a recycler view reports for a row without a position,
        // are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id is the track position, which
     * onContextItemSelected reads back; an invalid position adds nothing, so the menu stays empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem info = playlist.getItem(position);
            if (info != null) {
                menu.setHeaderTitle(info.title);
                // Track info is offered only when the item exists, and the ringtone entry only
                // when the device has telephony.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio457048_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen counts as reachable when the shared checker accepts this activity under
     * the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Dispatches the control buttons by view id; play, pause and stop send intents to the bound
     * service's own class, so they do nothing until the service has connected.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the current playlist to the service first, then asks it to play
                    // the current index, or 0 without a playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev473781.app884054.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev473781.app884054.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Use the service if it is playing this playlist - otherwise
                // just use the local playlist object.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Only the local current index moves; the adapter refresh shows the new
                        // current row while the service is left untouched.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Use the service if it is playing this playlist - otherwise
                // just use the local playlist object.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // The manual advance type tells the playlist that the user, not the end of
                        // a track, moved it forward.
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, each
                // with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the index of the track the menu was opened for.
        int index = item.getItemId();
        // An id of -1 carries no track index, so the item goes to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids 1 to 3 match the menu built in onCreateContextMenu and double as permission
        // request codes later; a disabled feature breaks out of the switch and still returns true
        // at the end.
        switch (item.getGroupId()) {
            case 1:     // Ringtone
                if (ringtoneEnabled) {
                    // From Android 6.0 changing system sounds needs the write-settings grant; with
                    // it the storage permission is checked next, and without it the system
                    // settings screen is opened first.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
            break;
            case 2:     // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
            break;
            case 3:     // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
            break;
            case 4:     // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(index);
                        if (info != null) {
                            String message = buildListeningText(info);
                            // Share falls back to the app name when the built message is empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // Without a playlist or item only a toast appears and the case breaks out, so
                    // the item is still reported as handled.
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
            break;
            case 6:     // Get track info
                if (this.playlist != null) {
                    AudioItem info = this.playlist.getItem(index);
                    if (info != null) {
                        info.source.isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog(3) reads
                        // it to choose which metadata task to start.
                        this.pendingItem = info;
                        showDialog(3);
                    }
                }
            break;
            // Download in the background, then play: the cache service receives a PendingIntent
            // that later asks AudioService to play this index, with the playlist id, the manager
            // prefix, the title and a PendingIntent that loads the saved playlist file.
            case 11:    // Download in background, then play
                if (this.playlist != null) {
                    AudioItem info = this.playlist.getItem(index);
                    if (info != null && info.isDownloadable() && !info.source.isLiveStream()) {
                        // Extras do not make PendingIntents distinct, so each one gets a fresh
                        // request code to keep it from being merged with an earlier one.
                        int code = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = info.title;
                        Intent autoplay = new Intent("com.mivorio.dev473781.app884054.audio.action.PLAY", null, this,
                                AudioService.class);
                        autoplay.putExtra("com.mivorio.dev473781.app884054.extra.TRACK_INDEX", index);
                        autoplay.putExtra("com.mivorio.dev473781.app884054.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoplay.putExtra("com.mivorio.dev473781.app884054.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoplay.putExtra("com.mivorio.dev473781.app884054.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio457048_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplay.putExtra("com.mivorio.dev473781.app884054.extra.TITLE", title);
                        }
                        Intent load = Audio457048_PlaylistManager.createLoadIntent(this, "Audio457048_playlist.json");
                        autoplay.putExtra("com.mivorio.dev473781.app884054.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), load, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, code, autoplay, 0);
                        // If the autoplay PendingIntent could not be created, nothing is queued
                        // and the item still counts as handled.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent that starts the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(info.uri, false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev473781.app884054.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", info.uri);
                            intent.putExtra("com.mivorio.dev473781.app884054.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev473781.app884054.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
            break;
            // Plain download without autoplay, again through the bound service or a DOWNLOAD
            // intent; live streams and items that cannot be downloaded are skipped.
            case 12:    // Download
                if (this.playlist != null) {
                    AudioItem info = this.playlist.getItem(index);
                    if (info != null && info.isDownloadable() && !info.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(info.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev473781.app884054.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", info.uri);
                            intent.putExtra("com.mivorio.dev473781.app884054.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            break;
            // Cancelling needs the bound cache service; there is no intent fallback, so an unbound
            // cache ignores the request.
            case 13:        // Cancel
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem info = playlist.getItem(index);
                    if (info != null) {
                        audioCacheService.cancelDownload(info.uri);
                    }
                }
            break;
            case 14:        // (Re)start track
            case 15:
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            break;
            // Pause, like stop and reset below, acts only when the service holds a list matching
            // ours and the index is playable.
            case 16:    // Pause track
                if (audioService != null && this.playlist != null) {
                    boolean isPlayingTrack = this.playlist.matches(audioService.getPlaylist()) && this.playlist.isPlayable(index);
                    if (isPlayingTrack) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            break;
            case 17:    // Stop track
                if (audioService != null && this.playlist != null) {
                    boolean isPlayingTrack = this.playlist.matches(audioService.getPlaylist()) && this.playlist.isPlayable(index);
                    if (isPlayingTrack) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            break;
            // Resetting progress seeks the service to 0 when it plays this list and clears the
            // stored cache progress for the item's key; the list is redrawn only when something
            // was changed.
            case 18:    // Reset progress
                if (audioService != null && this.playlist != null) {
                    boolean isPlayingTrack = this.playlist.matches(audioService.getPlaylist()) && this.playlist.isPlayable(index);
                    boolean updateUi = false;
                    if (isPlayingTrack) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(this.playlist.getItemKey(index), 0);
                        }
                        updateUi = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(this.playlist.getItemKey(index), 0);
                        updateUi = true;
                    }
                    if (updateUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the cache is not bound.
            case 19:        // Delete
                if (this.playlist != null) {
                    AudioItem info = this.playlist.getItem(index);
                    if (info != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(info.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev473781.app884054.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", info.uri);
                            startService(intent);
                        }
                    }
                }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports the item as consumed, including those whose feature
        // flag is off.
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission; the result code is ignored and canWriteSettings alone
     * decides whether the pending ringtone request continues or is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up views and listeners, restores saved state, then gets a playlist either from the
     * manager or from resource arrays, and finally applies the volume stream, the ad and the theme
     * colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio457048_activity_title);

        // The controls are inflated from a stub; NO_ID lets the inflated root keep the id from its
        // layout file, and a failed inflate hides the stub.
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);
            if (controlsView.inflate() == null) {
                controlsView.setVisibility(View.GONE);
            }
        }
        // Buttons that are already cached are reused, and every control routes its clicks to
        // onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // A fixed-size recycler view skips relayout of itself when only item contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restartPendingTask;
        // A saved pendingItem means a metadata retrieval was in flight, and restartPendingTask
        // records that so the playlist load below is requested with a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restartPendingTask = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is pushed into the title view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restartPendingTask = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack asks for a track to start once the service and playlist are ready; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is not loading, expandable tracks are loaded from the saved file and
        // other tracks are built here directly from four resource arrays.
        if (!Audio457048_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio457048_track_types,
                    R.array.Audio457048_track_files);
            if (playlistExpandable) {
                // Expandable tracks need a refresh menu item so the user can re-expand them.
                needRefreshAction = true;
                // Accept a saved playlist up to a day old unless track info is being shown or retrieved.
                long maxAgeMs = 0;
                if (!showingTrackInfo && !restartPendingTask) {
                    // 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, which fits in an int before
                    // it widens to long.
                    maxAgeMs = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAgeMs);
            } else {
                // The in-place build uses the same asset path, modes and id as expandPlaylist; the
                // id is this class's name.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audio457048/playlist_884054_473781_457048";
                expander = expander.fromResources(this,
                        R.array.Audio457048_track_files,
                        R.array.Audio457048_track_titles,
                        R.array.Audio457048_track_descriptions,
                        R.array.Audio457048_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                // Attaches or updates the adapter and may start an auto-play track if the service
                // is already bound.
                refreshPlaylistView();
            }
        } else {
            // A load is already running; only a fresh start recomputes expandability, while a
            // recreate keeps the saved flags, and refresh progress is shown if the manager is
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio457048_track_types,
                        R.array.Audio457048_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio457048_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 is 0xffffffff in two's complement, which applyThemeColors treats as "use the theme's
        // toolbar colour".
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while it is retrieved; both are
     * managed dialogs, so onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater inflater;

        switch (id) {
            case 2:     // Track info
                inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView so onPrepareDialog can fill
                // the same views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:     // Retrieving track info
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running task, drops the pending item
                // and removes dialog 3 so the next request builds it afresh.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pdialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item becomes an always-visible action when enabled and is removed otherwise; the
     * refresh item is kept only when needRefreshAction is set, and a deferred progress request is
     * replayed once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is set only here, so progress requested before the menu existed waits in
        // startProgressWhenReady.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After a delayed ad load the content ad is loaded again into the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata retrieval and drops the service reference before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        // A timer left blinking would go on ticking on this screen's views.
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu; share, refresh, stop and go-to-track always return true, while
     * mode items fall through to the superclass unless done is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        switch (item.getItemId()) {
            // Go to current track always answers with the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
                // Save the list position before the view is refreshed.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            return true;
            // Share prefers the service's now-playing text, skipping the "no track" placeholder,
            // and adds the item's URI when sharing URLs is allowed; without a playing service it
            // uses the local current item, and an empty result falls back to the app name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem info = audioService.getCurrentItem();
                    if (info != null && info.shouldShareUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += info.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem info = playlist.getCurrentItem();
                        message = buildListeningText(info);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
            }
            return true;
            // Shuffle items change the mode without a toast and leave done false, so the
            // superclass still sees the item and its result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            // Repeat items are applied and marked done only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
            break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
            break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
            break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            return true;
        }
        return done || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position, player state and current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the retrieval that will later
     * show dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title shows the "track has no title" text instead.
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each section's heading, line and text are shown together when its value is
                // non-empty and hidden together otherwise; album, year, stream status and
                // description below follow the same pattern.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoArtist);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoAlbum);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoYear);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoShoutcast);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoDescription);
                        contentView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // trackInfoScrollY is 0 for a fresh dialog and the saved offset after a
                        // recreate.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream metadata unless their URL equals lastBadHtml, in which
            // case empty stream info is shown at once; other items read tags from an asset or a
            // file.
            AudioItem info = this.pendingItem;
            if (info != null) {
                if (info.source.isLiveStream()) {
                    if (hasNewMetadata(info.uri)) {
                        pendingItem = info;
                        TrackInfoDataCallback callback = new TrackInfoDataCallback(this, info);
                        StreamInfoTask metadataTask = new StreamInfoTask(callback);
                        // The task is stored in metadataTask so cancelling dialog 3 and onDestroy
                        // can stop it.
                        this.metadataTask = metadataTask;
                        metadataTask.execute(new String[]{info.uri});
                    } else {
                        showTrackInfo(info, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = info;
                    TrackInfoReadyCallback callback = new TrackInfoReadyCallback(this, info);
                    if (info.isAsset()) {
                        AssetInfoTask metadataTask = new AssetInfoTask(callback);
                        this.metadataTask = metadataTask;
                        try {
                            String fileName = info.uri;
                            // For example folder "sounds" and url "a.mp3" open "sounds/a.mp3". An
                            // empty or null folder, or a playlist still loading, uses the URL as is.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                fileName = playlist.folder + "/" + fileName;
                            }
                            // Opening the asset can throw; then the task and pending item are
                            // dropped and a fallback runnable is posted in place of the result.
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, info));
                            }
                        }
                    } else {
                        // Items that are not assets are read by URI through a file task.
                        FileInfoTask metadataTask = new FileInfoTask(callback);
                        this.metadataTask = metadataTask;
                        metadataTask.execute(new String[]{info.uri});
                    }
                }
            } else {
                // Without a pending item, for example after it was cleared, an error runnable is
                // posted.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId;
                switch (repeatMode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type passed in setRingtoneWithPermission: 1 ringtone, 2
     * notification, 3 alarm. For example code 2 with a grant calls setRingtone(pendingItemIndex,
     * TYPE_NOTIFICATION).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not and whatever the
        // request code.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists react: EXPANDED status expands again, SAVED loads the file if it
     * is at most a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio457048_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is written only when a retrieval is in flight, and the scroll offset only while
     * dialog 2 is showing; all other track info and flags are always saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player once per start with a START intent and player type 0, binds the cache every
     * time, registers the three local receivers, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev473781.app884054.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev473781.app884054.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache is bound on every start, which is why onStop unbinds it without checking a
        // flag.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Null fields mean the receiver is not registered, so a second onStart does not register
        // it twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev473781.app884054.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev473781.app884054.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev473781.app884054.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev473781.app884054.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev473781.app884054.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev473781.app884054.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev473781.app884054.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev473781.app884054.Audio457048.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev473781.app884054.Audio457048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev473781.app884054.Audio457048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev473781.app884054.Audio457048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev473781.app884054.Audio457048.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The controls are drawn from whatever the service state is now; the connection callback
        // refreshes them again once it arrives.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio457048_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still waiting for its connection is unbound too.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // onStart always binds the cache, so it is unbound whether it has connected or not.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With seekBar null the progress loop stops on its next tick without reposting.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A background of -1 means no swatch colour; the foreground goes to applyThemeColors, where
     * 0xffffffff means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            toolbarColor = background;
            // Apply it to the music controls
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foreground);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A primary colour other than 0xffffffff is used as is; otherwise the toolbar theme's primary
     * colour is used, and when no toolbar theme resolves the previous primaryIconColor stays. The
     * secondary colour derives from the primary through the theme, or equals it.
     */
    private void applyThemeColors(int primaryColor) {
        int brightColor;
        if (primaryColor != 0xffffffff) {
            brightColor = primaryColor;
            primaryIconColor = brightColor;
        } else {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                brightColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                primaryIconColor = brightColor;
            }
        }
        secondaryIconColor = primaryIconColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
                    primaryIconColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryIconColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryIconColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryIconColor);
        }
    }

    /**
     * Looks the view up only once, and silently skips the update when the layout has no
     * current-time view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives a recreate even when the
     * view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before Android 6.0 there is no runtime write-settings check, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * False without a bound cache service or for a null or empty path; otherwise the cache service
     * maps the name to a path and the file's existence decides.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Asks the manager to expand the tracks from the resource arrays named in the extras and save
     * the result to the JSON file; the expander's playlist, built without those arrays, is handed
     * over through the manager's shared static.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev473781.app884054.Audio457048.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio457048_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audio457048/playlist_884054_473781_457048";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist playlist = expander.build();
        Audio457048_PlaylistManager.setSharedPlaylist(playlist);
        intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio457048_track_files);
        intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio457048_track_titles);
        intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio457048_track_descriptions);
        intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio457048_track_types);
        intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME", "Audio457048_playlist.json");
        intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays visible until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // hides it, or until onStop.
        showRefreshProgress();
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev473781.app884054.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF; valueOf throws on an unknown stored name and never returns
     * null, so the playlist, service and OFF fallbacks are reached only when no preferences are
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            // Can't get saved repeat mode, so try current playlist
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with the shuffle mode stored under PLAYLIST_MODE and
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            // Can't get saved shuffle mode, so try current playlist
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * False for a null URL or for the URL recorded in lastBadHtml.
     */
    private boolean hasNewMetadata(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * A missing TelephonyManager counts as telephony; otherwise only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Clearing the flag keeps onCreateOptionsMenu from showing progress again later.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Gates seeking, prev and next routing, receiver updates and the enabled state of the
     * controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        // matches decides; the service may hold another list or none.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED adopts the shared list, and
     * PLAYLIST_NOT_LOADED starts an expand.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev473781.app884054.Audio457048.PlaylistManager.action.LOAD",
                null, this, Audio457048_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME", "Audio457048_playlist.json");
        intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Moves the local index, then, if the adapter has an item at that index and the service is
     * bound, hands over the playlist and sends a play intent with the index; without a service
     * only the local index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem info = adapter != null ? adapter.getItem(index) : null;
        if (info != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev473781.app884054.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next title update look it up again.
            trackTitleView = null;
            // An unbound service is bound again with the same play intent; a bound one has its
            // controls refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Attaches a new adapter or points the existing one at the current playlist, scrolls to the
     * list position saved by savePlaybackState, and then serves any pending auto-play request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio457048));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
        // Start a requested track once both the playlist and the service are available.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistChanged = !playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // playlistChanged). A stopped service always gets the track. A paused service gets
                // it only when it holds a different list. A playing service gets nothing.
                if (audioService.isStopped() || audioService.isPaused() && playlistChanged) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed whether or not it was played.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playlistChanged = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && playlistChanged) {
                    playTrack(0);
                }
            } else {
                // Without a pending request autoPlayFirst is left untouched.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Stores the pending request, then asks the user; OK opens the system write-settings screen
     * for this package with request code 50, and any other button or cancel clears the request.
     */
    private void requestWriteSettingsPermission(int soundType, int itemIndex) {
        pendingRingtoneType = soundType;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent myIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        myIntent.setData(Uri.parse("package:com.mivorio.dev473781.app884054"));
                        startActivityForResult(myIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the player state
     * and current track; commit writes synchronously.
     */
    private void savePlaybackState() {
        // Save the list position and playback state in the activity preferences
        if (layoutManager != null) {
            int curPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (curPos == RecyclerView.NO_POSITION) {
                curPos = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", curPos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list travels to the manager through its shared static, and the intent only names the
     * file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev473781.app884054.Audio457048.PlaylistManager.action.SAVE",
                null, this, Audio457048_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME", "Audio457048_playlist.json");
        Audio457048_PlaylistManager.setSharedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Applies the mode to the service and the local list, redraws the icon, stores the mode's
     * name, and shows the toast text when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, not a live stream,
     * and telephony for the ringtone type; each failure shows a toast, and success starts
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(int trackItemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem info = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackItemIndex)) {
                    info = this.playlist.getItem(trackItemIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (info == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (info.source.isLiveStream()) {
                String typeName = getRingtoneTypeName(ringtoneType);
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // The service's RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev473781.app884054.SetRingtoneService.AUDIO_ITEM", info);
            intent.putExtra("com.mivorio.dev473781.app884054.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev473781.app884054.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            // No external storage available
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With storage permission the sound type maps straight to a RingtoneManager type, for example
     * 3 to TYPE_ALARM, and the request is cleared; without it, permission is requested with the
     * sound type as request code so onRequestPermissionsResult can map it back.
     */
    private void setRingtoneWithPermission(int soundType, int itemIndex) {
        pendingRingtoneType = soundType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio457048.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            switch (soundType) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the button id it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The local list is reshuffled when SHUFFLE is chosen, then the service's list gets the same
     * mode; the mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when isSameAs does not report it as the
                // list that was just shuffled above.
                if (playlist == null || !servicePlaylist.isSameAs(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Without a menu item the flag stays set and onCreateOptionsMenu shows the progress once the
     * item exists.
     */
    private void showRefreshProgress() {
        startProgressWhenReady = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Clears the task state at once, then on the handler's thread removes the progress dialog,
     * fills the track info fields, resets the scroll offset and shows dialog 2.
     */
    void showTrackInfo(final AudioItem info, final ShoutcastInfo streamInfo) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(info, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewMetadata(info.uri);
                }
            });
        }
    }

    /**
     * Hands a newly loaded list to the service; when the service holds a list whose content
     * differs from the current playlist, the new list takes over only if it matches, and it
     * inherits the service's current track and playback state.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service is not playing the saved playlist, carry its current track over
                // to the new playlist when the new one is the same list.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // The service holds some other list, so it keeps its own playlist. The
                        // early return also skips setPlaylist and the playerState copy below.
                        return;
                    }
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 2 but its item differs from the service's
                    // current item; the item is looked up in the new list, then by URI, and -1
                    // from both leaves the new list's index unchanged.
                    if (selectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            selectedIndex = newPlaylist.indexOf(serviceItem);
                            // Fallback
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // The playback state is copied whenever the service had a list and the early
                // return was not taken.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Non-empty stream info, compared by reference with ShoutcastInfo.empty(), adds the song title
     * under the item title after two line separators and builds a status block; artist, album and
     * year are always emptied, so dialog 2 hides those sections.
     */
    private void setTrackInfo(AudioItem info, ShoutcastInfo streamInfo) {
        if (streamInfo != null && streamInfo != ShoutcastInfo.empty()) {
            String systemNewline = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? info.title + systemNewline + systemNewline + streamInfo.getSongTitle() : info.title;
            trackInfoShoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + systemNewline +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                            streamInfo.uniqueListeners) + systemNewline +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + systemNewline +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + systemNewline +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = info.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = info.description;
    }

    /**
     * Does nothing until the time label has been found; otherwise the blinking stops and the label
     * is left visible.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playPressed is true and the
     * service plays this list.
     */
    private void updatePlayPauseButtons(boolean playPressed) {
        boolean show = playPressed && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                // Show Pause button
                playButton.setVisibility(View.GONE);
            } else {
                // Show Play button
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                // Show Pause button
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Show Play button
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the seek bar each call; when the service plays this list the bar, times and title
     * come from the service, otherwise everything resets to the "no track" state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's text replaces the title only when there is no view yet, no
                    // status or the placeholder, so other text already shown stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTimeText;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    String totalTimeText = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTime(totalTimeText);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; only user drags seek, and only while the
                // service plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Only seek if the service is playing our current list.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service is not playing this playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * ONE_TRACK gets its own icon; ALL_TRACKS reuses the OFF icon but in the primary colour,
     * because the later setColorFilter call replaces the earlier one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only recolours the icon and keeps whatever drawable it shows.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays a list that matches this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Broadcasts about another playlist don't concern this activity.
                return;
            }
            if ("com.mivorio.dev473781.app884054.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.STATE");
                intent.getIntExtra("com.mivorio.dev473781.app884054.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Paused shows the play button and starts blinking; Playing redraws the
                    // controls and stops blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Stopped resets the bar and time, and blanks the title unless it already
                    // shows the "no track" text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button with the
                    // position reset to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                // Every state change redraws the list so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev473781.app884054.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while the seek bar is not cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev473781.app884054.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev473781.app884054.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the "no track" placeholder; non-empty text is blanked while
                // the service is stopped and the title is not the placeholder.
                String text = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev473781.app884054.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev473781.app884054.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title.
                String text = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist on a background thread: it fixes download flags
     * against the files on disk, starts queued auto-downloads, and marks the service's current
     * item as playing, streaming or paused.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio457048 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run.
                boolean removeStaleItems = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The service tells us which item (if any) is playing.
                    boolean isActiveService = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, comparing against an empty item means
                    // no track counts as current.
                    AudioItem currentItem = isActiveService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUrl = item.uri;
                        boolean isCurrentItem = item.isSameItem(currentItem);
                        if (activity.audioCacheService.isKnown(itemUrl)) {
                            CacheItem info = activity.audioCacheService.getCacheItem(itemUrl);
                            if (info.downloaded) {
                                // When isEnabled() is false, hasFile is always false. Every
                                // flagged item is then unflagged, and every DOWNLOADED item is
                                // reset to NONE, without looking at the file.
                                boolean hasFile = removeStaleItems && activity.isCachedFilePresent(info.fileName);
                                if (!hasFile) {
                                    // Unflag items whose file does not exist.
                                    activity.audioCacheService.setItemFlag(itemUrl, false);
                                    listChanged = true;
                                }
                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = removeStaleItems && activity.isCachedFilePresent(info.fileName);
                                if (hasFile) {
                                    activity.audioCacheService.setItemFlag(itemUrl, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }
                            CacheItem.CacheState state = info.state;
                            // Queued items are downloaded only with auto-download on, and only
                            // when they are downloadable and not live streams.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isActiveService || !isCurrentItem)) {
                                // Item is marked as playing but is not the service's current item.
                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                listChanged = true;
                            }
                        }
                        // The current item's state follows the service; a service that is neither
                        // playing nor paused leaves the entry unchanged.
                        if (isActiveService && isCurrentItem) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(itemUrl, newState);
                            listChanged = true;
                        }
                    }
                } else {
                    // Without a bound player only the flag and file checks run; no playing state
                    // is corrected and nothing is auto-downloaded.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUrl = item.uri;
                        if (activity.audioCacheService.isKnown(itemUrl)) {
                            CacheItem info = activity.audioCacheService.getCacheItem(itemUrl);
                            if (info.downloaded) {
                                boolean hasFile = removeStaleItems && activity.isCachedFilePresent(info.fileName);
                                if (!hasFile) {
                                    // Unflag items whose file does not exist.
                                    activity.audioCacheService.setItemFlag(itemUrl, false);
                                    listChanged = true;
                                }
                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = removeStaleItems && activity.isCachedFilePresent(info.fileName);
                                if (hasFile) {
                                    activity.audioCacheService.setItemFlag(itemUrl, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            return listChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the run was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object listChanged) {
            if (!isCancelled() && ((Boolean) listChanged) && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Adopts playlists produced by the manager: LOADED and EXPANDED take the shared list,
     * NOT_LOADED starts an expand, and an expand error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev473781.app884054.Audio457048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the old list; a
                // service with no list also counts.
                boolean isPlayingSavedList =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio457048_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted list is saved back to the file right after loading.
                    savePlaylist();
                    if (isPlayingSavedList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev473781.app884054.Audio457048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the tracks are expanded from resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev473781.app884054.Audio457048.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as LOADED without the save, the control refresh or the blink; the
                // progress is hidden even when no list was shared.
                boolean isPlayingSavedList =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio457048_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingSavedList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev473781.app884054.Audio457048.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev473781.app884054.Audio457048.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown status name; only ERROR_EXPANDING changes anything,
                // by hiding the progress.
                String statusName = intent.getStringExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Matches both ringtone service broadcasts but takes no action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev473781.app884054.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev473781.app884054.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
