/*
 * Drives a playlist screen with playback controls: it builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and sends play, pause, stop, seek and skip requests as
 * intents to a bound AudioService. Playback state comes back through local broadcasts handled by
 * AudioServiceReceiver. Loading, expanding and saving the playlist run in
 * Audio457040_PlaylistManager, which hands the finished list over through its static
 * current-playlist slot and a broadcast to PlaylistManagerReceiver. A bound AudioCacheService
 * holds per-track download state, which PlaylistCacheTask reconciles off the main thread each time
 * the cache connects. Shuffle and repeat modes live in shared preferences and are pushed into both
 * the activity's and the service's playlists, while context-menu actions set sounds, share, manage
 * cached files or open a track-info dialog.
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
 * Activity that owns one Playlist and keeps it in step with the AudioService playing it. Binding
 * happens in onStart and unbinding in onStop, paired with registering and unregistering three
 * local broadcast receivers. Most redraw decisions go through isPlayingCurrent, so playback of
 * some other playlist by the shared service leaves this screen in its idle state. The class is its
 * own click, track-click and context-menu listener, and the adapter calls back into it with row
 * positions.
 */
public class Audio457040 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Resource id of the app name, resolved once in onCreate while it is still -1; the share
     * actions use it to build "listening to <app>" text when no track text is available.
     */
    int appInfoId = -1;
    /**
     * serviceBound is set only once onServiceConnected has run, while serviceBinding marks a bind
     * request that has been sent but may not have connected yet; onStart checks both so that it
     * never issues a second bind, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder's serviceRef in onServiceConnected; it stays set after onStop and is
     * cleared only in onDestroy, so every use checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;

    /**
     * Returns true when no TelephonyManager is available or the device has a phone radio; it hides
     * the ringtone context entry and makes setTrackAsSound refuse the ringtone type on devices
     * without telephony.
     */
    private boolean canSetRingtone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Gates for the sound and share context-menu entries; onCreateContextMenu only adds an entry
     * whose flag is set, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list this screen shows. It is replaced by the service's own object when the two match on
     * connect, and by the manager's result after a load or expand.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu and only when needRefresh is set.
     * refreshPending remembers a startRefresh that arrived before the menu existed, so
     * onCreateOptionsMenu can expand the action view later. Both flags survive recreation through
     * the saved-instance bundle.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needRefresh;

    /**
     * True when the playlist comes from Audio457040_PlaylistManager rather than being built
     * directly from resources; onStop and onRestart save or reload only in that case.
     */
    private boolean playlistExpandable;

    /**
     * Mirror of the text last put into the track title view. Several places compare it with the
     * no_track string to decide whether a real title is showing.
     */
    private String statusText;

    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity through the static field; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private CacheListener cacheListener;
    private boolean cacheBound;

    /**
     * Created anew on each cache connection and cancelled in onStop; the task reads this
     * activity's fields from its background thread.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Views found lazily on first use. onStop clears trackTitleView and seekBar so the next start
     * looks them up again, and playTrack clears trackTitleView to force updatePlayerView to
     * rewrite the title.
     */
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Initial values only; applyToolbarColors in onCreate overwrites both from the toolbar theme
     * or from the swatch icon color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;

    /**
     * Track-info dialog state. The strings hold what onPrepareDialog shows, trackInfoScrollY the
     * scroll offset to restore, and gettingTrackInfo the item whose lookup is in flight. All of
     * them are written to the saved-instance bundle so a recreated activity can show or restart
     * the dialog.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info lookup returned null; isNewHtml compares against it
     * so that the same stream is not looked up again and its dialog opens at once with empty info.
     */
    volatile String lastBadHtml;

    /**
     * Carries a pending set-as-sound request across the permission dialog, the system permission
     * request and the write-settings screen. The code is 1, 2 or 3 for ringtone, notification or
     * alarm; -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    private boolean blinkVisible = false;
    /**
     * Toggles the current-time text between visible and invisible on each tick, which shows a
     * paused track as a blinking time. It does nothing before the time view has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Set when the framework asks for a non-configuration instance, that is, during a
     * configuration change, and cleared again in onPause.
     */
    private boolean retainingInstance;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * either in refreshList or in onServiceConnected, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    private boolean playFirstTrack;
    private SeekBar seekBar;

    /**
     * Created while the activity is being constructed, so posted runnables run on the main thread;
     * the track-info callbacks use it to touch dialogs from task results.
     */
    private final Handler handler = new Handler();
    /**
     * A single Toast reused by showToast, so rapid mode toggles replace the message instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Keys for the saved-instance bundle; only their use as keys matters, and they must match
     * between onSaveInstanceState and onCreate.
     */
    private final static String ShowingTrackInfo = "ShowingTrackInfo";
    private final static String LastBadHtml = "LastBad7Html";
    private final static String GettingTrackInfo = "GettingTrackInfo";
    private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
    private static final String NeedRefreshAction = "NeedRefreshAction";
    /**
     * Managed dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int TrackInfoDialog = 2;
    static final int ShowProgressDialog = 3;
    private final static String TrackInfoAlbum = "TrackInfoAlbum";
    private final static String TrackInfoArtist = "TrackInfoArtist";
    private final static String TrackInfoTitle = "TrackInfoTitle";
    private final static String TrackInfoScrollY = "TrackInfoScrollY";
    private final static String TrackInfoShoutcast = "TrackInfoShoutcast";
    private final static String TrackInfoDescription = "TrackInfoDescription";
    private final static String TrackInfoYear = "TrackInfoYear";

    /**
     * Builds share text for an item: the title with any of artist, album and year in parentheses,
     * comma separated, followed by the URI when the item asks for its URL to be shared. For
     * example, title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)", while
     * only a year gives "Song (1999)". With no title the URI alone is used, and the result is
     * always wrapped in the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                nowPlayingText = title;

                if (item.shouldShareUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * First step of the set-as-sound chain once write-settings access exists. With storage
     * permission already granted it runs setTrackAsSound at once and clears the pending request.
     * Otherwise it shows a rationale dialog whose OK button asks for the permission, or asks
     * directly; the answer arrives in onRequestPermissionsResult with the same request code.
     */
    private void ensureStoragePermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String explanation = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode rather than the parameter, so
                                // it matches what onRequestPermissionsResult will switch on.
                                ActivityCompat.requestPermissions(Audio457040.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }};

                showConfirmDialog(explanation, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types; the same
            // mapping appears in onRequestPermissionsResult and in the context-menu group ids.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Always yields "audio_event"; the callers discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Connection callbacks for the playback service, bound from onStart or playTrack. On connect
     * the player view is redrawn, a paused track on this list starts the blinking time, and the
     * two playlists are reconciled before any pending autoplay runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;
            updatePlayerView();

            if (audioService != null && isPlayingCurrent()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }

            // When the service already holds a non-empty list matching this one, the activity
            // adopts the service's object so both share the current index and state. When the
            // service holds nothing, it receives this list. A non-empty list that does not match
            // is left alone, so another screen's playback keeps running.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;

                        // Resets the service's error count and turns off auto-resume whenever it
                        // receives or shares this list, as playTrack and the context-menu actions
                        // also do before starting playback.
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // A track requested by the launching intent wins over playFirstTrack. Both flags
                // are cleared after use so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at the "audio_cache.dat" store, passes the class-named
     * file to mergeAndDelete, and starts a fresh PlaylistCacheTask to bring each row's cache state
     * up to date. Disconnecting drops the listener and the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.select("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio457040_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio457040.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * The stored preference decides the mode, and SEQUENTIAL is its default when nothing is
     * stored. The fallback to the playlist, then the service, then SEQUENTIAL is taken only when
     * getPrefs returns null. Enum.valueOf throws IllegalArgumentException if the stored name is
     * not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * SEQUENTIAL resets the drawable and tints it with the inactive color, while SHUFFLE keeps the
     * drawable and uses the active color. Any other mode is drawn like SEQUENTIAL and returns
     * early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a new mode to the activity's list and to the service's list, shuffling each once
     * when the mode is SHUFFLE, then updates the indicator, persists the mode with a synchronous
     * commit and optionally shows a toast. The isSameAs test keeps a list shared by both from
     * being shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }

        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            // Shuffle the service's list unless it is the one just shuffled above
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.isSameAs(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", newMode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same lookup order as getShuffleMode: the stored REPEAT_MODE, defaulting to OFF, and the
     * playlist, service or OFF only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (playlist != null)
                return playlist.repeatMode;

            if (audioService != null)
                return audioService.getRepeatMode();

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain repeat icon, both
     * tinted with the active color; OFF uses the plain icon with the inactive color. An unlisted
     * mode falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the activity's list, then redraws the indicator,
     * persists the mode and shows the optional toast. Unlike shuffle, nothing in the lists has to
     * be reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null)
            playlist.repeatMode = newMode;

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", newMode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back-press and outside taps, where neither button fires.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * A playing state counts only when the service is playing this screen's playlist, so another
     * screen's playback never shows the pause button here. Exactly one of play and pause is
     * visible once both views are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            if (!isPlayingCurrent()) {
                playing = false;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the file name is non-empty and the file at the
     * cache service's path for it exists on disk.
     */
    private boolean isCachedFileValid(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * False for null and for the URI recorded in lastBadHtml, so a stream that already failed its
     * info lookup is not queried again.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Records the pending request and asks the user to open the system write-settings screen for
     * this package. The screen is started with request code 50, which onActivityResult recognises
     * in order to continue with ensureStoragePermission; declining clears the pending request.
     */
    private void ensureWriteSettings(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        String explanation = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev473781.app884054"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }};

        showConfirmDialog(explanation, listener, cancelListener);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for the ringtone type a phone-capable device. Only when all pass does it start
     * SetRingtoneService with the item, the playlist folder and the type; each failed check shows
     * its own toast instead.
     */
    private void setTrackAsSound(final int position, final int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem selectedItem = null;

            if (playlist.isValidIndex(position)) {
                selectedItem = playlist.getItem(position);
            }

            if (selectedItem != null) {
                if (selectedItem.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev473781.app884054.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    ringtoneIntent.putExtra("com.mivorio.dev473781.app884054.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev473781.app884054.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ignores null and empty messages; otherwise it reuses the single toast so that a new message
     * replaces the one on screen.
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

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the seek bar up if needed, sets it to 0 and shows "0:00" as the current time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * blinkTimer is created with the instance and is never null in this class; stopBlink also
     * forces the time view visible, because the timer may have stopped on the invisible phase.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the playlist cursor to the index, then fetches the item through the adapter. If both
     * the item and the service exist, it gives the service this playlist and starts it with the
     * PLAY action and the index. When the service is not bound yet, the same intent is used to
     * bind, and onServiceConnected then redraws. With no service nothing is started, although the
     * cursor has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.errorCount = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev473781.app884054.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached view makes updatePlayerView treat the title as unset and fetch
            // the new now-playing text.
            trackTitleView = null;

            if (serviceBound) {
                updatePlayerView();
            } else {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Negative positions come from rows no longer attached to the adapter and are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio457040_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each entry's group id selects the action and its item id carries the row position, which
     * onContextItemSelected reads back. For example, a ringtone entry on row 5 is group 1, item 5.
     * The track-info entry appears only when the row's item exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && canSetRingtone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Background pass over the playlist that brings each known cache entry in line with the files
     * on disk and with the service's playback. It reports whether anything changed, and
     * onPostExecute redraws the list only then. The activity field must be set before execute,
     * because the task reads the activity's fields from its worker thread.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio457040 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            CacheItem cacheItem;
            AudioItem audioItem;

            Playlist playlist = activity.playlist;

            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheOnPlay = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    String url;
                    boolean isCurrent;

                    // When the service is not playing this list, currentItem is the empty item, so
                    // isCurrent fails for every real track and any PLAYING or STREAMING mark is
                    // reset to STOPPED.
                    boolean isActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {

                            url = audioItem.uri;
                            isCurrent = audioItem.isSameItem(currentItem);

                            if (activity.audioCacheService.isKnown(url)) {
                                cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A downloaded flag stays only while caching on play is enabled
                                // and the cached file still exists; otherwise the flag is cleared.
                                // A DOWNLOADED state without the flag either regains the flag when
                                // the file is valid or falls back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheOnPlay && activity.isCachedFileValid(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheOnPlay && activity.isCachedFileValid(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED track starts downloading, unless
                                // it is a live stream or not downloadable. A track marked playing
                                // or streaming that is no longer the service's current item on
                                // this list is set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                                        activity.audioCacheService.download(audioItem.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isActive || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The track the service is on gets its state copied from the service,
                            // STREAMING or PLAYING while playing, or PAUSED. A stopped service
                            // leaves the stored state as it is.
                            if (isActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags and DOWNLOADED states
                    // are reconciled, since there is no current track to compare.
                    String url;

                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.uri;
                            if (activity.audioCacheService.isKnown(url)) {
                                cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.downloaded) {
                                    if (!(cacheOnPlay && activity.isCachedFileValid(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheOnPlay && activity.isCachedFileValid(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground; a task cancelled by onStop
            // does not touch the adapter.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Routes the music-control buttons. Play restarts the service on this playlist at its current
     * index, or at 0 with no playlist. Prev and next go through the service only while it plays
     * this list; otherwise they just move the local cursor and redraw. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
     * each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.errorCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev473781.app884054.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev473781.app884054.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                if (isPlayingCurrent())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else  {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else  {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
     * The central test of whether the bound service is working on this screen's playlist; the
     * player view, the broadcast handling and the blink depend on it.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Redraws the control strip. When the service is not on this list, everything is reset to
     * "0:00" and no_track and the list is redrawn. Otherwise the seek bar takes the duration as
     * its maximum, the current position and total time are shown, with -1 from the service shown
     * as "0:00", and progressUpdater is scheduled while playing. The title is replaced only when
     * none is shown or it still reads no_track.
     */
    private void updatePlayerView() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrent()) {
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
            } else {
                seekBar.setEnabled(true);

                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeDisplay;

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeDisplay = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeDisplay = "0:00";
                    }
                    setCurrentTime(timeDisplay);

                    int totalTime = audioService.getDuration();
                    timeDisplay = totalTime != -1 ? TimeFormat.format(totalTime) : "0:00";
                    setTotalTime(timeDisplay);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                // Only user drags act, and only a service on this list seeks, but the time label
                // follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playback broadcasts from the service, ignoring all of them unless the service plays
     * this screen's list. State changes set the buttons, the blinking and the title, then redraw
     * the rows so that their state markers update. Position changes move the seek bar, now-playing
     * text updates the title, and errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrent())
                return;

            if ("com.mivorio.dev473781.app884054.broadcast.STATE_CHANGED".equals(action)) {
                String stateValueText = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.STATE");
                intent.getIntExtra("com.mivorio.dev473781.app884054.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on any other
                // string, and on null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValueText);
                switch (state) {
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
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // After a stop the title is blanked, but a title already reading no_track
                        // is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlayerView();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev473781.app884054.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev473781.app884054.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev473781.app884054.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.NOW_PLAYING_TEXT");
                // Empty text means nothing to show, so no_track is used. While the service is
                // stopped a real title is blanked instead, matching the Stopped case above.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev473781.app884054.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev473781.app884054.broadcast.ERROR".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.ERROR_MESSAGE");
                if (trackTitle != null) {
                    setTrackTitle(trackTitle);
                }
            }
        }
    }

    /**
     * The playlist itself travels through the manager's static setter; the intent carries only the
     * SAVE action and the file name, and completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.action.SAVE", null, this, Audio457040_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME", "Audio457040_playlist.json");
        Audio457040_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to read the saved playlist file if it is no older than the given age; a 0
     * age is what onCreate passes to force a fresh result. PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * comes back, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        Intent loadIntent = new Intent("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.action.LOAD", null, this, Audio457040_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME", "Audio457040_playlist.json");
        loadIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(loadIntent);
    }

    /**
     * Polls the service position once a second and reschedules itself only while the service is
     * playing, so the loop ends by itself on pause or stop. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                String timeDisplay;

                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    timeDisplay = TimeFormat.format(seekPosition);
                } else {
                    seekBar.setProgress(seekPosition);
                    timeDisplay = "0:00";
                }
                setCurrentTime(timeDisplay);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Hands a freshly loaded list to the service while keeping its current track. Callers assign
     * the new list to playlist first, so the contentEquals test compares the service's list with
     * the new one. When they differ but still match, the service's index is kept if it still
     * points at its current item; otherwise that item is searched in the new list, first as an
     * item and then by URI. For example, index 3 no longer holding the current item, found at 5,
     * makes 5 current.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepare();

                if (!serviceList.contentEquals(playlist)) {
                    // A service list belonging to a different playlist is left untouched, and the
                    // service is not given the new list.
                    if (!serviceList.matches(newList)) {
                        return;
                    }

                    int serviceTrack = serviceList.getCurrentIndex();
                    if (serviceTrack == -1 || !AudioItem.areSame(serviceList.getItem(serviceTrack), audioService.getCurrentItem())) {
                        AudioItem existingItem = audioService.getCurrentItem();
                        if (existingItem != null) {
                            serviceTrack = newList.indexOf(existingItem);
                            if (serviceTrack == -1)
                                serviceTrack = newList.indexOfUri(existingItem.uri);
                        } else {
                            serviceTrack = -1;
                        }
                    }

                    if (newList.isValidIndex(serviceTrack)) {
                        newList.setCurrentIndex(serviceTrack);
                    }
                }

                // The playback state is copied so the new list's rows show the same playing or
                // paused marker as before.
                newList.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newList);
            audioService.errorCount = 0;
        }
    }

    /**
     * Sets up the screen. It inflates the music controls into their stub and wires the buttons,
     * prepares the recycler, restores dialog and refresh state from the bundle, and reads the
     * autoplay extra. It then either builds the playlist from resources directly or asks the
     * manager to load it. Binding to the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio457040_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // Clearing the inflated id keeps the stub's own id on the inflated layout, so
            // onToolbarSwatchReady can still find it as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View controlView = stub.inflate();
            if (controlView == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Row content changes never resize the recycler itself, so it can skip relayout when the
        // adapter reports changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appInfoId == -1) {
            appInfoId = AppInfo.getAppNameResId(this);
        }

        // Set when the bundle holds an item whose info lookup was in flight, so the load below is
        // forced fresh for the dialog that will be restored.
        boolean trackInfoLookupPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfo);
            lastBadHtml = savedInstanceState.getString(LastBadHtml);
            gettingTrackInfo = savedInstanceState.getParcelable(GettingTrackInfo);

            if (gettingTrackInfo != null) {
                trackInfoLookupPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(TrackInfoYear);

            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(StartProgressWhenActionReady);
            needRefresh = savedInstanceState.getBoolean(NeedRefreshAction);

            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // When the manager is already loading, for example after rotation, no new request is sent;
        // its broadcast will deliver the list. A fresh launch recomputes playlistExpandable, and a
        // running expansion shows the refresh spinner.
        if (!Audio457040_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio457040_track_types, R.array.Audio457040_track_files);
            if (!playlistExpandable) {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once. autoplay is then handled in refreshList if the service is already
                // bound, or later in onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.assetPath = "Audio457040/playlist_884054_473781_457040";

                expander = expander.fromResources(this, R.array.Audio457040_track_files, R.array.Audio457040_track_titles,
                        R.array.Audio457040_track_descriptions, R.array.Audio457040_track_types);

                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;

                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                expander.id = getClass().getName();

                playlist = expander.build();

                refreshList();
            } else {
                // needRefresh makes onCreateOptionsMenu keep the refresh action for an expandable
                // playlist.
                needRefresh = true;

                // Force a reload when restoring a track info dialog, otherwise accept a day-old playlist
                loadPlaylist((showingTrackInfo || trackInfoLookupPending) ? 0 : 86400000L);
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio457040_track_types, R.array.Audio457040_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio457040_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remembers the display rotation at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors derive the colors from the toolbar theme until a
        // swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves everything onCreate reads back, including the track-info dialog's scroll offset, which
     * is read from its scroll view only while the dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle toSave) {
        super.onSaveInstanceState(toSave);

        if (gettingTrackInfo != null) {
            toSave.putParcelable(GettingTrackInfo, gettingTrackInfo);
        }

        toSave.putString(LastBadHtml, lastBadHtml);

        toSave.putBoolean(ShowingTrackInfo, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    toSave.putInt(TrackInfoScrollY, trackInfoScrollY);
                }
            }
        }
        toSave.putString(TrackInfoTitle, trackInfoTitle);
        toSave.putString(TrackInfoAlbum, trackInfoAlbum);
        toSave.putString(TrackInfoArtist, trackInfoArtist);
        toSave.putString(TrackInfoYear, trackInfoYear);
        toSave.putString(TrackInfoShoutcast, trackInfoShoutcast);
        toSave.putString(TrackInfoDescription, trackInfoDescription);

        toSave.putBoolean(StartProgressWhenActionReady, refreshPending);
        toSave.putBoolean(NeedRefreshAction, needRefresh);

        toSave.putBoolean(PlaylistIsExpandable, playlistExpandable);

        toSave.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A background of -1 means no swatch color, so the control strip keeps its background; the
     * icon color, or -1, is passed on to recolor the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int icon) {
        if (background != -1) {
            toolbarColor = background;

            LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(icon);
    }

    /**
     * Chooses the active color from the icon, or from the toolbar theme's primary color when the
     * icon is -1, and derives the inactive color from it through the theme's secondary color. With
     * icon -1 and no toolbar theme, the previous active color stays. Player buttons and time texts
     * take the active color and the shuffle and repeat indicators the inactive one.
     */
    private void applyToolbarColors(int icon) {
        if (icon == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                icon = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));

                activeColor = icon;
            }
        } else {
            activeColor = icon;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusView = (TextView)findViewById(R.id.track_title);
        if (statusView != null) {
            statusView.setTextColor(activeColor);
        }

        statusView = (TextView)findViewById(R.id.time_current);
        if (statusView != null) {
            statusView.setTextColor(activeColor);
        }

        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        statusView = (TextView)findViewById(R.id.time_total);
        if (statusView != null) {
            statusView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the playback service with a START intent only when no bind is outstanding. It binds
     * the cache service on every start, which onStop balances with an unbind, and registers the
     * three local receivers once per start. The closing updatePlayerView may draw from a service
     * reference kept from before onStop until the connection callback runs.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev473781.app884054.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev473781.app884054.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceReceiverFilter = new IntentFilter("com.mivorio.dev473781.app884054.broadcast.STATE_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev473781.app884054.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev473781.app884054.broadcast.POSITION_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev473781.app884054.broadcast.TRACK_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev473781.app884054.broadcast.ERROR");
            audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceReceiverFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev473781.app884054.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev473781.app884054.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updatePlayerView();
    }

    /**
     * Returns the superclass value unchanged; the flag only records that recreation for a
     * configuration change is under way.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving here keeps the list scroll position and playback state even when the activity is
     * killed without reaching onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * Shared preferences for the shuffle and repeat modes, under a name independent of this class.
     * The list scroll position and player state go to the activity-private file from
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev473781.app884054.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Also stores the playlist's player state and current index next to the scroll position, with
     * a synchronous commit.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, which includes an empty list; that is
            // stored as 0.
            int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (newIndex == RecyclerView.NO_POSITION) {
                newIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", newIndex);

                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * Attaches a PlaylistAdapter on the first call and afterwards swaps in the current playlist,
     * then scrolls to the saved index. A pending autoplay starts only when the service is stopped,
     * or paused on a different list, so it never interrupts this list's playback. With no playlist
     * or no service the pending flags stay for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio457040));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback was not started, so the launch request is used at
                // most once.
                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstTrack = false;
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the refresh action view and drops any remembered request.
     */
    private void stopRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Starts the manager's EXPAND action. The base playlist carrying the asset path, update mode,
     * current shuffle and repeat modes and the class-name id goes through the static setter, while
     * the resource-array ids and file name go in the intent. SAVE_AFTER_EXPANDING asks the manager
     * to write the result. The outcome arrives as PLAYLIST_EXPANDED or as ERROR with
     * ERROR_EXPANDING, both of which stop the spinner.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio457040_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audio457040/playlist_884054_473781_457040";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.id = getClass().getName();

        Audio457040_PlaylistManager.setCurrentPlaylist(expander.build());

        refreshIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457040_track_files);
        refreshIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457040_track_titles);
        refreshIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457040_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457040_track_types);
        refreshIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME", "Audio457040_playlist.json");

        refreshIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);

        startRefresh();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request code 50 is the write-settings screen opened by ensureWriteSettings. If access is now
     * granted, the stored request continues with the storage-permission step; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The permission result carries no row, so the stored pendingPosition is used. An empty grant
     * array, which a cancelled request yields, counts as denial. The pending request is cleared
     * for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Keeps the share action only when sharing is enabled, and the refresh action only when the
     * playlist is expandable. A refresh requested before this point is started now that its menu
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending)
                startRefresh();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item;
        int checkedId;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and expands the playlist, the
     * repeat entries act only with a playlist present, and stop sends STOP to the service. Share
     * builds text from the service's current track when it has one, else from this list's current
     * item, else from the app name. The shuffle entries leave handled false, so the item also goes
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        final int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title; the current item's URI
                    // may still be appended after it.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    String appName = AppInfo.getName(this, appInfoId);
                    shareText = getString(R.string.listening_to, appName);
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                startActivity(sharingIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            // If we didn't handle it, let our parent(s) handle it
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev473781.app884054.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev473781.app884054.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's broadcasts. After a load or an expansion, the new list takes the
     * stored modes, is synced with the service, shown and given to the service when the service
     * held no list or held the old one. useServicePlaylist is computed before playlist is
     * replaced, so matches compares against the old list. A load that finds no usable file falls
     * back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean useServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio457040_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // Writes the loaded list back through the manager. The expanded branch does
                    // not save here because the expand request already asked the manager to save.
                    savePlaylist();

                    if (useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlayerView();

                    if (audioService != null && isPlayingCurrent()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean useServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio457040_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                stopRefresh();
            } else if ("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev473781.app884054.Audio457040.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws on a STATUS extra that is not a PlaylistStatus constant; only
                    // an expansion error needs the spinner stopped.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services, unregisters the receivers and
     * drops the cached views so the next start finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio457040_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding still waiting for its connection is unbound too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart always binds the cache, so it is unbound whether it has connected or not.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefresh();
    }

    /**
     * Dispatches context actions, taking the action from the group id and the row from the item
     * id; -1 or an unknown group goes to the superclass. Group 6 opens the progress dialog, whose
     * onPrepareDialog starts the info lookup. Groups 1 to 3 ask for write-settings access first,
     * then storage. Group 4 shares, and 11 to 19 download, cancel, play, pause, stop, rewind or
     * delete a cached track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            selectedItem.source.isLiveStream();

                            gettingTrackInfo = selectedItem;
                            showDialog(ShowProgressDialog);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, index);
                        } else {
                            ensureWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, index);
                        } else {
                            ensureWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, index);
                        } else {
                            ensureWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String shareText = getNowPlayingText(selectedItem);

                                if (shareText.length() == 0) {
                                    String appName = AppInfo.getName(this, appInfoId);
                                    shareText = getString(R.string.listening_to, appName);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio457040.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio457040.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Queues a download that will start playback on completion. It wraps a PLAY intent
                // for this row, carrying the playlist id, the manager prefix, the title and a
                // pending load intent for the saved playlist, in a PendingIntent. When that
                // PendingIntent cannot be created a toast is shown and the item counts as handled.
                // Without a bound cache service the same request goes out as a DOWNLOAD intent
                // with AUTOPLAY set.
                case 11:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.source.isLiveStream()) {
                            int requestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;

                            String title = cacheItem.title;
                            Intent completedIntent = new Intent("com.mivorio.dev473781.app884054.audio.action.PLAY", null, this, AudioService.class);
                            completedIntent.putExtra("com.mivorio.dev473781.app884054.extra.TRACK_INDEX", index);
                            completedIntent.putExtra("com.mivorio.dev473781.app884054.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                completedIntent.putExtra("com.mivorio.dev473781.app884054.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            completedIntent.putExtra("com.mivorio.dev473781.app884054.extra.PLAYLIST_MANAGER_PREFIX", Audio457040_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty())
                                completedIntent.putExtra("com.mivorio.dev473781.app884054.extra.TITLE", title);
                            Intent playlistLoadIntent = Audio457040_PlaylistManager.buildLoadIntent(this, "Audio457040_playlist.json");
                            // Each PendingIntent gets its own code from RequestCodes.next(), so
                            // the two do not resolve to the same pending intent.
                            completedIntent.putExtra("com.mivorio.dev473781.app884054.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                            PendingIntent completedService = PendingIntent.getService(this, requestCode, completedIntent, 0);
                            if (completedService == null) {
                                Toast.makeText(Audio457040.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(cacheItem.uri, false, true, completedService);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev473781.app884054.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", cacheItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev473781.app884054.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev473781.app884054.extra.AUTOPLAY_INTENT", completedService);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);

                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev473781.app884054.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", cacheItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev473781.app884054.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(index);

                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service is on this list and the row is
                    // playable, so they cannot stop another screen's playback.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Rewinds a track: the service seeks to 0 when it is on this list, and in either
                // case the cache service's stored progress for the row's key is reset to 0, then
                // the rows are redrawn.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean shouldRefresh = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getItemKey(index), 0);
                            }
                            shouldRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemKey(index), 0);
                            shouldRefresh = true;
                        }

                        if (shouldRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);

                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(cacheItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev473781.app884054.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", cacheItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, so the track-info
     * view is inflated here and refilled in onPrepareDialog. Closing the info dialog clears
     * showingTrackInfo. Cancelling the progress dialog cancels the lookup task and removes the
     * dialog, so the next request builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case TrackInfoDialog:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case ShowProgressDialog:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(ShowProgressDialog);
                        }
                    }
                });
                result = progressDialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Fills the info fields for a live stream. A real info object puts the song title under the
     * item title after a blank line and builds five status lines: online state, listeners, peak,
     * maximum and bitrate. For example, "Radio" with song "Tune" gives "Radio", a blank line, then
     * "Tune". A null info or the empty() instance leaves only the item title and no stream text.
     * Artist, album and year are always blank here.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;

        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then posts the dialog swap to the main thread: remove the
     * progress dialog, fill the fields, reset the scroll and show the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ShowProgressDialog);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TrackInfoDialog);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Runs each time a managed dialog is shown, including when the framework restores it after
     * recreation. For the info dialog it fills each section and hides any whose text is empty. For
     * the progress dialog it starts the lookup for gettingTrackInfo, which the bundle keeps for
     * this reason.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TrackInfoDialog:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String text = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        }
                        tv.setText(text);
                    }

                    View artistHeading;

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView sv = scrollView;
                                // Posting the scroll runs it after the dialog's layout pass, when
                                // the restored offset can take effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case ShowProgressDialog:
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    // Live streams get a StreamInfoTask unless this URI already failed, in which
                    // case empty info is shown at once. A null result records the URI in
                    // lastBadHtml before the dialog opens.
                    if (item.source.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfo = item;
                            StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    if (info == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        // Metadata results replace the title only when one is found, keep the
                        // item's description and have no stream text; the dialog work is posted to
                        // the main thread through the handler.
                        TrackInfoTask.MetadataCallback callback = new TrackInfoTask.MetadataCallback() {
                            @Override
                            public void onResult(final String title, final String artist, final String album, final String year) {
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(ShowProgressDialog);
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TrackInfoDialog);
                                        }
                                    });
                                }
                            }
                        };
                        // Packaged assets are read through a file descriptor from the asset
                        // manager, and other tracks by URI through FileInfoTask. If the asset
                        // cannot be opened, basic info is shown instead so the progress dialog
                        // still goes away.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String path = item.uri;
                                // Asset URIs are relative to the playlist's audio folder when one
                                // is set. Example: folder "music" and URI "a.mp3" open
                                // "music/a.mp3". A playlist still loading gives no folder.
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    path = audioFolder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // A progress dialog restored without an item has nothing to look up, so it is
                    // removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(ShowProgressDialog);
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
     * Cancels any running info lookup and stops the blink timer before the views go away, and
     * drops the service reference kept since onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;
        // A timer left blinking would go on ticking on this screen's views.
        blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * For an expandable playlist, a restart follows the manager's last status: after an expansion
     * it expands again, and after a save it reloads the file if it is no older than a day. Other
     * statuses leave the shown list in place.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Audio457040_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
}
