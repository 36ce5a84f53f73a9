/*
 * Shows one audio playlist with play, pause, previous, next, shuffle and repeat controls, driving
 * playback through a bound AudioService and downloads through a bound AudioCacheService. onCreate
 * builds the playlist from resource arrays or asks Audio457047_PlaylistManager to load or expand
 * it, and the result arrives through PlaylistManagerReceiver. onStart binds both services and
 * registers local receivers; onStop saves, unbinds and unregisters. The activity's playlist and
 * the service's are kept in step through matches checks, and service broadcasts are ignored unless
 * they match. The track info and ringtone flows keep their pending state in fields across dialogs
 * and permission requests, and track info also keeps it across recreation.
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

public class Audio457047 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.ContextMenuListener {
  private static boolean initialFlag = true;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * -1 means the app name resource has not been looked up yet; onCreate fills it from AppInfo, and
   * both share fallbacks pass it to AppInfo.getName.
   */
  int appNameResId = -1;
  /**
   * Holds PERMISSION_WRITE_RINGTONE, _NOTIFICATION or _ALARM while a permission or settings round
   * trip is under way, and -1 otherwise. The dialogs' cancel and negative paths,
   * onRequestPermissionsResult and a refused settings result all reset it together with
   * pendingTrackIndex.
   */
  private int pendingType = -1;// type of ringtone pending permission
  private int pendingTrackIndex = -1;// track pending permission
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created and started each time the cache service connects, and cancelled, then dropped, in
   * onStop.
   */
  private Audio457047.TrackSyncTask loadTask;
  /**
   * Created on first use by showToast and then reused, so later messages only change the text of
   * the same Toast.
   */
  private Toast toast = null;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Managed dialog ids. showDialog with one of them calls onCreateDialog on first use and
   * onPrepareDialog before each showing.
   */
  static final int TRACKINFO_DIALOG_ID = 2;
  static final int GETTING_TRACKINFO_DIALOG_ID = 3;
  /**
   * Each value has three roles: it is stored in pendingType, it is the request code passed to
   * requestPermissions, and onRequestPermissionsResult and setRingtoneWithPermission map it to a
   * RingtoneManager type.
   */
  static final int PERMISSION_WRITE_RINGTONE = 1;
  static final int PERMISSION_WRITE_NOTIFICATION = 2;
  static final int PERMISSION_WRITE_ALARM = 3;
  /**
   * In the long-press menu the group id picks the action and the item id is the track position.
   * onCreateContextMenu adds items this way and onContextItemSelected decodes both, so the alarm
   * group with item id 5 sets track 5 as the alarm sound.
   */
  private static final int CONTEXTMENU_GROUPID_RINGTONE = 1;
  private static final int CONTEXTMENU_GROUPID_NOTIFICATION = 2;
  private static final int CONTEXTMENU_GROUPID_ALARM = 3;
  private static final int CONTEXTMENU_GROUPID_SHARE = 4;
  private static final int CONTEXTMENU_GROUPID_GETTRACKINFO = 6;
  /**
   * Handled by onContextItemSelected with the same rule: the item id is the playlist position the
   * action applies to.
   */
  private static final int ACCESSIBILITY_CONTEXTMENU_GROUPID_PLAY = 11;
  private static final int ACCESSIBILITY_CONTEXTMENU_GROUPID_DOWNLOAD = 12;
  private static final int ACCESSIBILITY_CONTEXTMENU_GROUPID_CANCEL = 13;
  private static final int ACCESSIBILITY_CONTEXTMENU_GROUPID_PLAYPAUSE = 14;
  private static final int ACCESSIBILITY_CONTEXTMENU_GROUPID_SELECT = 15;
  private static final int ACCESSIBILITY_CONTEXTMENU_GROUPID_PAUSE = 16;
  private static final int ACCESSIBILITY_CONTEXTMENU_GROUPID_STOP = 17;
  private static final int ACCESSIBILITY_CONTEXTMENU_GROUPID_RESET = 18;
  private static final int ACCESSIBILITY_CONTEXTMENU_GROUPID_REDOWNLOAD = 19;
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showShareMenu = true;
  private boolean showShareAction = true;
  /**
   * Background colour from the toolbar swatch, applied to the music controls bar in
   * onToolbarSwatchReady.
   */
  private int toolbarColor;
  /**
   * Tint for play, pause, previous, next, the title and both times, replaced by applyToolbarTheme
   * from the theme or the swatch. The shuffle and repeat indicators take activeIconColor when
   * shuffle or repeat is off, and this colour when they are on.
   */
  private int normalIconColor = 0xdfffffff;
  private int activeIconColor = 0xdfffffff;
  /**
   * Whether the playlist comes from the playlist manager rather than straight from resources. It
   * is set in onCreate from Playlist.isExpandable or from saved state, and it gates saving in
   * onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * Last text passed to setTrackTitle. It is saved in instance state, and updateControls and the
   * receivers compare it with the no_track string to decide whether the title may be replaced or
   * cleared.
   */
  private String statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Visibility the next blink tick will apply; each tick flips it, so the current time shows on
   * one tick and hides on the next.
   */
  private boolean blinkVisible = false;
  // toggles the current time display while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // The view is looked up lazily by setCurrentTime, so a tick may arrive before it exists.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Local broadcast receivers. onStart creates and registers each one only when it is null, and
   * onStop unregisters and clears it, so each is registered at most once per start.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver serviceReceiver;
  /**
   * When true and no specific track was requested, the first track plays as soon as both the
   * playlist and the service are available; onCreate sets it false.
   */
  private boolean autoPlayPending;
  /**
   * Track position from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
   * refreshPlaylistView and the service connection first has both the playlist and the service
   * plays it and resets this to -1.
   */
  private int autoPlayTrack = -1;
  private boolean retainingInstance;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * The refresh action's menu item, null until onCreateOptionsMenu keeps it; the refresh animation
   * is shown only through this item.
   */
  private MenuItem refreshItem;
  /**
   * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
   * start it later; it is also carried across recreation in instance state.
   */
  private boolean startProgress;
  /**
   * Whether the options menu keeps the refresh action. onCreate sets it for expandable playlists
   * or restores it from saved state.
   */
  private boolean needRefreshAction;
  /**
   * The playlist shown in the list. It is replaced by the manager's loaded or expanded playlist,
   * and by the service's own instance when the service already holds a matching one.
   */
  private Playlist playlist;
  private CacheListener cacheHelper;
  /**
   * Built while the activity is constructed on the main thread, so runnables posted to it touch
   * views and dialogs on the UI thread.
   */
  private final Handler handler = new Handler();
  private AudioService audioService;
  private AudioCacheService cacheService;
  /**
   * True from the audio service connecting until onStop. bindRequested covers the gap between
   * bindService and the connection, so onStart and playTrack don't bind twice.
   */
  private boolean serviceBound = false;
  private int displayRotation = -1;
  /**
   * Polls the service once a second while it plays, moving the seek bar and the current time. Each
   * run posts the next only if playback continues, so the chain ends when playback stops and
   * updateControls starts a new one.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int currentPosition = audioService.getCurrentPosition();
        // -1 from the service means the stream gives no position.
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          setCurrentTime(TimeFormat.format(currentPosition));
        } else {
          // the file contains no info about time
          seekBar.setProgress(currentPosition);
          // Concatenation runs from the left, giving "0", then "0:", then "0:0", then "0:00": the
          // zero time shown when no position is known.
          setCurrentTime("" + 0 + ":" + 0 + 0);
        }
        if (audioService.isPlaying()) {// keep updating as long as we're playing
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };// Runnable progressUpdater

  /**
   * Lower-cases "Audio" and appends "_event", which gives "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  ///////////////////////////////////////////////////////////////////////////////
  // TRACK INFO
  ///////////////////////////////////////////////////////////////////////////////
  View trackInfoView;
  int trackInfoScrollY;
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingInfoItem;
  TrackInfoTask infoTask;
  volatile String lastBadHtml;

  /**
   * Builds the share text for one track. With title "Song", album "Best", an empty artist and year
   * "1999", the description is "Song (Best, 1999)"; a space and the item uri follow when
   * shouldShareUrl is true. Without a title the bare uri is used. The result is passed into the
   * listening_to string.
   */
  private String describeTrack(AudioItem item) {
    String trackDescription = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        final boolean haveAlbum = album != null && album.length() > 0;
        final boolean haveArtist = artist != null && artist.length() > 0;
        final boolean haveYear = year != null && year.length() > 0;
        // Only the parts that are present are joined with ", " inside one pair of brackets; when
        // none is present, no brackets are added.
        if (haveAlbum || haveArtist || haveYear) {
          title += " (";
          if (haveAlbum) {
            title += album;
            if (haveArtist) {
              title += ", " + artist;
            }
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveArtist) {
            title += artist;
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveYear) {
            title += year;
          }
          title += ")";
        }
        if (item.shouldShareUrl()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        trackDescription = title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          trackDescription = item.uri;
        }
      }
    }

    // For a null or fully blank item, the format argument is the empty string.
    return getString(R.string.listening_to, trackDescription);
  }

  /**
   * Runs the storage-permission step of setting a ringtone, notification or alarm sound. The type
   * and track are saved first, because permission results and dialog clicks arrive later through
   * callbacks that only see these fields. When permission is already granted the sound is set at
   * once; otherwise a rationale dialog or the system request appears, and
   * onRequestPermissionsResult finishes the job.
   */
  private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
    pendingType = ringtoneType;
    pendingTrackIndex = trackIndex;

    final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    final int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // True after the user has refused once, so the app's own explanation is shown before asking
      // again.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    // The saved type doubles as the request code that onRequestPermissionsResult
                    // switches on.
                    ActivityCompat.requestPermissions(Audio457047.this,
                        new String[]{permission}, pendingType);
                  }
                  break;

                  default: {
                    // The Cancel button abandons the request, so nothing stays pending.
                    pendingType = -1;
                    pendingTrackIndex = -1;
                  }
                  break;
                }
              }// onClick
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
              }
            }// onCancel
        );
      } else {
        // No explanation is needed, so the system dialog is requested straight away, with the type
        // as the request code.
        ActivityCompat.requestPermissions(this, new String[]{permission}, ringtoneType);
      }
    } else {// we have permission to write to external storage
      // PERMISSION_WRITE_RINGTONE maps to TYPE_RINGTONE, _NOTIFICATION to TYPE_NOTIFICATION and
      // _ALARM to TYPE_ALARM; any other value sets nothing.
      switch (ringtoneType) {
        case PERMISSION_WRITE_RINGTONE: {
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

        case PERMISSION_WRITE_NOTIFICATION: {
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

        case PERMISSION_WRITE_ALARM: {
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      // The work is done here, so the pending state is cleared instead of waiting for a callback.
      pendingType = -1;
      pendingTrackIndex = -1;
    }

  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing allowedMaxAge in
   * milliseconds as the max-age extra. The outcome arrives as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast in PlaylistManagerReceiver, and the latter falls back to
   * expandPlaylist.
   */
  private void loadPlaylist(long allowedMaxAge) {
    Intent playlistManagerIntent = new Intent("com.mivorio.dev473781.app884054.Audio457047.PlaylistManager.action.LOAD",
        null, this, Audio457047_PlaylistManager.class);
    playlistManagerIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME",
        "Audio457047_playlist.json");
    playlistManagerIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.MAX_AGE_MILLISECS",
        allowedMaxAge);
    startService(playlistManagerIntent);
  }

  /**
   * Turns a live stream's fetched info into the track info dialog. It first clears the running
   * task and the pending item, so the progress dialog's cancel listener and onSaveInstanceState
   * see nothing in flight. It then posts to the main handler, which closes the progress dialog,
   * fills the trackInfo fields and shows the info dialog.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    infoTask = null;
    pendingInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(GETTING_TRACKINFO_DIALOG_ID);
          // info may be invalid
          String shoutcastText = "";
          // ShoutcastInfo.empty() is compared by identity, so only that instance and null count as
          // no info. In that case the title is just the item title and the stream section stays
          // empty.
          if (info != null && info != ShoutcastInfo.empty()) {
            final String NEW_LINE = System.getProperty("line.separator");
            String infoTitle = "";
            if (info.getSongTitle().length() > 0) {
              // With item title "Radio One" and song "Tune", the title reads "Radio One", then a
              // blank line, then "Tune"; an empty song title leaves just the item title.
              infoTitle = item.title + NEW_LINE + NEW_LINE + info.getSongTitle();
            } else {
              infoTitle = item.title;
            }
            trackInfoTitle = infoTitle;
            // build Shoutcast info
            shoutcastText = "";
            // A nonzero online field selects the online status text.
            shoutcastText += getString(info.online != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline) + NEW_LINE;
            shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners,
                info.uniqueListeners) + NEW_LINE;
            shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners) + NEW_LINE;
            shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners) + NEW_LINE;
            shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcastText;
          // Stream info carries no artist, album or year, so those sections are cleared and
          // onPrepareDialog hides them.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // The description scroll starts at the top; onSaveInstanceState updates this value only
          // while the dialog is showing.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACKINFO_DIALOG_ID);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies a shuffle mode to both the activity's playlist and the service's, updates the
   * indicator, stores the mode and optionally shows a toast. Turning shuffle on reshuffles the
   * playlists; turning it off only sets the mode.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    Playlist servicePlaylist = null;
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // When both references hold the same playlist, it was already shuffled just above;
        // shuffling again would scramble it twice.
        if (playlist == null || !servicePlaylist.isSameAs(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);

    // getShuffleMode reads this key first, so the stored value decides the mode from now on, for
    // example for the menu checks and the shuffle button.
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
   * Tints the shuffle indicator. SHUFFLE keeps the current drawable and uses the normal colour;
   * SEQUENTIAL and any other mode set the shuffle drawable and use the active colour.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      switch (mode) {
        case SEQUENTIAL: {
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        case SHUFFLE: {
          shuffleIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        default: {
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        break;
      }

    }
  }

  /**
   * Sets the repeat mode on the service and on the activity's playlist, updates the indicator,
   * stores the mode under REPEAT_MODE (which getRepeatMode reads first) and optionally shows a
   * toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (null != playlist) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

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
   * Picks the repeat drawable and tint. OFF uses the plain repeat icon in the active colour,
   * ONE_TRACK the repeat-one icon in the normal colour, and ALL_TRACKS the plain icon, whose last
   * tint applied is the normal colour.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      switch (mode) {
        case OFF: {
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        case ONE_TRACK: {
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        case ALL_TRACKS: {
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
          repeatIcon.setColorFilter(colorPrimary);
          repeatIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        default: {
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        break;

      }
    }
  }

  /**
   * Builds an OK/Cancel dialog in which both buttons share one listener that tells them apart by
   * its which argument. Dismissing the dialog with the back key reaches the cancel listener
   * instead.
   */
  private void showConfirmDialog(String sMessage, DialogInterface.OnClickListener buttonListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(sMessage).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows pause and hides play only when the argument is true and the service holds this screen's
   * playlist. For example, true with another playlist in the service still shows play. Both
   * buttons are looked up once and then kept.
   */
  private void updatePlayPauseButtons(boolean initialPlay) {
    boolean playing = initialPlay && isPlayingCurrentPlaylist();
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

  // true if the URI differs from the last one that returned bad HTML
  private boolean isNewHtml(String uri) {
    // A null uri counts as not new, so a live stream with no uri goes straight to the dialog with
    // empty stream info.
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Null or empty text is ignored.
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
   * Explains why the system write-settings permission is needed. On OK it opens the system screen
   * for this package with request code 50, which onActivityResult handles; the type and track are
   * saved first so the flow can resume there.
   */
  private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
    pendingType = permissionType;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int button) {
            switch (button) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev473781.app884054"));
                startActivityForResult(intent, 50);
              }
              break;

              default: {
                pendingType = -1;
                pendingTrackIndex = -1;
              }
              break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            pendingType = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  /**
   * Finds the total-time view on first use and keeps it; the text is dropped if the layout has no
   * such view.
   */
  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Derives the two icon colours and applies them. A swatch of -1 means none was given, and the
   * normal colour then comes from the toolbar theme's primary colour, if that theme attribute
   * resolves. The active colour starts equal to the normal colour and, when the theme resolves, is
   * replaced by ThemeUtils.getSecondaryColor of that theme and the normal colour.
   */
  private void applyToolbarTheme(int swatchColor) {
    // icons
    if (swatchColor == -1) {
      int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        normalIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
      }
    } else {
      normalIconColor = swatchColor;
    }

    activeIconColor = normalIconColor;
    int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
          normalIconColor);
    }

    // Play, pause, previous, next, the title and both times take the normal colour. The shuffle
    // and repeat indicators take the active colour until updateShuffleIcon and updateRepeatIcon
    // retint them.
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(normalIconColor);
    }

    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(normalIconColor);
    }

    ImageView prevIcon = (ImageView) findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(normalIconColor);
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream, and a phone is present when the type is ringtone; a toast reports
   * the first check that fails. When all pass, SetRingtoneService receives the item, the playlist
   * folder and the type, and its broadcasts reach SetRingtoneReceiver.
   */
  private void setRingtone(final int trackIndex, final int ringtoneType) {
    String sdcardState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.source.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else {
            if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
              setRingtoneIntent.putExtra("com.mivorio.dev473781.app884054.SetRingtoneService.AUDIO_ITEM", item);
              setRingtoneIntent.putExtra("com.mivorio.dev473781.app884054.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
              setRingtoneIntent.putExtra("com.mivorio.dev473781.app884054.SetRingtoneService.RINGTONE_TYPE",
                  ringtoneType);
              startService(setRingtoneIntent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }// setRingtone

  /**
   * Finds the current-time view on first use and keeps it; the blinker toggles this same view.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Starts a track of this playlist on the service. The playlist's current index moves first, even
   * when no service is connected. The service then gets this playlist, a zero error count and
   * auto-resume off, followed by a play intent with the track index; without a connected service
   * nothing plays.
   */
  private void playTrack(int index) {
    final Intent audioIntent;
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(index);
    }

    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        audioService.setAutoResume(false);
        audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        audioIntent.putExtra("com.mivorio.dev473781.app884054.extra.TRACK_INDEX", index);
        startService(audioIntent);
        // Clearing the cached view makes the next updateControls take the title from the service's
        // now-playing text.
        trackTitleView = null;
        // After the connection was lost a new bind is made, and its onServiceConnected calls
        // updateControls; otherwise updateControls runs now.
        if (!serviceBound) {
          bindRequested = true;
          bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateControls();
        }

      }
    }

  }

  /**
   * Maps a RingtoneManager type to its display name for messages. Any other value throws
   * IllegalArgumentException; its only caller, setRingtone, receives one of the three types.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId = 0;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        resId = R.string.ringtone;
      }
      break;

      case RingtoneManager.TYPE_NOTIFICATION: {
        resId = R.string.notification_sound;
      }
      break;

      case RingtoneManager.TYPE_ALARM: {
        resId = R.string.alarm_sound;
      }
      break;

      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }

    return getString(resId);
  }

  /**
   * Records the text in statusText even when the title view is missing, so it can still be saved
   * and compared.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (null != trackTitleView) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resource arrays. Before the
   * service starts, a playlist built from the asset path with the current shuffle and repeat modes
   * is registered as the manager's current one. The resource array ids and the file name travel in
   * the intent, and a PLAYLIST_EXPANDED broadcast delivers the result.
   */
  private void expandPlaylist() {
    Intent playlistManagerIntent = new Intent(
        "com.mivorio.dev473781.app884054.Audio457047.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio457047_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.assetPath = "Audio457047/playlist_884054_473781_457047";
    expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    Audio457047_PlaylistManager.setCurrentPlaylist(expander.build());
    int filesResId = R.array.Audio457047_track_files;
    int titlesResId = R.array.Audio457047_track_titles;
    int descriptionsResId = R.array.Audio457047_track_descriptions;
    int trackTypesResId = R.array.Audio457047_track_types;
    playlistManagerIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILES_RES_ID",
        filesResId);
    playlistManagerIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.TITLES_RES_ID",
        titlesResId);
    playlistManagerIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        descriptionsResId);
    playlistManagerIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        trackTypesResId);
    playlistManagerIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME",
        "Audio457047_playlist.json");
    // Asks the manager to save the result after expanding. The EXPANDED handler itself does not
    // call savePlaylist, while the LOADED handler does.
    playlistManagerIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(playlistManagerIntent);
    // The animation runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or onStop, stops
    // it.
    startRefreshAnimation();
  }

  /**
   * Shows the current playlist in the list, restores the saved scroll position, and starts any
   * pending auto-play once both the playlist and the service exist. It returns at once when there
   * is no recycler.
   */
  private void refreshPlaylistView() {
    if (null == recycler) {
      return;
    }

    // if there's an adapter, tell it the list changed; otherwise, create one
    if (recycler.getAdapter() == null) {
      // The adapter gets this activity as both the track click listener and the context menu
      // listener, together with the row layout.
      recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio457047));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // scroll back to the previously saved first row
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    // The row saved by savePlaylistState in the activity's own preferences, or 0 when none was
    // saved.
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        // play the requested track unless the service is already paused on this playlist
        boolean alreadyPlayingMatching = playlist.matches(audioService.getPlaylist());
        // Reads as isStopped() || (isPaused() && !alreadyPlayingMatching). A stopped service
        // starts the track; a paused one starts it only if it holds another playlist, so a paused
        // session of this playlist is left to resume.
        if (audioService.isStopped() || audioService.isPaused() && !alreadyPlayingMatching) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;// no more work; no need to come back here
      } else {
        // Without a pending auto-play there is nothing to do, and autoPlayPending keeps its value.
        if (!autoPlayPending) {
          return;
        }
        boolean alreadyPlayingMatching = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !alreadyPlayingMatching) {
          // With no specific track requested, auto-play starts at the first row.
          playTrack(0);
        }
      }

      // Reached after either auto-play branch, and reset so no later refresh plays again.
      autoPlayPending = false;
    }
  }

  /**
   * Creates the two managed dialogs: the track info dialog, whose view is kept in trackInfoView so
   * onPrepareDialog and onSaveInstanceState can reach it, and an indeterminate progress dialog
   * shown while info is fetched. Other ids go to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId) {
    Dialog dialog = null;
    switch (dialogId) {
      case TRACKINFO_DIALOG_ID: {
        {
          LayoutInflater inflater = LayoutInflater.from(this);
          trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          dialog = builder
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                       // Marks the dialog closed, so onPrepareDialog skips filling it and
                       // onSaveInstanceState saves false.
                       showingTrackInfo = false;
                     }
                   }
              )
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(final DialogInterface dialog) {
                       showingTrackInfo = false;
                     }
                   }
              )
              .create();
        }
        break;
      }
      case GETTING_TRACKINFO_DIALOG_ID: {
        ProgressDialog progDialog = new ProgressDialog(this);
        progDialog.setMessage(getString(R.string.getting_track_info));
        progDialog.setIndeterminate(true);
        // Cancelling the wait aborts the running fetch and forgets its item.
        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(DialogInterface dialog) {
                                           if (infoTask != null) {
                                             infoTask.cancel(true);
                                             infoTask = null;
                                             pendingInfoItem = null;
                                             removeDialog(GETTING_TRACKINFO_DIALOG_ID);
                                           }
                                         }
                                       }
        );
        dialog = progDialog;
        break;
      }

      default: {
        dialog = super.onCreateDialog(dialogId);
      }
    }// switch

    return dialog;
  }

  /**
   * Inflates the options menu, then pins or removes the share action according to showShareAction,
   * and keeps or removes the refresh action according to needRefreshAction.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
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

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      // A refresh requested before the menu existed starts now that its item is known.
      if (startProgress) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The superclass receives the inflater and the menu, and its result is returned.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running track-info fetch and drops the service reference before the superclass tears
   * down.
   */
  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingInfoItem = null;

    audioService = null;
    // A timer left blinking would go on ticking on this screen's views.
    blinker.stop();

    super.onDestroy();
  }

  /**
   * Handles the toolbar actions; items not handled here go to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean gotIt = false;
    switch (item.getItemId()) {
      case R.id.share: {
        gotIt = true;
        String shareText = "";

        // First choice for the share text: the service's now-playing text, unless it is empty or
        // the no_track string, wrapped in listening_to, plus the current item's uri when
        // shouldShareUrl allows.
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          // create a string like "Listening to Now_Playing_Text"
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, nowPlaying);
          }

          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.shouldShareUrl()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += current.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = describeTrack(playlist.getCurrentItem());
        }

        // Last resort when both are empty: the app name in the listening_to string.
        if (shareText.length() == 0) {
          String appTitle = AppInfo.getName(this, appNameResId);
          shareText = getString(R.string.listening_to, appTitle);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
      }
      break;
      case R.id.goto_current_track: {
        gotIt = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      break;

      // The repeat items are handled only when a playlist exists; without one they fall through to
      // the superclass.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          gotIt = true;
        }
      }
      break;

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          gotIt = true;
        }
      }
      break;

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          gotIt = true;
        }
      }
      break;

      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      }
      break;

      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      }
      break;

      // Saves the list position and current track first, then re-expands the playlist from
      // resources.
      case R.id.refresh: {
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        gotIt = true;
      }
      break;

      // Sends the stop action only when a service is connected, but reports the item handled
      // either way.
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        gotIt = true;
      }
    }

    if (!gotIt) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      } else {
        return false;
      }
    }

    return true;
  }

  /**
   * Each time the menu opens, checks the radio items that match the stored shuffle and repeat
   * modes, so changes made with the indicator buttons show up.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
      if (shuffleModeMenu != null) {
        Playlist.ShuffleMode effectiveShuffleMode = getShuffleMode();
        MenuItem targetItem = shuffleModeMenu
            .findItem((effectiveShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (targetItem != null) {
          targetItem.setChecked(true);
        }
      }
    }

    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
      if (repeatModeMenu != null) {
        Playlist.RepeatMode effectiveRepeatMode = getRepeatMode();
        // OFF's item is the default, and it is also used for any mode not listed.
        int targetItemId = R.id.repeat_mode_off;
        switch (effectiveRepeatMode) {
          case ONE_TRACK: {
            targetItemId = R.id.repeat_mode_single;
          }
          break;

          case ALL_TRACKS: {
            targetItemId = R.id.repeat_mode_all;
          }
          break;
        }

        MenuItem targetItem = repeatModeMenu.findItem(targetItemId);
        if (targetItem != null) {
          targetItem.setChecked(true);
        }
      }

    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stores the scroll position, player state and current track so they survive leaving the
    // screen.
    savePlaylistState();
    retainingInstance = false;
  }

  /**
   * Fills a dialog before each showing. For the info dialog, the trackInfo fields become its text,
   * and each optional section shows only when its text is non-empty. For the progress dialog, the
   * fetch for pendingInfoItem starts here, so it starts again whenever Android shows that dialog
   * again, for example after recreation with the item restored.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    switch (dialogId) {
      case TRACKINFO_DIALOG_ID: {
        // Filled only while the dialog is marked as showing and after its view has been inflated.
        if (showingTrackInfo && trackInfoView != null) {
          TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (text != null) {
            text.setText(
                (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View divider = null;

          // Artist, album, year, stream info and description all follow one pattern: heading,
          // divider and text are visible with the text set, or all gone when the value is null or
          // empty.
          View header = trackInfoView.findViewById(R.id.artist_heading);
          divider = trackInfoView.findViewById(R.id.artist_line);
          text = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (header != null) {
              header.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (header != null) {
              header.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          header = trackInfoView.findViewById(R.id.album_heading);
          divider = trackInfoView.findViewById(R.id.album_line);
          text = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (header != null) {
              header.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (header != null) {
              header.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          header = trackInfoView.findViewById(R.id.year_heading);
          divider = trackInfoView.findViewById(R.id.year_line);
          text = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (header != null) {
              header.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (header != null) {
              header.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          header = trackInfoView.findViewById(R.id.shoutcast_heading);
          divider = trackInfoView.findViewById(R.id.shoutcast_line);
          text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (header != null) {
              header.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (header != null) {
              header.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          header = trackInfoView.findViewById(R.id.description_heading);
          divider = trackInfoView.findViewById(R.id.description_line);
          text = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (header != null) {
              header.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);
              // Posted so the saved scroll offset is applied after the new text is laid out;
              // scrolling earlier would be clamped to the old content height.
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
            if (header != null) {
              header.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
        }
      }
      break;

      case GETTING_TRACKINFO_DIALOG_ID: {
        // Copied into a final local because the callbacks below outlive this call, and the field
        // is cleared when they finish.
        final AudioItem info = pendingInfoItem;
        if (info != null) {
          // Live streams get stream statistics from StreamInfoTask, whose callback calls
          // showTrackInfo.
          if (info.source.isLiveStream()) {// Shoutcast
            if (isNewHtml(info.uri)) {
              pendingInfoItem = info;
              StreamInfoTask.Callback listener = new StreamInfoTask.Callback() {
                @Override
                public void onResult(ShoutcastInfo shoutcastInfo) {
                  showTrackInfo(info, shoutcastInfo);
                }
              };

              StreamInfoTask task = new StreamInfoTask(listener);
              infoTask = task;
              task.execute(new String[]{info.uri});
            } else {
              // A uri that doesn't count as new skips the fetch and shows the dialog with empty
              // stream info.
              showTrackInfo(info, ShoutcastInfo.empty());
            }
          } else {// mp3
            // Files and assets are read for tag metadata. Like showTrackInfo, the callback clears
            // the task and posts the dialog switch to the main handler.
            pendingInfoItem = info;

            TrackInfoTask.MetadataCallback listener = new TrackInfoTask.MetadataCallback() {
              @Override
              public void onResult(final String title, final String artist, final String album,
                                          final String year) {
                infoTask = null;
                pendingInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(GETTING_TRACKINFO_DIALOG_ID);
                      // A null or empty tag title falls back to the playlist title; an empty
                      // artist, album or year simply hides its section.
                      trackInfoTitle = (title != null && title.length() > 0) ? title : info.title;
                      trackInfoArtist = artist;
                      trackInfoAlbum = album;
                      trackInfoYear = year;
                      trackInfoShoutcast = "";
                      trackInfoDescription = info.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(TRACKINFO_DIALOG_ID);
                    }
                  });
                }
              }
            };
            // Assets go to AssetInfoTask as an AssetFileDescriptor; other items pass their uri
            // string to FileInfoTask.
            if (info.isAsset()) {
              TrackInfoTask task = new AssetInfoTask(listener);
              infoTask = task;
              try {
                String filePath = info.uri;
                String folderPath = playlist != null ? playlist.folder : null;
                // The asset path is relative to the playlist folder. For example, folder "audio"
                // and uri "a.mp3" open "audio/a.mp3". With a null or empty folder, or a playlist
                // still loading, the uri is used as is.
                if (folderPath != null && !"".equals(folderPath)) {
                  filePath = folderPath + "/" + filePath;
                }
                AssetFileDescriptor afd = getAssets().openFd(filePath);
                task.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                // A missing or unreadable asset still opens the info dialog, with only the
                // playlist title and description.
                e.printStackTrace();
                infoTask = null;
                pendingInfoItem = null;

                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(GETTING_TRACKINFO_DIALOG_ID);
                      trackInfoTitle = info.title;
                      trackInfoArtist = "";
                      trackInfoAlbum = "";
                      trackInfoYear = "";
                      trackInfoShoutcast = "";
                      trackInfoDescription = info.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(TRACKINFO_DIALOG_ID);
                    }
                  });
                }
              }
            } else {// NOT asset
              FileInfoTask task = new FileInfoTask(listener);
              infoTask = task;
              task.execute(new String[]{info.uri});
            }// NOT asset
          }// info is mp3
        }// pendingInfoItem != null
        else {
          // There is nothing to fetch, for example after a restore without an item, so the
          // progress dialog is removed on the next main-thread turn rather than inside its own
          // prepare call.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(GETTING_TRACKINFO_DIALOG_ID);
              }
            });
          }
        }
      }// case GETTING_TRACKINFO_DIALOG_ID
      break;
    }// switch
  }

  /**
   * Completes the storage-permission request started by setRingtoneWithPermission: the request
   * code says which sound type to set, and pendingTrackIndex says which track.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_WRITE_RINGTONE: {
        // An interrupted request arrives with empty arrays and is treated like a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;

      case PERMISSION_WRITE_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;

      case PERMISSION_WRITE_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
      }
      break;

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }// switch

    // The pending state is cleared whatever the outcome, including for codes the superclass
    // handles.
    pendingType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * When the user returns to a stopped screen, an expandable playlist is refreshed according to
   * the manager's last status: re-expanded if it was expanded, reloaded if it was saved, and left
   * alone otherwise.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.onRestart();
      PlaylistStatus status = Audio457047_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // 86400000 ms is 24 × 60 × 60 × 1000 ms, one day.
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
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
   * Saves the track-info dialog state and the flags onCreate needs to resume a load or a refresh.
   * A pending info item is saved only when one exists, and its presence on restore marks track
   * info as in progress.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The description's scroll offset is read only while the dialog is up; otherwise no key is
    // written and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scroller = trackInfoView.findViewById(R.id.scrollview);
      if (scroller != null) {
        trackInfoScrollY = scroller.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgress);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Reads the player type, binds the audio service unless it is bound or being bound, binds the
   * cache service on every start, registers the three local receivers and refreshes the controls.
   */
  @Override
  protected void onStart() {
    Intent audioIntent = null;
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    // The intent's action and player-type extra go with the bind; onServiceConnected does the
    // rest.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      audioIntent = new Intent("com.mivorio.dev473781.app884054.audio.action.START", null, this,
          AudioService.class);
      audioIntent.putExtra("com.mivorio.dev473781.app884054.extra.PLAYER_TYPE", 0);
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // Paired with the unconditional unbind in onStop.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    if (serviceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev473781.app884054.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev473781.app884054.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev473781.app884054.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev473781.app884054.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev473781.app884054.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      serviceReceiver = new AudioServiceReceiver();
      if (serviceReceiver != null) {
        localBroadcastManager.registerReceiver(serviceReceiver, audioFilter);
      }
    }

    IntentFilter filter = null;
    if (ringtoneReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev473781.app884054.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev473781.app884054.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter(
          "com.mivorio.dev473781.app884054.Audio457047.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction(
          "com.mivorio.dev473781.app884054.Audio457047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev473781.app884054.Audio457047.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction(
          "com.mivorio.dev473781.app884054.Audio457047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev473781.app884054.Audio457047.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    // With no connected service this shows the idle controls; the connection callback refreshes
    // them again.
    updateControls();
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache sync, unbinds
   * both services, unregisters the receivers and drops cached views so the next start finds them
   * again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Audio457047_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }

    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }

    // A binding still waiting for its connection is unbound too.
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // onStart always binds the cache, so it is unbound whether it has connected or not.
    unbindService(cacheConnection);
    cacheBound = false;

    if (serviceReceiver != null) {
      localBroadcastManager.unregisterReceiver(serviceReceiver);
      serviceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The next updateControls looks these views up again and, with no cached title view, takes the
    // title from the service.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * A background colour of -1 leaves the controls bar as it is. The foreground colour goes to
   * applyToolbarTheme, where -1 selects the theme colours.
   */
  @Override
  protected void onToolbarSwatchReady(int bgColor, int fgColor) {
    if (bgColor != -1) {
      toolbarColor = bgColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarTheme(fgColor);
  }

  /**
   * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. When the
   * permission is now held and a request is pending, the storage step follows; when it is still
   * refused, the pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50: {
        if (canWriteSettings()) {
          if (pendingType != -1 && pendingTrackIndex != -1) {
            setRingtoneWithPermission(pendingType, pendingTrackIndex);
          }
        } else {
          pendingType = -1;
          pendingTrackIndex = -1;
        }
      }
      break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes the music control buttons. Play, pause and stop go to the service when it is connected.
   * Previous and next go to the service only while it holds this playlist; otherwise they just
   * move the current row of the local playlist.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int viewId = v.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Resumes at the playlist's current row, or at row 0 when there is no playlist.
          audioIntent.putExtra("com.mivorio.dev473781.app884054.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          audioIntent.putExtra("com.mivorio.dev473781.app884054.extra.PLAYER_TYPE", 0);
          startService(audioIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(audioIntent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(audioIntent);
        }
      } else if (viewId == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(audioIntent);
        } else {
          if (playlist != null) {
            // Moves only the selection without playing anything, and the adapter redraws the rows
            // to show it.
            playlist.previous();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(audioIntent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceType.MANUAL);
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Tapping toggles between sequential and shuffle; any mode other than SEQUENTIAL counts as
        // on.
        final Playlist.ShuffleMode effectiveShuffleMode = getShuffleMode();
        switch (effectiveShuffleMode) {
          case SEQUENTIAL: {// no shuffle; tapping will set shuffle
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          }
          break;

          default: {// default is shuffle; tapping will revert to no shuffle
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        }
      } else if (viewId == R.id.indicator_repeat) {
        // Tapping cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
        // step.
        final Playlist.RepeatMode effectiveRepeatMode = getRepeatMode();
        switch (effectiveRepeatMode) {
          case ONE_TRACK: {// repeat one track; tapping will set repeat all tracks
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          }
          break;

          case OFF: {// no repeat; tapping will repeat one track
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          }
          break;

          case ALL_TRACKS: {// repeat all tracks; tapping will set no repeat
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          }
          break;
        }
      }// a control was tapped
    }// v != null
  }

  /**
   * Acts on a long-press menu choice, where the group id selects the action and the item id is the
   * track position. Every group listed here reports the item handled, even when a flag or a
   * missing playlist stops the action; unknown groups go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int menuId = item.getItemId();
    if (menuId != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        case CONTEXTMENU_GROUPID_RINGTONE: {
          if (showRingtoneMenu) {
            // Two permissions are needed in turn: system write settings, then storage. Without the
            // first, the settings screen opens and onActivityResult continues the chain.
            if (canWriteSettings()) {
              setRingtoneWithPermission(PERMISSION_WRITE_RINGTONE, menuId);
            } else {
              requestWriteSettingsPermission(PERMISSION_WRITE_RINGTONE, menuId);
            }
            return true;
          }
        }
        break;

        case CONTEXTMENU_GROUPID_NOTIFICATION: {
          if (showNotificationMenu) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(PERMISSION_WRITE_NOTIFICATION, menuId);
            } else {
              requestWriteSettingsPermission(PERMISSION_WRITE_NOTIFICATION, menuId);
            }
            return true;
          }
        }
        break;

        case CONTEXTMENU_GROUPID_ALARM: {
          if (showAlarmMenu) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(PERMISSION_WRITE_ALARM, menuId);
            } else {
              requestWriteSettingsPermission(PERMISSION_WRITE_ALARM, menuId);
            }
            return true;
          }
        }
        break;

        case CONTEXTMENU_GROUPID_SHARE: {
          if (showShareMenu) {
            Intent shareIntent = null;

            if (playlist != null) {
              // Uses the same describeTrack text as the toolbar share, with the same app-name
              // fallback.
              AudioItem audioItem = playlist.getItem(menuId);
              if (audioItem != null) {
                String message = describeTrack(audioItem);
                if (message.length() == 0) {// failsafe; same as Action Bar
                  String appTitle = AppInfo.getName(this, appNameResId);
                  message = getString(R.string.listening_to, appTitle);
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null) {
              startActivity(shareIntent);
              return true;
            }
          }
        }
        break;

        case CONTEXTMENU_GROUPID_GETTRACKINFO: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(menuId);
            if (audioItem != null) {
              audioItem.source.isLiveStream();

              // Stores the item and shows the progress dialog; onPrepareDialog starts the fetch
              // for it.
              pendingInfoItem = audioItem;
              showDialog(GETTING_TRACKINFO_DIALOG_ID);
            }
          }
        }
        break;
        //////////////////////////////////////////////////////////////////////////////////////////////////
        // ACCESSIBILITY
        //////////////////////////////////////////////////////////////////////////////////////////////////
        case ACCESSIBILITY_CONTEXTMENU_GROUPID_PLAY: {
          // Plays a downloadable, non-live item once it is cached. A play intent carrying the
          // track, playlist id, manager prefix, optional title and a playlist-load PendingIntent
          // is wrapped in a PendingIntent and handed to the cache download as its auto-play
          // action.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(menuId);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
              // Each PendingIntent gets its own request code from RequestCodes.next, so the play
              // intent and the load intent stay separate.
              int downloadRequestCode = RequestCodes.next();
              Playlist currentPlaylist = playlist;
              String trackTitle = audioItem.title;
              Intent audioIntent = new Intent("com.mivorio.dev473781.app884054.audio.action.PLAY", null, this,
                  AudioService.class);
              audioIntent.putExtra("com.mivorio.dev473781.app884054.extra.TRACK_INDEX", menuId);
              audioIntent.putExtra("com.mivorio.dev473781.app884054.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                audioIntent.putExtra("com.mivorio.dev473781.app884054.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              audioIntent.putExtra("com.mivorio.dev473781.app884054.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio457047_PlaylistManager.getActionPrefix());
              if (trackTitle != null && !trackTitle.isEmpty()) {
                audioIntent.putExtra("com.mivorio.dev473781.app884054.extra.TITLE", trackTitle);
              }
              Intent loadPlaylistIntent = Audio457047_PlaylistManager.createLoadIntent(this,
                  "Audio457047_playlist.json");
              audioIntent.putExtra("com.mivorio.dev473781.app884054.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
              PendingIntent playIntent = PendingIntent
                  .getService(this, downloadRequestCode, audioIntent, 0);
              if (playIntent != null) {
                // With a bound cache service the download is queued directly; otherwise the same
                // request goes out as an intent with the auto-play extras.
                if (cacheService != null) {
                  cacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
                } else {
                  Intent cacheIntent = new Intent("com.mivorio.dev473781.app884054.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", audioItem.uri);
                  cacheIntent.putExtra("com.mivorio.dev473781.app884054.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.mivorio.dev473781.app884054.extra.AUTOPLAY_INTENT", playIntent);
                  startService(cacheIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;

        // Downloads downloadable, non-live items without playing them, either directly or by
        // intent as above.
        case ACCESSIBILITY_CONTEXTMENU_GROUPID_DOWNLOAD: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(menuId);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri);
              } else {
                Intent cacheIntent = new Intent("com.mivorio.dev473781.app884054.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.mivorio.dev473781.app884054.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
        }
        break;

        case ACCESSIBILITY_CONTEXTMENU_GROUPID_CANCEL: {// cancel download (or streaming)
          // Needs the bound cache service; there is no intent fallback.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(menuId);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
        }
        break;

        // Both choices play the track at the chosen position.
        case ACCESSIBILITY_CONTEXTMENU_GROUPID_PLAYPAUSE:
        case ACCESSIBILITY_CONTEXTMENU_GROUPID_SELECT: {
          playTrack(menuId);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;

        // Pauses only when the service holds this playlist and the row is playable; the error
        // count and auto-resume are reset first.
        case ACCESSIBILITY_CONTEXTMENU_GROUPID_PAUSE: {// pause
          if (audioService != null && playlist != null
              && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(menuId)) {
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(audioIntent);
          }
        }
        break;

        case ACCESSIBILITY_CONTEXTMENU_GROUPID_STOP: {
          if (audioService != null && playlist != null
              && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(menuId)) {
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(audioIntent);
          }
        }
        break;

        // Clears an item's stored progress. For a playable row of the playlist the service holds,
        // playback also seeks to the start. In both cases the cache progress is set to 0 when the
        // cache service is bound, and the list is redrawn if anything was updated.
        case ACCESSIBILITY_CONTEXTMENU_GROUPID_RESET: {// reset item's download progress
          if (audioService != null && playlist != null) {
            boolean itemUpdated = false;
            boolean currentItem = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(menuId);
            if (currentItem) {// stop and reset item if current
              audioService.errorCount = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.updateProgress(playlist.getItemKey(menuId), 0);
              }
              itemUpdated = true;
            } else if (cacheService != null) {
              cacheService.updateProgress(playlist.getItemKey(menuId), 0);
              itemUpdated = true;
            }
            // update the display of the selected item to show 0%
            if (itemUpdated) {
              RecyclerView.Adapter adapter = recycler.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;

        // Deletes the item's cached file, directly or through a DELETE intent when the cache
        // service is not bound.
        case ACCESSIBILITY_CONTEXTMENU_GROUPID_REDOWNLOAD: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(menuId);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
              } else {
                Intent cacheIntent = new Intent("com.mivorio.dev473781.app884054.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", audioItem.uri);
                startService(cacheIntent);
              }
            }
          }
        }
        break;

        default:
          return super.onContextItemSelected(item);
      }// switch (groupId)
      // Every group listed above ends here as handled.
      return true;
    }// menuId != -1

    return super.onContextItemSelected(item);
  }// onContextItemSelected

  /**
   * The analytics title is the screen's activity title string.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio457047_activity_title);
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

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Sets up the screen. It inflates the controls bar, wires its buttons, creates the list,
   * restores saved state, reads auto-play from the intent and starts getting the playlist, then
   * applies the volume stream, ad and theme settings.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // retrieve the broadcast manager singleton for intra-application communications
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio457047_activity_title);

    // The controls bar is a ViewStub replaced by the music_controls layout; if inflating yields
    // nothing, the stub is hidden.
    ViewStub stubLayout = (ViewStub) findViewById(R.id.music_controls);
    if (stubLayout != null) {
      stubLayout.setLayoutResource(R.layout.music_controls);
      // View.NO_ID leaves the inflated root with the id from its own layout.
      stubLayout.setInflatedId(View.NO_ID);
      View inflatedLayout = stubLayout.inflate();
      if (inflatedLayout == null) {
        stubLayout.setVisibility(View.GONE);
      }
    }

    // Buttons missing from the layout are skipped; onClick tells the others apart by id.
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

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recycler = (RecyclerView) findViewById(R.id.recycler);
    // Changes to the adapter's contents don't change the RecyclerView's own size.
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);
    if (appNameResId == -1) {// get it from AppInfo
      appNameResId = AppInfo.getAppNameResId(this);
    }

    boolean showingTrackInfoBoolean;
    // Mirrors onSaveInstanceState; missing keys read as false, null or 0.
    if (savedInstanceState != null) {
      showingTrackInfoBoolean = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showingTrackInfoBoolean;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item means info was being fetched, which counts as showing track info when
      // the load age is chosen below.
      if (pendingInfoItem != null) {
        showingTrackInfoBoolean = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restores the title text even before any service is bound.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {// savedInstanceState == null
      showingTrackInfoBoolean = false;
    }

    // get parameters
    final Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack is the row to play once the playlist and the service are ready; -1 means
      // none.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // A load already running in the manager will broadcast its result, so no new request is made.
    // Otherwise a load is requested or the playlist is built here.
    if (!Audio457047_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio457047_track_types,
          R.array.Audio457047_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // a cached playlist up to a day old is fine unless track info is being restored
        long allowedMaxAge = (!showingTrackInfo && !showingTrackInfoBoolean) ? 86400000L : 0L;
        loadPlaylist(allowedMaxAge);
      } else {
        // A non-expandable playlist is built synchronously from the resource arrays with the
        // stored modes and is shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audio457047/playlist_884054_473781_457047";

        expander = expander.fromResources(this, R.array.Audio457047_track_files,
            R.array.Audio457047_track_titles, R.array.Audio457047_track_descriptions, R.array.Audio457047_track_types);
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        playlist = expander.build();

        refreshPlaylistView();
      }
    } else {
      // On a fresh start the expandable flags are worked out again; after recreation the saved
      // values are kept.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio457047_track_types,
            R.array.Audio457047_track_files);
      }// NO instance state
      // A running expansion gets its refresh animation back.
      if (Audio457047_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // The volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    final Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 selects colours from the toolbar theme until a swatch arrives.
    applyToolbarTheme(-1);
  }

  /**
   * From API 23 writing system settings needs a separately granted permission, checked with
   * Settings.System.canWrite; on earlier versions the check is skipped and true is returned.
   */
  private boolean canWriteSettings() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  /**
   * Reports whether the device has a phone radio; it returns true when no TelephonyManager is
   * available.
   */
  private boolean hasPhoneService() {
    boolean hasPhoneService = true;
    final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      hasPhoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    return hasPhoneService;
  }

  // starts the refresh animation now, or once the menu item exists
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      // Cleared so onCreateOptionsMenu doesn't expand the item a second time.
      startProgress = false;
    } else {
      startProgress = true;
    }
  }

  /**
   * Also drops any deferred start, so a menu created later shows no animation.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgress = false;
  }

  /**
   * Stores the first fully visible row (0 when none is fully visible), the playlist's player state
   * and its current index in the activity's own preferences; refreshPlaylistView scrolls back to
   * that row.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (topIndex == RecyclerView.NO_POSITION) {
        topIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", topIndex);
          if (null != playlist) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service holds this screen's playlist according to matches, whether it is
   * playing, paused or stopped.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean isPlaying = false;
    if (audioService != null && playlist != null) {
      isPlaying = playlist.matches(audioService.getPlaylist());
    }

    return isPlaying;
  }

  /**
   * Shared store for the repeat and shuffle modes, separate from the activity-private preferences
   * that hold the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev473781.app884054.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Returns the stored repeat mode, or OFF when none is stored; valueOf throws if the stored name
   * is not a RepeatMode. The playlist, service and OFF fallbacks apply only when getPrefs returns
   * null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode effectiveRepeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      effectiveRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (effectiveRepeatMode == null) {
      if (playlist != null) {
        effectiveRepeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        effectiveRepeatMode = audioService.getRepeatMode();
      } else {
        effectiveRepeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return effectiveRepeatMode;
  }

  /**
   * Same rule for shuffle: the stored mode first, SEQUENTIAL if none is stored, and the playlist,
   * service or SEQUENTIAL only when there are no preferences.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode effectiveShuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      effectiveShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (effectiveShuffleMode == null) {
      if (playlist != null) {
        effectiveShuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        effectiveShuffleMode = audioService.getShuffleMode();
      } else {
        effectiveShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return effectiveShuffleMode;
  }

  /**
   * Retints both indicators from the stored modes.
   */
  private void updateShuffleAndRepeatIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
   * service holds this playlist and has a track, the bar's maximum is the duration, the progress
   * poller restarts if playback is running, and the seek listener forwards user drags. Otherwise
   * everything is zeroed, the title is set to no_track and the list is redrawn.
   */
  private void updateControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when no title view was cached, nothing was set, or it still
          // reads no_track, so an error message set by the receiver stays in place here.
          if (null == trackTitleView || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormat.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("" + 0 + ":" + 0 + 0);
          }

          // A duration of -1 shows "0:00".
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormat.format(duration) : ("" + 0 + ":" + 0 + 0));
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Only drags by the user seek, and only while the service holds this playlist; otherwise
        // just the displayed time moves.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                             @Override
                                             public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                               if (fromUser && audioService != null) {
                                                 if (isPlayingCurrentPlaylist()) {
                                                   audioService.seekTo(progress);
                                                 }
                                                 setCurrentTime(TimeFormat.format(progress));
                                               }
                                             }

                                             @Override
                                             public void onStartTrackingTouch(SeekBar seekBar) {
                                             }

                                             @Override
                                             public void onStopTrackingTouch(SeekBar seekBar) {
                                             }
                                           }
        );
        updatePlayPauseButtons(audioService.isPlaying());
      } else {// no service or another playlist is loaded in it
        // Reached with no service or with the service holding another playlist, so the controls
        // show nothing playing.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("" + 0 + ":" + 0 + 0);
        setTotalTime("" + 0 + ":" + 0 + 0);
        setTrackTitle(getString(R.string.no_track));

        // Stops any blink left over from an earlier pause.
        stopBlinking();

        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }// seekBar != null
  }

  private void savePlaylist() {// called by onStop if the playlist is expandable
    Intent managerIntent = new Intent("com.mivorio.dev473781.app884054.Audio457047.PlaylistManager.action.SAVE", null,
        this, Audio457047_PlaylistManager.class);
    managerIntent.putExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.FILENAME",
        "Audio457047_playlist.json");
    // The manager receives the playlist through a static setter rather than through the intent, so
    // it is set before the SAVE request is started.
    Audio457047_PlaylistManager.setCurrentPlaylist(playlist);
    startService(managerIntent);
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Stops only when the view is known, because the view must be made visible again afterwards;
   * with no view the blinker keeps its state.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Zeroes the seek bar and the current time, looking the bar up first if onStop cleared it.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("" + 0 + ":" + 0 + 0);
  }

  /**
   * True only with a bound cache service, a non-empty file name and an existing file at the path
   * the service gives for that name.
   */
  private boolean cacheFileExists(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getPath(fileName)).exists();
  }

  /**
   * Set before each bindService call for the audio service, and cleared in onStop.
   */
  private boolean bindRequested = false;
  /**
   * On connection this takes the service, refreshes the controls, resumes the blink for a paused
   * session of this playlist, reconciles the two playlists, handles any pending auto-play and
   * retints the indicators.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      updateControls();

      if (audioService != null && isPlayingCurrentPlaylist() &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When the service's non-empty playlist matches this one, the service's instance
          // replaces the activity's, so both sides share one object and its current index.
          boolean needsUpdate = playlist.matches(servicePlaylist);
          if (needsUpdate) {
            playlist = servicePlaylist;
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {// the service doesn't have a playlist yet, so give it ours
          // An empty or missing service playlist is replaced by this one.
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          audioService.setAutoResume(false);
        }
        // A specific requested track takes priority over plain auto-play; both are cleared once
        // played, so refreshPlaylistView doesn't play again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else {
          if (autoPlayPending) {
            playTrack(0);
            autoPlayPending = false;
          }
        }
      }// playlist != null && audioService != null

      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  private boolean cacheBound = false;
  /**
   * On connection, select is called with one data file and mergeAndDelete with another, then a
   * TrackSyncTask reconciles cache states with the playlist. The task reads cacheService, so it
   * starts only here.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      final ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      cacheService.select("audio_cache.dat");
      cacheService.mergeAndDelete("Audio457047_cache.dat");
      loadTask = new TrackSyncTask();
      loadTask.activity = Audio457047.this;
      loadTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheHelper = null;
    }
  };

  /**
   * Plays the tapped row; a negative index is ignored.
   */
  @Override
  public void onTrackClick(int trackIndex) {
    if (trackIndex < 0) {
      return;
    }

    playTrack(trackIndex);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for a valid row. Each entry's group id is its action and its item
   * id the row; the track info entry is added only when the item exists, and the ringtone entry
   * only on devices with a phone.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXTMENU_GROUPID_GETTRACKINFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (showRingtoneMenu) {
        // ringtones need a phone
        if (hasPhoneService()) {
          menu.add(CONTEXTMENU_GROUPID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
      }
      if (showNotificationMenu) {
        menu.add(CONTEXTMENU_GROUPID_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmMenu) {
        menu.add(CONTEXTMENU_GROUPID_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareMenu) {
        menu.add(CONTEXTMENU_GROUPID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // Supplies the layout that the superclass sets as the content view.
    setContentView(R.layout.audio_main);
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////
  // Listeners
  ///////////////////////////////////////////////////////////////////////////////////////////////////

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Reflects the audio service's broadcasts in the controls. Everything is ignored unless the
     * service holds this screen's playlist, so playback of another playlist doesn't change these
     * controls.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.mivorio.dev473781.app884054.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.STATE");
        intent.getIntExtra("com.mivorio.dev473781.app884054.extra.PLAYER_TYPE", 0);
        // A missing or unknown state name makes valueOf throw.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // Preparing: shows the new title, swaps to the pause button, stops any blink and resets
          // the position to 0:00.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("" + 0 + ":" + 0 + 0);
          }
          break;
          //
          case Stopped: {
            // Stopped: resets the position, shows play, stops blinking, and clears a real title
            // while keeping a no_track text.
            resetProgress();
            updatePlayPauseButtons(false);

            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
          }
          break;
          //
          case Paused: {// show pause
            // Paused: shows play and blinks the current time.
            updatePlayPauseButtons(false);
            startBlinking();
          }
          break;
          //
          case Playing: {// show play
            // Playing: updateControls restarts the progress poller and refreshes the title and
            // duration for the new track.
            updateControls();
            updatePlayPauseButtons(true);

            stopBlinking();
          }
          break;
        }// switch
        // Rows show playback state, so all rows are redrawn after any state change.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }// BROADCAST_STATE_CHANGED

      // Seeks made by the service move the bar and the time text.
      if ("com.mivorio.dev473781.app884054.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev473781.app884054.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
        return;
      }// BROADCAST_POSITION_CHANGED

      if ("com.mivorio.dev473781.app884054.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.NOW_PLAYING_TEXT");
        // Empty text falls back to no_track. While stopped, a real title is cleared to "" rather
        // than replaced, as in the Stopped case.
        if (null == nowPlayingText || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }

        setTrackTitle(nowPlayingText);
        return;
      }// BROADCAST_NOWPLAYINGTEXT_CHANGED

      if ("com.mivorio.dev473781.app884054.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      }

      // The error message replaces the title, and updateControls keeps it there until the title is
      // reset.
      if ("com.mivorio.dev473781.app884054.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
        return;
      }// BROADCAST_ERROR
    }// onReceive
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev473781.app884054.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      } else if ("com.mivorio.dev473781.app884054.SetRingtoneService.ERROR".equals(action)) {
        return;
      }// BROADCAST_ERROR
    }// onReceive
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives the playlist manager's results. LOADED and EXPANDED replace the activity's playlist
   * with the manager's, keep the stored modes, merge in the service's track and state, redraw and
   * retint, and pass the playlist to the service when it was already on the old one. NOT_LOADED
   * falls back to expanding, and ERROR stops the animation after a failed expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev473781.app884054.Audio457047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced. No service gives false; a service with no
        // playlist gives true; a service playlist that doesn't match the old one gives false.
        boolean alreadyPlayingMatching = true;
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          alreadyPlayingMatching = false;
        }
        // The stored modes are read before the swap, so the loaded playlist takes the user's
        // settings instead of its own.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio457047_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergeServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleAndRepeatIcons();
          // The loaded playlist is saved again right away.
          savePlaylist();
          if (alreadyPlayingMatching) {
            // audioService is non-null here, because a null service set the flag to false.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
          // Unlike the expanded case, the controls and the paused blink are refreshed here.
          updateControls();
          if (audioService != null && isPlayingCurrentPlaylist() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
        return;
      }// BROADCAST_PLAYLIST_LOADED

      // The manager reported no loaded playlist, so the playlist is rebuilt from the resource
      // arrays.
      if ("com.mivorio.dev473781.app884054.Audio457047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }

      if ("com.mivorio.dev473781.app884054.Audio457047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean alreadyPlayingMatching = true;
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          alreadyPlayingMatching = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio457047_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergeServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleAndRepeatIcons();
          if (alreadyPlayingMatching) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }

        // Stopped whether or not the manager had a playlist to deliver.
        stopRefreshAnimation();
        return;
      }// BROADCAST_PLAYLIST_EXPANDED

      if ("com.mivorio.dev473781.app884054.Audio457047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        return;
      }

      if ("com.mivorio.dev473781.app884054.Audio457047.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev473781.app884054.PlaylistManager.extra.STATUS");
        if (null != statusString) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            // Only an expansion error gets a response here; loading and saving errors leave the
            // screen unchanged.
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
            }
            break;

            case ERROR_SAVING:
            case ERROR_LOADING: {

            }
            break;
          }// switch
        }// status
      }// BROADCAST_ERROR
    }// onReceive
  }

  // carries the service's current track and state over to a newly loaded playlist
  private void mergeServicePlaylist(Playlist playlist) {
    // Both callers pass the playlist field itself, so the parameter and this.playlist are the same
    // object.
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.prepare();
        // Equal contents need no index change; only the player state is copied.
        boolean samePlaylistContent = servicePlaylist.contentEquals(this.playlist);
        if (!samePlaylistContent) {
          // A different playlist altogether is left alone and is not handed to the service.
          if (!servicePlaylist.matches(playlist)) {
            return;
          }
          // The service playlist's current index is trusted only if its item is the service's
          // current item. Otherwise that item is looked up in the new playlist, first as an item
          // and then by uri; a track moved from row 3 to row 5, for example, is found at 5. An
          // invalid result leaves the index unchanged.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            index = -1;
            if (item != null) {
              index = playlist.indexOf(item);
              if (index == -1) {
                index = playlist.indexOfUri(item.uri);
              }
            }
          }
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }// newPlaylist != servicePlaylist

        // The new playlist records the service's playback state for its rows.
        playlist.playerState = audioService.getPlaybackState();
      }// servicePlaylist != null
      // With no service playlist at all, the new one is simply handed over.
      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
    }
  }

  /**
   * Reconciles the cache service's records with the playlist off the main thread. It clears
   * download flags whose files are gone, restores flags for files that exist, starts queued
   * auto-downloads, marks the service's current track as playing, streaming or paused, and sets
   * other tracks that claim to be playing to stopped. It returns true when the list may need
   * redrawing.
   */
  final class TrackSyncTask extends AsyncTask<Void, CacheItem, Boolean> {
    /**
     * Set by the cache connection before execute; the task reads the activity's playlist and
     * services through it.
     */
    Audio457047 activity;

    @Override
    protected Boolean doInBackground(Void... voids) {
      boolean result = false;

      final Playlist playlist = activity.playlist;

      if (playlist != null && activity.cacheService != null) {
        // With caching disabled, every known item loses its downloaded flag, because files only
        // count while caching is enabled.
        boolean dataEnabled = CacheSettings.isEnabled();
        boolean autoDownloadAllByDefault = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean playlistMatch = activity.playlist.matches(activity.audioService.getPlaylist());
          // Without a match, the empty item makes no track count as current.
          AudioItem currentItem = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
          // we have a service, check all cache items
          int count = activity.playlist.size();
          for (int index = 0; index < count && !isCancelled(); ++index) {
            AudioItem it = activity.playlist.getItem(index);
            if (it != null) {
              String uri = it.uri;
              boolean currentTrack = it.isSameItem(currentItem);
              if (activity.cacheService.isKnown(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                // The downloaded flag and the DOWNLOADED state are kept in step with the file. A
                // flagged item loses its flag when the file is gone or caching is off; an
                // unflagged DOWNLOADED item gains the flag when the file exists, and otherwise
                // drops to NONE.
                if (cacheItem.downloaded) {
                  if (!(dataEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                    activity.cacheService.setItemFlag(uri, false);
                    result = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (dataEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {// download file doesn't exist => set item to NONE
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  result = true;
                }
                CacheItem.CacheState currentState = cacheItem.state;
                // With auto-download on, a QUEUED item that is downloadable and not live is
                // downloaded.
                if (autoDownloadAllByDefault && currentState == CacheItem.CacheState.QUEUED) {
                  if (it.isDownloadable() && !it.source.isLiveStream()) {
                    activity.cacheService.download(it.uri);
                  }
                } else if ((currentState == CacheItem.CacheState.PLAYING
                    || currentState == CacheItem.CacheState.STREAMING) && (!playlistMatch || !currentTrack)) {
                  // A PLAYING or STREAMING record for anything other than the service's current
                  // track is stale, so it is set to STOPPED.
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }// cache contains this item
              // check on current item
              if (playlistMatch && currentTrack) {
                // The current track's record follows the service: STREAMING or PLAYING while
                // playing, PAUSED while paused; a stopped service leaves it unchanged.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  result = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }// currentTrack
            }// item != null
          }// sync with service
        } else {// we don't have a service, so only check the cached files
          // Without a service only the files are checked: downloaded flags against existing files,
          // and DOWNLOADED states as in the branch above.
          int count = activity.playlist.size();
          for (int index = 0; index < count && !isCancelled(); ++index) {
            AudioItem it = activity.playlist.getItem(index);
            if (it != null) {
              final String uri = it.uri;
              if (activity.cacheService.isKnown(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  if (dataEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (dataEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {// download file doesn't exist => set item to NONE
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                // Every known item that reaches this point counts as changed, so the list is
                // redrawn.
                result = true;
              }
            }// item != null
          }
        }
      }

      return result;
    }// doInBackground

    @Override
    protected void onCancelled() {
    }

    /**
     * A cancelled task, for example after onStop, leaves the list alone; otherwise any change
     * redraws all rows.
     */
    @Override
    protected void onPostExecute(Boolean result) {
      if (!isCancelled()) {
        if (result && activity.recycler != null) {
          RecyclerView.Adapter adapter = activity.recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
