/*
 * Shows a list of audio tracks with transport controls and keeps that list in step with two bound
 * services: AudioService, which plays the tracks, and AudioCacheService, which records downloads.
 * At creation the playlist is either built at once from resource arrays or requested from the
 * Audio457043_PlaylistManager service. That service's LOAD and EXPAND replies arrive as local
 * broadcasts in PlaylistManagerReceiver, which hands the resulting playlist to the audio service
 * through transferServiceState. onStart binds both services and registers the receivers, and
 * onStop unbinds and unregisters them, so every service-driven update happens between those two
 * calls. Playback state reaches the screen through AudioServiceReceiver and a one-second progress
 * poll, while shuffle and repeat modes are kept in shared preferences and copied into the
 * activity's and the service's playlist.
 */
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
 * Acts as the click listener for the control buttons and as the row-tap and context-menu callback
 * for PlaylistAdapter, so all user input on the list comes back here. The playlist field may be
 * swapped for the service's own instance when the two match, after which both refer to one object.
 */
public class Audio457043
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog; the
     * info dialog shows results, the other is the progress dialog shown while they are fetched.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return
     * from that screen by this value.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Bundle keys for the info-dialog state saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Builds the share sentence for one item by wrapping a description in the listening_to string.
     * The title comes first, then any artist, album and year in parentheses, then the URL when the
     * item asks for it to be shared. A null item or one with neither title nor URL gives the
     * format applied to an empty name.
     */
    private String describeItem(AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    name = title;
                    name += " (";
                    // Fields keep the order artist, album, year, with ", " only between those
                    // present. Example: title "Song", artist "A", no album, year "1999" gives
                    // "Song (A, 1999)"; no artist but album "B" and year "2001" gives "Song (B,
                    // 2001)".
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) name += ", " + album;
                        if (hasYear) name += ", " + year;
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) name += ", " + year;
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                } else {
                    name = title;
                }
                String url = item.uri;
                if (item.shouldShareUrl()) {
                    if (name.length() > 0) name += " ";
                    name += url;
                }
            } else {
                // Without a title, shouldShareUrl is not consulted and the URL stands alone.
                String url = item.uri;
                // A null or empty URL leaves the name empty, so the result is the listening_to
                // format with nothing substituted.
                if (url != null && url.length() > 0) {
                    name = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * Second step of setting a ringtone, alarm or notification sound: makes sure external-storage
     * write permission is held, then calls startSetRingtone. The request code and position are
     * stored first because the dialog and onRequestPermissionsResult, which finish the job later,
     * read them from these fields. Declining, cancelling or completing resets both fields to -1.
     */
    private void requestStoragePermissionThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains the
            // request first, and only its OK button asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog hands this same listener to both buttons, so which
                        // tells OK from Cancel; anything but OK drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Passes pendingRequestCode as the request code so
                                // onRequestPermissionsResult can map it back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio457043.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                // No rationale needed: the system prompt is shown at once, and the answer arrives
                // in onRequestPermissionsResult, which reads pendingTrackIndex.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission already held, so the request code maps straight to a RingtoneManager
            // type; any other code does nothing.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no callback will follow in the granted path.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Codes shared by pendingRequestCode, the permission request and onRequestPermissionsResult,
     * which maps each back to a RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Asks the playlist manager service to load the playlist stored under the json file name,
     * passing maxAge as the MAX_AGE_MILLISECS extra. The reply comes back asynchronously as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver; nothing
     * changes here synchronously.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev473781.app884054.Audio457043.PlaylistManager.action.LOAD",
                null, this, Audio457043_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME", "Audio457043_playlist.json");
        intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receivers are non-null only between onStart and onStop; the null checks in onStart stop a
     * second registration of the same kind.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * playlistExpandable comes from Playlist.isExpandable on the track resources and decides
     * whether onCreate loads rather than builds, whether onStop saves and whether onRestart
     * reloads. autoPlayFirst asks for track 0 to start once both playlist and service exist, and
     * is cleared after that decision.
     */
    private boolean playlistExpandable, autoPlayFirst;
    /**
     * refreshNeeded keeps the refresh menu item; progressPending records an expand requested
     * before the menu existed, so onCreateOptionsMenu can expand the action view afterwards.
     */
    private boolean refreshNeeded, progressPending;
    /**
     * Null when the menu has not been built or the refresh item was removed, which is why
     * expandRefreshAction falls back to progressPending.
     */
    private MenuItem refreshItem;

    /**
     * The background task fetching info for the dialog; it is cancelled when the progress dialog
     * is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against item URLs by isNewHtml. It is saved and restored under LAST_BAD_HTML.
     */
    volatile String lastBadHtml;

    /**
     * State of the info dialog, kept in fields so onPrepareDialog can fill the view and
     * onSaveInstanceState can carry it across recreation. trackInfoItem is non-null while a fetch
     * is pending, and trackInfoShowing stays true from showDialog until OK or cancel.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    View trackInfoView;
    AudioItem trackInfoItem;
    boolean trackInfoShowing;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Null until the playlist is built or a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
     * supplies one; many methods check for that.
     */
    private Playlist playlist;
    private CacheListener cacheListener;
    /**
     * Created when the cache service connects and cancelled in onStop, so at most one sync runs
     * per start.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * View fields are looked up lazily and cached; onStop drops seekBar and trackTitleView so they
     * are found again after restart.
     */
    private ImageButton playButton, pauseButton;
    private TextView totalTimeView, currentTimeView, trackTitleView;
    /**
     * The text last passed to setTrackTitle, even when no view was found; the Stopped and
     * now-playing logic compare it with the no_track string.
     */
    private String statusText;
    private SeekBar seekBar;
    /**
     * -1 means the app name resource id has not been read yet; onCreate fills it in once.
     */
    int appNameResId = -1;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * -1 in both means no ringtone request is pending; the two are always set together and cleared
     * together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the same toast
     * object.
     */
    private Toast toast = null;
    /**
     * Starting tints for controls; applyThemeColors overwrites them when the theme provides a
     * toolbar_theme attribute.
     */
    private int activeColor = -1 & ~(1 << 29);
    private int inactiveColor = -1 & ~(1 << 29);
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
     * called and stays true until onStop. Either one stops onStart from binding the playback
     * service twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Gate both the adding of context items in onCreateContextMenu and the handling of the chosen
     * item in onContextItemSelected.
     */
    private boolean contextRingtoneEnabled = true, contextNotificationEnabled = true, contextAlarmEnabled = true,
            contextShareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blink timer applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from background task
     * callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Last toolbar colour reported to onToolbarSwatchReady, also used as the music controls
     * background.
     */
    private int toolbarColor;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; it is used once,
     * by onServiceConnected or refreshPlaylistView, then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService once bound. It refreshes the UI, then either adopts the service's
     * playlist when it matches this one or hands this one to the service, and finally starts any
     * requested auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef; the result may be null, which the
            // checks that follow allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused track on this playlist shows a blinking time, the same as a Paused
            // broadcast would.
            if (audioService != null && isPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty matching playlist keeps its instance, so its
                // current index and state stay in use.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // Whenever a playlist is handed to or adopted from the service, errorCount
                        // is set to 0 and auto-start is switched off; every hand-off in this class
                        // does the same.
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so this activity's playlist
                    // becomes the one it plays.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // autoPlayTrack takes precedence over autoPlayFirst; both are cleared after either
                // one plays, so reconnects do not start playback again.
                if (autoPlayTrack >= 0) {
                    // Start playback at specified track
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Start playback at first track
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators follow the saved preference modes, not the playlist the service came
            // with.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still refers to the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, selects the shared cache file, merges the activity-specific file
     * into it, then starts a CacheSyncTask to line up cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.select("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio457043_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio457043.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    // Toggles the current time view while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkVisible holds the visibility for the next tick. stopTimeBlink forces the view
            // visible again.
            if (currentTimeView != null) {
                // Each tick applies blinkVisible and flips it, so a false start hides the time on
                // the first tick and shows it on the next.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current-time text once a second while the service plays; it stops
     * reposting when playback stops or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means no position is available; the progress call that follows gets -1,
                    // which the seek bar clamps to its minimum, and the text reads "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Called with the stream metadata result, or null or ShoutcastInfo.empty() when there is none.
     * It clears the pending task at once, then on the UI thread closes the progress dialog, fills
     * the dialog fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // empty() is compared by identity, so only that shared instance counts as no
                    // info; any other non-null info builds the listener text.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Radio X" and song title "Tune" give "Radio X",
                            // a blank line, then "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(
                                info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise it checks
     * the file under the service's cache path.
     */
    private boolean isCachedFileOnDisk(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Reconciles cache entries with the playlist on a background thread, reading the activity's
     * fields directly through activity. With the audio service bound it also writes the play state
     * of the current track; without it, only the downloaded flags are checked. It returns whether
     * any entry changed, so onPostExecute refreshes the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Audio457043 activity;

        @Override protected Boolean doInBackground(Void... args) {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // With keeping disabled, every downloaded flag gets cleared and DOWNLOADED entries
                // go back to NONE.
                boolean keepAfterPlaying = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isNowPlaying is true when the service is playing this activity's playlist.
                    // Otherwise nowPlayingTrack is the AudioItem.empty() placeholder.
                    boolean isNowPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlayingTrack = isNowPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked per item, so the cancel in onStop ends the loop
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameItem(nowPlayingTrack);
                            if (activity.audioCacheService.isKnown(url)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(url);
                                // A downloaded flag stays only when keeping is on and the file
                                // still exists; otherwise it is cleared and the row marked
                                // changed.
                                if (cached.downloaded) {
                                    // File was cached
                                    if (!(keepAfterPlaying && activity.isCachedFileOnDisk(cached.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        modified = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepAfterPlaying && activity.isCachedFileOnDisk(cached.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // Queued downloads resume only with auto-download on, and only for
                                // downloadable items that are not live. Entries still marked
                                // PLAYING or STREAMING that are not the current track are set to
                                // STOPPED, so that at most one row shows as playing.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isNowPlaying || !isCurrent)) {
                                    // Stop downloading
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current track's state follows the service: playing while
                            // streaming is STREAMING, playing otherwise is PLAYING, paused is
                            // PAUSED. In any other service state it is skipped by continue and
                            // left as is.
                            if (isNowPlaying && isCurrent) {
                                // This track is now playing
                                CacheItem.CacheState playingState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, playingState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // No audio service bound: only the downloaded flags and DOWNLOADED states are
                    // reconciled, following the same keep-after-playing rule as above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isKnown(url)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(url);
                                if (cached.downloaded) {
                                    if (keepAfterPlaying && activity.isCachedFileOnDisk(cached.fileName)) {
                                        // Kept files with the flag already set need no change and
                                        // do not count as modified.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Entries neither flagged nor DOWNLOADED are skipped.
                                        continue;
                                    }
                                    if (keepAfterPlaying && activity.isCachedFileOnDisk(cached.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }

        /**
         * Runs on the UI thread; a cancelled task or one with no changes leaves the list as it is.
         */
        @Override protected void onPostExecute(Boolean modified) {
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playback broadcasts into screen updates, but ignores them all while the service plays
     * some other playlist. STATE_CHANGED updates buttons, seek bar, time and blinking per state,
     * then redraws the rows; the other actions update position, title or error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) return;
            if ("com.mivorio.dev473781.app884054.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.STATE");
                intent.getIntExtra("com.mivorio.dev473781.app884054.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; a missing or
                // unknown name makes valueOf throw.
                AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(stateName);
                switch (serviceState) {
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before resetting.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // After stopping, the title is blanked unless it already shows the
                        // no_track text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Redrawn after any state change so each row's play indicator follows the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev473781.app884054.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev473781.app884054.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            } else if ("com.mivorio.dev473781.app884054.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.NOW_PLAYING_TEXT");
                // Empty text means no track. A non-empty text arriving while the service is
                // stopped is blanked, unless the title already shows no_track, matching the
                // Stopped case above.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                }
                setTrackTitle(s);
            } else if ("com.mivorio.dev473781.app884054.broadcast.TRACK_CHANGED".equals(action)) {
                // No-op
            } else if ("com.mivorio.dev473781.app884054.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.ERROR_MESSAGE");
                // Errors replace the track title; a missing message leaves it unchanged.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev473781.app884054.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev473781.app884054.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's
     * playlist, keep the user's saved modes, carry over the service's state and redraw. NOT_LOADED
     * starts an expand, and ERROR with ERROR_EXPANDING collapses the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev473781.app884054.Audio457043.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked through: no service gives false; a service with no playlist gives true; a
                // service playlist that matches the current one gives true, and one that does not
                // gives false. It is computed before playlist is replaced, so it compares against
                // the old playlist.
                boolean playWhenReady = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist));
                // Modes come from preferences before the swap, so the loaded playlist takes the
                // saved choices rather than its own.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio457043_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferServiceState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved again at once through the manager's SAVE
                    // action.
                    savePlaylist();
                    if (playWhenReady) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlaybackUi();
                    // Same blink resume as in onServiceConnected, since the adopted playlist may
                    // be one the service has paused.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev473781.app884054.Audio457043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored to load, so the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev473781.app884054.Audio457043.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playWhenReady = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio457043_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferServiceState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Unlike the LOADED case there is no savePlaylist call here; the expand
                    // request sets SAVE_AFTER_EXPANDING.
                    if (playWhenReady) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Collapses even when no playlist came back, so the spinner never stays expanded
                // after an expand reply.
                collapseRefreshAction();
            } else if (!"com.mivorio.dev473781.app884054.Audio457043.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev473781.app884054.Audio457043.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant, otherwise valueOf
                    // throws; only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gives loadedPlaylist to the service, first copying the service's current track and play
     * state into it. When the service's playlist has the same content as the current one no index
     * is copied, only the state. When it matches neither the current nor the loaded playlist,
     * nothing is handed over at all.
     */
    private void transferServiceState(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // Borrow the current track from the service's playlist.
                    int idx = servicePlaylist.getCurrentIndex();
                    if (idx == -1 || !AudioItem.areSame(servicePlaylist.getItem(idx),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            idx = loadedPlaylist.indexOf(item);
                            if (idx == -1) idx = loadedPlaylist.indexOfUri(item.uri);
                        } else {
                            idx = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves loadedPlaylist's own current index
                    // untouched.
                    if (loadedPlaylist.isValidIndex(idx)) {
                        loadedPlaylist.setCurrentIndex(idx);
                    }
                }
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, in which case the loaded one is given
            // to it without any copied state.
            audioService.setPlaylist(loadedPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * First step of setting a sound when the app may not change system settings: records the
     * request, then asks with a confirm dialog. OK opens the system write-settings screen, and the
     * return to onActivityResult continues with requestStoragePermissionThenSet.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev473781.app884054"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Label for a RingtoneManager type used in error toasts; any type other than alarm,
     * notification or ringtone throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                break;
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Final step of setting a sound: checks that external storage is mounted, that the position is
     * valid and that the item is not a live stream. A ringtone is refused on devices without
     * telephony. Only when all checks pass is SetRingtoneService started with the item, the
     * playlist folder and the type; each failure shows its own long toast.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        boolean writable = Environment.MEDIA_MOUNTED.equals(state);
        if (writable) {
            if (playlist != null) {
                AudioItem item = null;
                // A stale or -1 position fails isValidIndex, leaving item null and leading to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String typeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(Audio457043.this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio457043.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev473781.app884054.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev473781.app884054.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev473781.app884054.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * null is never new. Any other URL is new when it differs from lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Both buttons share onClickListener, so the listener switches on which; back presses and
     * outside touches reach onCancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog confirmDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        confirmDialog.show();
    }

    private void showToast(String message) {
        // Null or empty messages are dropped without showing anything.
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
     * Shows exactly one of play or pause. Pause appears only when playing and the service's
     * playlist matches this one, and GONE lets the other button take no space.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlaylistActive();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential shows the plain shuffle icon in the inactive tint; SHUFFLE keeps the current icon
     * and tints it active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each mode picks its icon and tint: OFF plain repeat icon, inactive; ONE_TRACK repeat-one
     * icon, active; ALL_TRACKS plain repeat icon, active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stops the blink and leaves the time visible, whatever phase the blink had reached.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons and the saved
     * state still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Puts a playlist built from the asset path and current modes into the manager through
     * setLoadedPlaylist. It then sends EXPAND with the ids of the file, title, description and
     * type arrays. The reply comes as PLAYLIST_EXPANDED or ERROR, and the refresh spinner is
     * expanded meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev473781.app884054.Audio457043.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio457043_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audio457043/playlist_884054_473781_457043";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // Set before startService so the playlist is already in place when the service handles the
        // request.
        Audio457043_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio457043_track_files);
        intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio457043_track_titles);
        intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio457043_track_descriptions);
        intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio457043_track_types);
        intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME", "Audio457043_playlist.json");
        intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio457043_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaybackState. Last comes any pending auto-play: it starts only when the
     * service is stopped, or paused on a different playlist, so a paused matching playlist is left
     * for the service to resume.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio457043));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // Scroll to last index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex lives in the activity's own preferences, not the shared file from
            // getPrefs; it defaults to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean letAudioServicePlay = playlist.matches(audioService.getPlaylist());
                // Example: service paused on this playlist gives letAudioServicePlay true, so
                // nothing starts; service stopped starts autoPlayTrack whatever the playlist.
                if (audioService.isStopped() || (audioService.isPaused() && ! letAudioServicePlay)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    // Without a request there is nothing to play, and autoPlayFirst stays as it
                    // is.
                    return;
                }
                boolean letAudioServicePlay = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! letAudioServicePlay)) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist and the indicator, then stores its name
     * under REPEAT_MODE. commit writes synchronously, so getRepeatMode reads the new value
     * straight away. A toast follows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shared preference file holding REPEAT_MODE and PLAYLIST_MODE; the list position is kept
     * elsewhere, in getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev473781.app884054.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF; an unknown stored name makes valueOf throw.
     * valueOf never returns null, so the fallback to playlist, service or OFF runs only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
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
     * Sets the shuffle mode on the activity's playlist, shuffling it for SHUFFLE, then on the
     * service's playlist. The service's one is shuffled separately only when isSameAs says it is
     * not the same as this one, so a shared playlist is shuffled only once. The mode is then
     * persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.isSameAs(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the stored name read from
     * PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Hands the current playlist to the manager through setLoadedPlaylist before the SAVE intent,
     * so the service saves that instance under the json file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev473781.app884054.Audio457043.PlaylistManager.action.SAVE",
                null, this, Audio457043_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME", "Audio457043_playlist.json");
        Audio457043_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes position the current index and gets the item from the adapter, so position must be an
     * adapter row. Nothing is sent unless an item and the service exist; then the service gets
     * this playlist and a play intent for that index. Binding with the same intent happens only
     * when the service is not bound yet.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev473781.app884054.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gives "audio_event": "Audio" lower-cased plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches the control buttons. Play sends the current index, or 0 without a playlist. Prev
     * and next go to the service when it plays this playlist, otherwise they move the local index
     * and redraw. Shuffle toggles, and repeat steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev473781.app884054.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev473781.app884054.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Always clears progressPending, so a collapse also cancels an expand still waiting for the
     * menu.
     */
    private void collapseRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * With no menu item yet the request is remembered in progressPending, and onCreateOptionsMenu
     * expands the item once it exists.
     */
    private void expandRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Sets up the controls and the list, restores saved state, then decides how the playlist
     * arrives. It loads it when it is expandable, builds it at once from resources when it is not,
     * or waits for the manager's broadcast when a load is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio457043_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated view keep the id given in its layout.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) musicControls.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must provide the recycler; the code from here on uses it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read only once per instance; -1 marks it as not yet read.
        if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);

        // Restores what onSaveInstanceState wrote, including the pending info fetch under
        // GETTING_TRACK_INFO and the refresh flags.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Always false after creation; auto-play from the intent goes through autoPlayTrack
        // instead.
        autoPlayFirst = false;

        if (!Audio457043_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio457043_track_types,
                    R.array.Audio457043_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24*60*60*1000 is 86,400,000 ms, one day. The age becomes 0 while the info dialog
                // is showing or an info fetch is pending.
                loadPlaylist(! trackInfoShowing && trackInfoItem == null ?  24*60*60*1000 : 0);
            } else {
                // Not expandable: the playlist is built synchronously from the resource arrays and
                // shown at once, with no broadcast involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audio457043/playlist_884054_473781_457043";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio457043_track_files,
                        R.array.Audio457043_track_titles,
                        R.array.Audio457043_track_descriptions,
                        R.array.Audio457043_track_types);
                trackExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = this.getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, as after recreation; only a first creation recomputes the
            // flags, since restored state already has them.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this,
                        R.array.Audio457043_track_types,
                        R.array.Audio457043_track_files);
                playlistExpandable = refreshNeeded;
            }
            if (Audio457043_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 asks for the colours to be derived from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * -1 means derive the active colour from the toolbar theme's primary colour; any other value
     * is used as the active colour as is. The inactive colour starts equal to the active one and
     * becomes the theme's secondary colour when the theme attribute resolves. Buttons, time texts
     * and the title get the active tint, and the shuffle and repeat indicators the inactive one.
     */
    private void applyThemeColors(int primaryTextColor) {
        if (primaryTextColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = primaryTextColor;
            }
        } else {
            activeColor = primaryTextColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(activeColor);
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) time.setTextColor(activeColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView duration = (TextView) findViewById(R.id.time_total);
        if (duration != null) duration.setTextColor(activeColor);
    }

    /**
     * The info dialog inflates trackInfoView and keeps it in a field so onPrepareDialog and
     * onSaveInstanceState can reach its views; OK and cancel both clear trackInfoShowing. The
     * progress dialog's cancel stops the running task and removes the dialog, so the next
     * showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled; with no task the dialog is left to
                        // the default cancel handling.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Scroll position is read from the live dialog only while it is showing; otherwise
     * TRACK_INFO_SCROLL_Y is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is pending; onCreate reads it back as the pending
        // trackInfoItem.
        if (trackInfoItem != null) outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no toolbar colour, so the background is left alone; the text colour is always
     * passed on and may itself be -1, which makes applyThemeColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // A timer left blinking would go on ticking on this screen's views.
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * The share item is forced into the action bar, or removed when sharing is off. The refresh
     * item is kept only when refreshNeeded; if an expand was requested before the menu existed, it
     * is expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                expandRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem modeToCheck = shuffleModeSubmenu.findItem(checkId);
                if (modeToCheck != null) {
                    modeToCheck.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: checkId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: checkId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem modeToCheck = repeatModeSubmenu.findItem(checkId);
                if (modeToCheck != null) {
                    modeToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant runs startSetRingtone with the stored position. A denial, or an empty result array
     * when the prompt was dismissed, does nothing. The pending fields are cleared afterwards in
     * every case, so they are read before the reset.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For expandable playlists the manager's stored status picks the next step: EXPANDED expands
     * again, and SAVED reloads with a one-day (86,400,000 ms) maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio457043_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
        }
    }

    /**
     * Stores the first fully visible row for refreshPlaylistView to scroll back to. When no row is
     * fully visible, NO_POSITION becomes 0. The playlist's state and index are saved alongside.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shuffle items return false so super also sees them, and the repeat items count as handled
     * only when a playlist exists. Share prefers the service's now-playing text and the URL of its
     * current item, then the playlist's current item, then the app name. Refresh saves the list
     * position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
            else handled = false;
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else handled = false;
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else handled = false;
        } else if (itemId == R.id.share) {
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.shouldShareUrl()) {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeItem(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
            handled = false;
        }
        // Unhandled items, and those marked not handled above, go on to super.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Below Android M there is no write-settings permission, so true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * After the write-settings screen, the chain continues only if the permission is now granted
     * and both pending values are set; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the playback service only when neither bound nor binding. The cache service is bound
     * on every start, and each receiver is registered only when its field is null; the screen is
     * refreshed at once with whatever service state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev473781.app884054.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev473781.app884054.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev473781.app884054.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev473781.app884054.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev473781.app884054.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev473781.app884054.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev473781.app884054.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev473781.app884054.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev473781.app884054.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev473781.app884054.Audio457043.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev473781.app884054.Audio457043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev473781.app884054.Audio457043.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev473781.app884054.Audio457043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev473781.app884054.Audio457043.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync, unbinds both services and unregisters the receivers. Cached views are
     * dropped and the refresh spinner collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (! Audio457043_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still waiting for its connection is unbound too.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart always binds the cache, so it is unbound whether it has connected or not.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    /**
     * A missing TelephonyManager counts as telephony, so ringtone setting is offered in that case.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the row menu only for a valid position. Each item's id is the position and its group
     * the action: 6 info, 1 ringtone (only with telephony), 2 notification, 3 alarm, 4 share.
     * Without a valid position the menu stays empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (contextRingtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track position from onCreateContextMenu. An id of -1 and any unknown group
     * go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 first check write-settings access, then storage permission; every
                // path returns true, even when the action is disabled.
                case 1:
                    if (contextRingtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    return true;
                case 2:
                    if (contextNotificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    return true;
                case 3:
                    if (contextAlarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                        }
                    }
                    return true;
                case 4:
                    if (contextShareEnabled) {
                        Intent intent = null;
                        String shareText = "";
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                // describeItem always wraps the text in listening_to, so the share
                                // text is at least that format.
                                shareText = describeItem(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // Only records the item and opens the progress dialog; onPrepareDialog then starts
                // the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.source.isLiveStream();
                            trackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                // Queues a download that starts playback when it finishes. Two request codes come
                // from RequestCodes.next, so the play and load PendingIntents stay distinct. The
                // play intent carries the playlist id, the manager's action prefix and a load
                // intent, so the service can rebuild the playlist.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && ! item.source.isLiveStream()) {
                            int requestCode = RequestCodes.next();

                            Playlist playlist = this.playlist;
                            String title = item.title;

                            Intent playIntent = new Intent("com.mivorio.dev473781.app884054.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev473781.app884054.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev473781.app884054.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev473781.app884054.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev473781.app884054.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio457043_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev473781.app884054.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio457043_PlaylistManager.buildLoadIntent(this, "Audio457043_playlist.json");
                            playIntent.putExtra("com.mivorio.dev473781.app884054.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);

                            if (autoplayIntent == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            if (audioCacheService != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise a DOWNLOAD intent starts the service with the same
                                // autoplay intent.
                                audioCacheService.enqueueDownload(item.uri, false, true, autoplayIntent);
                            } else {
                                // Start the service
                                Intent intent = new Intent("com.mivorio.dev473781.app884054.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev473781.app884054.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev473781.app884054.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {
                                // Start the service
                                Intent intent = new Intent("com.mivorio.dev473781.app884054.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev473781.app884054.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop are sent only when the service plays this playlist and
                        // the row is playable.
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isPlayable(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isPlayable(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 18:
                    // Reset
                    if (audioService != null && playlist != null) {
                        // Reset seeks to 0 when this playlist is active and always clears the
                        // saved progress for the item key, but the rows are redrawn only when
                        // something changed.
                        boolean notify = false;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isPlayable(position)) {
                            notify = true;
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getItemKey(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemKey(position), 0);
                            notify = true;
                        }
                        if (notify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev473781.app884054.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Runs on each showDialog. The info dialog fills every section and hides heading, line and
     * text when the value is empty. The progress dialog starts the fetch suited to the item:
     * stream metadata for live streams, an asset task for assets, a file task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                if (trackInfoShowing && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; it happens only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    // For live streams, metadata is fetched only when the URL differs from
                    // lastBadHtml. Otherwise the dialog opens with no listener statistics.
                    if (item.source.isLiveStream()) {
                        // Stream
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask.Callback listener = new StreamInfoTask.Callback() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    // A null result marks this URL as bad, and the dialog still
                                    // opens with the basic fields.
                                    if (info == null) lastBadHtml = item.uri;
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoTask.MetadataCallback listener = new TrackInfoTask.MetadataCallback() {
                            @Override
                            public void onResult(final String title, final String artist, final String album, final String year) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // Blank metadata titles fall back to the playlist
                                            // title.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            // Asset
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String file = item.uri;
                                // The asset folder comes from the playlist; while it is still
                                // loading, the uri is used as is.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && ! "".equals(folder)) {
                                    // Asset paths always use "/" separators.
                                    file = folder + "/" + file;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed; that case opens the dialog with the basic fields.
                                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(file) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // File
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // No pending item, as after recreation without one: the stray progress dialog
                    // is removed on the next UI pass.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * With no service, or a service on another playlist, everything resets to zero and no_track.
     * Otherwise the seek bar gets the duration and position, and the title is set only when
     * nothing meaningful is shown yet. The progress poll starts when playing, and the seek
     * listener seeks only while this playlist is active.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || ! isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Example: with statusText showing an error message and the view known, the
                    // error stays; with statusText equal to no_track, the now-playing text
                    // replaces it.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTimeText;
                    int currentTimeMillis = audioService.getCurrentPosition();
                    if (currentTimeMillis != -1) {
                        seekBar.setProgress(currentTimeMillis);
                        currentTimeText = TimeFormat.format(currentTimeMillis);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    int totalDurationMillis = audioService.getDuration();
                    // A duration of -1 shows as "0:00".
                    currentTimeText = totalDurationMillis != -1 ? TimeFormat.format(totalDurationMillis) : "0:00";
                    setTotalTimeText(currentTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches this activity's playlist; most
     * controls use it to decide between the service and local state.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes from the adapter are ignored; any other index plays through
        // playTrackAt.
        if (index < 0) return;
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
}
