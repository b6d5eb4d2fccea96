/*
 * Runs a screen that lists one playlist of audio tracks and drives playback through a bound
 * AudioService, while downloads and cached files go through a bound AudioCacheService. The list is
 * built in one of two ways: straight from resource arrays, or, when it can be expanded, by
 * Audio539270_PlaylistManager, which loads, expands and saves it in the background and reports
 * back through local broadcasts. onStart binds both services and registers the receivers, and
 * onStop undoes all of it, so service references and broadcast updates are live only between those
 * calls. The playlist field, audioService and cacheService are the state the handlers share, and
 * onServiceConnected and setupRecycler reconcile the screen's list with the service's and start
 * any track the launch intent asked for. Context menu groups, two managed dialogs and permission
 * callbacks carry a track index through track info lookups, sharing, and setting a track as
 * ringtone, notification or alarm sound.
 */
package com.mivorio.dev546104.app980555;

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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio539270 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
  PlaylistAdapter.ContextMenuListener
{
  private static boolean sEnabledFlag = true;
  /**
   * Static, so one helper serves every instance of this screen; isParentReachable asks it with the
   * "material" key.
   */
  private static MivorioActivity.ActivityHelper sActivityHelper = new MivorioActivity.ActivityHelper();

  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is the largest age of a saved playlist that
   * loadPlaylist accepts on a normal start or restart. 0 is passed instead while track info is
   * being restored.
   */
  private static final long ONE_DAY_MILLIS = 86400000L;
  /**
   * File name under which the playlist manager loads, expands and saves this screen's list. The
   * download-and-play path also passes it into the service's load intent, so every one of those
   * paths must use the same name.
   */
  private static final String Audio539270_PLAYLIST_FILENAME = "Audio539270_playlist.json";
  /**
   * Id given to every playlist this screen builds, both the offline one and the empty one handed
   * to the manager for expanding.
   */
  private static final String Audio539270_PLAYLISTS_GUID = "Audio539270/playlist_5";

  protected RecyclerView recyclerView;
  /**
   * Kept so saveListState and restoreScrollPosition can read and set the top visible row, and so
   * goto_current_track can scroll.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * The list shown in the recycler. It is replaced when the manager broadcasts a loaded or
   * expanded list, or by the service's own instance when onServiceConnected finds both hold the
   * same list. It stays null for an expandable list until the first broadcast arrives.
   */
  private Playlist playlist;

  private TextView titleView;
  /**
   * Last text passed to setTitleText, kept even when the title view is missing. It is saved in the
   * bundle and compared with the no_track string to decide whether the service's now-playing text
   * may replace it.
   */
  private String statusText;

  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * View of the track info dialog. It is set when dialog 2 is created and read by onPrepareDialog
   * and onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the description in the track info dialog. It is saved in the bundle and
   * applied after layout when the dialog is prepared again.
   */
  int trackInfoScrollY;
  /**
   * True while dialog 2 is meant to be on screen. The OK button and cancel clear it, and
   * onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * These strings are what dialog 2 displays. They live in fields and in the bundle so the dialog
   * can be filled again after the activity is recreated. An empty or null value hides that
   * section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is set before showDialog(3), and it is saved in the
   * bundle so a recreated screen counts the fetch as still under way.
   */
  AudioItem pendingItem;
  /**
   * Running metadata task. The progress dialog's cancel and onDestroy cancel it, and
   * showTrackInfoFor clears it.
   */
  MetadataTask infoTask;
  /**
   * URL of a stream that gave no usable status page. hasNewHtml compares against it so that stream
   * is not fetched again. Being volatile, a write from another thread is seen here.
   */
  volatile String lastBadHtml;

  /**
   * Together with pendingRequestCode, this describes one set-as-sound request while it passes
   * through the settings screen, the storage permission dialog and the permission result. -1 in
   * either means no request, and the two are always set and cleared as a pair.
   */
  private int pendingTrackIndex = -1;
  private int pendingRequestCode = -1;

  private AudioCacheLink cacheLink;

  /**
   * Background color applied to the music controls once the toolbar swatch is ready; -1 swatches
   * leave it unchanged.
   */
  private int toolbarColor;
  /**
   * -1 means not read yet; onCreate replaces it with the app's title.
   */
  int appTitleRes = -1;
  /**
   * Set when the refresh spinner is requested before the menu is inflated, so onCreateOptionsMenu
   * can start it later. It is kept in the bundle.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps its refresh item. It is true for expandable playlists.
   */
  private boolean needRefresh;
  /**
   * True when the list comes from the playlist manager, which can load, expand and save it, rather
   * than from the offline resource arrays. onRestart and onStop act only when it is set.
   */
  private boolean playlistExpandable;
  /**
   * The inflated refresh item. It is null before inflation and whenever the refresh item was
   * removed, and the spinner helpers test it for null.
   */
  private MenuItem refreshMenuItem;

  /**
   * Stream mode read from PodcastPreferences on every onStart.
   */
  private StreamMode playerType = StreamMode.STREAM;

  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * One Toast reused by showToast, so a new message replaces the one on screen instead of queueing
   * behind it.
   */
  private Toast toast = null;

  /**
   * Starting tint until applyTheme runs. normalColor marks active controls; inactiveColor marks
   * shuffle or repeat when they are off.
   */
  private int normalColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;

  /**
   * Set by the audio connection callbacks. playTrack and onStart bind only while it is false.
   */
  private boolean serviceBound = false;
  /**
   * True from the moment bindService is called for the audio service until onStop unbinds. onStop
   * unbinds only when it is set.
   */
  private boolean bindRequested = false;
  /**
   * Holds the result of bindService, and the connection callbacks also set and clear it. onStop
   * unbinds the cache connection only while it is true.
   */
  private boolean cacheBound;

  /**
   * These flags gate both the context menu entries and their handlers. A false flag hides the
   * entry, and the handler ignores that group.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * True shows share as an always-visible action bar icon; false removes the share item from the
   * menu.
   */
  private boolean shareOnActionBar = true;

  /**
   * Display rotation when the activity was created
   */
  private int displayRotation = -1;

  /**
   * Track to start playing once the audio service is bound
   */
  private int autoPlayTrack = -1;

  /**
   * System settings needed no runtime grant below API 23 (M), so older devices always pass. From M
   * on, Settings.System.canWrite decides, and a false result sends the sound request through
   * requestSettingsPermission first.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a null manager
   * counts as having telephony. A false result hides the ringtone entry and makes
   * setRingtoneOfType refuse the ringtone type.
   */
  private boolean hasTelephony() {
    TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    if (telephony != null) {
      if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        return false;
      }
    }
    return true;
  }

  /**
   * When true, track 0 is started once both the service and the playlist are ready.
   * onServiceConnected and setupRecycler clear it after each check, so it fires at most once.
   */
  private boolean autoPlayPending;

  /**
   * setRingtoneOfType refuses every sound type unless this reports MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageMounted() {
    final String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Stores the pending pair first, because the user's answer comes back asynchronously. OK opens
   * the system write-settings screen for this package with request code 50, which onActivityResult
   * handles. Cancel, any other button and dismissal clear the pair.
   */
  private void requestSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev546104.app980555"));
            startActivityForResult(intent, 50);
            // Returning here keeps the pending pair for onActivityResult; every other path falls
            // through and clears it.
            return;
          case DialogInterface.BUTTON_NEGATIVE:
            break;
          default:
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * The same listener handles both buttons, so callers must switch on which. The separate cancel
   * listener covers back presses and touches outside the dialog, which press no button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                        DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * Looks the view up once and caches it, and does nothing when the layout has no total time view.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Once connected, this refreshes the controls, starts the pause blinker if this list is paused,
   * reconciles the screen's playlist with the service's, and then starts any pending autoplay.
   * Autoplay has to wait for this callback because playTrack needs a service.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      // Later steps check audioService for null before each use.
      audioService = (AudioService)binder.serviceReference.get();
      serviceBound = true;

      // This runs before the playlists are reconciled, so it shows the service's state as found at
      // connection time.
      refreshPlaybackUi();
      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          startBlinking();
        }
      }

      if (playlist != null && audioService != null) {
        // Check the bound service's playlist
        Playlist boundPlaylist = audioService.getPlaylist();
        // A non-empty service list that is a different list is left alone. Only a null or empty
        // one is replaced, in the else branch.
        if (boundPlaylist != null && boundPlaylist.size() != 0) {
          if (playlist.isSameList(boundPlaylist)) {
            // Adopting the service's instance means the current index, order and player state are
            // shared from now on, and the adapter is switched to that same object.
            playlist = boundPlaylist;
            // Pick up all of the state from the service
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(boundPlaylist);
            }
          }
        }
        else {
          // Bind this playlist to the audio service
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumeEnabled(false);
        }
        // A specific track from the launch intent wins over the generic autoplay of track 0. Both
        // are cleared, so autoplay runs once per binding.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      updateIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared here. audioService keeps its reference until onDestroy, so code
      // that checks it for null still sees a service.
      serviceBound = false;
    }
  };

  /**
   * On connection this stores the cache service, points it at "audio_cache.dat", and then calls
   * mergeAndDelete with "Audio539270_cache.dat", in that order. A disconnect clears cacheBound and
   * cacheLink.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceReference.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio539270_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheLink = null;
    }
  };

  /**
   * The item id carries the track index, and the group id picks the action. Groups 1–3 set a
   * sound, 4 shares, 6 shows track info, 11 downloads and then plays, 12 downloads, 13 cancels a
   * download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the cached file.
   * Every listed group returns true, even when its flag is off or nothing applies.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    // -1 means the menu item isn't tied to a track
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
    case 1:
      // For groups 1–3 the group id doubles as the sound type that setAsSound and the permission
      // callbacks understand. Without WRITE_SETTINGS, the request is stored and the user is asked
      // first.
      if (ringtoneEnabled) {
        if (canWriteSettings()) {
          setAsSound(1, index);
        }
        else {
          requestSettingsPermission(1, index);
        }
      }
      break;
    case 2:
      if (notificationEnabled) {
        if (canWriteSettings()) {
          setAsSound(2, index);
        }
        else {
          requestSettingsPermission(2, index);
        }
      }
      break;
    case 3:
      if (alarmEnabled) {
        if (canWriteSettings()) {
          setAsSound(3, index);
        }
        else {
          requestSettingsPermission(3, index);
        }
      }
      break;
    case 4:
      if (shareEnabled) {
        Intent share = null;
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(index);
          if (selectedItem != null) {
            String trackText = buildNowPlayingText(selectedItem);
            // Falls back to the app name, formatted through listening_to, when the built text is
            // empty.
            if (trackText.length() == 0) {
              trackText = getString(R.string.listening_to, AppBranding.getAppName(this, appTitleRes));
            }

            share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, trackText);
          }
          else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (share != null) {
          startActivity(share);
        }
      }
      break;
    case 6:
      if (playlist != null) {
        AudioItem selectedItem = playlist.getItem(index);
        if (selectedItem != null) {
          // pendingItem must be set before showDialog(3), because the progress dialog's
          // onPrepareDialog reads it to start the fetch.
          pendingItem = selectedItem;
          showDialog(3);
        }
      }
      break;
    case 11:
      // Download the track and play it when the download is done
      if (playlist != null) {
        AudioItem selectedItem = playlist.getItem(index);
        // Only remote tracks that are not live streams can be downloaded; any other item makes
        // this group do nothing.
        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
          // Each PendingIntent gets its own request code from RequestCodes. PendingIntents that
          // differ only in extras count as equal, so without distinct codes an earlier track's
          // play intent could be reused.
          int requestCode = RequestCodes.next();
          Playlist currentPlaylist = playlist;
          String title = selectedItem.title;
          Intent play = new Intent("com.mivorio.dev546104.app980555.audio.action.PLAY", null, this,
                                   AudioService.class);
          play.putExtra("com.mivorio.dev546104.app980555.extra.TRACK_INDEX", index);
          play.putExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            play.putExtra("com.mivorio.dev546104.app980555.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          play.putExtra("com.mivorio.dev546104.app980555.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio539270_PlaylistManager.getPrefix());
          if (title != null && !title.isEmpty()) {
            play.putExtra("com.mivorio.dev546104.app980555.extra.TITLE", title);
          }
          // The service gets, as a PendingIntent, a playlist manager load of the same playlist
          // file, along with the track index, playlist id and title.
          Intent load = Audio539270_PlaylistManager.createLoadIntent(this, Audio539270_PLAYLIST_FILENAME);
          play.putExtra("com.mivorio.dev546104.app980555.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), load, 0));
          PendingIntent autoplay = PendingIntent.getService(this, requestCode, play, 0);
          if (autoplay != null) {
            // When the cache service is bound it is called directly. Otherwise a DOWNLOAD intent
            // carrying the same autoplay PendingIntent starts it.
            if (cacheService != null) {
              cacheService.startDownload(selectedItem.uri, false, true, autoplay);
            }
            else {
              Intent download = new Intent("com.mivorio.dev546104.app980555.AudioCache.action.DOWNLOAD", null,
                                           getApplicationContext(), AudioCacheService.class);
              download.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI", selectedItem.uri);
              download.putExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY", true);
              download.putExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY_INTENT", autoplay);
              startService(download);
            }
            buildEventName();
            getActivityTitleForAnalytics();
          }
          else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Queues a download with no autoplay. Eligibility matches group 11: the track must be remote
    // and not a live stream.
    case 12:
      if (playlist != null) {
        AudioItem selectedItem = playlist.getItem(index);
        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
          if (cacheService == null) {
            Intent download = new Intent("com.mivorio.dev546104.app980555.AudioCache.action.DOWNLOAD", null,
                                         getApplicationContext(), AudioCacheService.class);
            download.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI", selectedItem.uri);
            download.putExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY", false);
            startService(download);
          }
          else {
            cacheService.queueDownload(selectedItem.uri);
          }
        }
      }
      break;
    case 13:
      // Cancelling needs the bound cache service; without it this group does nothing.
      if (playlist != null && cacheService != null) {
        AudioItem selectedItem = playlist.getItem(index);
        if (selectedItem != null) {
          cacheService.cancelDownload(selectedItem.uri);
        }
      }
      break;
    case 14:
    case 15:
      playTrack(index);
      buildEventName();
      getActivityTitleForAnalytics();
      break;
    case 16:
      // Acts only when the index is the service's current track on this same list; pausing another
      // row is ignored. startPosition 0 and disabled resume are set before the pause is sent.
      if (audioService != null && playlist != null) {
        boolean isCurrentTrack = false;
        if (playlist.isSameList(audioService.getPlaylist())) {
          if (playlist.isCurrentIndex(index)) {
            isCurrentTrack = true;
          }
        }
        if (isCurrentTrack) {
          audioService.startPosition = 0;
          audioService.setResumeEnabled(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      break;
    case 17:
      if (audioService != null && playlist != null) {
        boolean isCurrentTrack = false;
        if (playlist.isSameList(audioService.getPlaylist())) {
          if (playlist.isCurrentIndex(index)) {
            isCurrentTrack = true;
          }
        }
        if (isCurrentTrack) {
          audioService.startPosition = 0;
          audioService.setResumeEnabled(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      break;
    case 18:
      // The current track is rewound in the player as well as in the cache, while any other track
      // only has its stored cache position reset, which needs the cache service. The list is
      // redrawn only if one of the two happened.
      if (audioService != null && playlist != null) {
        boolean rewound = false;
        // The current track is rewound in the player as well as in the cache
        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.startPosition = 0;
          audioService.setResumeEnabled(false);
          audioService.seekTo(0);
          if (cacheService != null) {
            cacheService.setPlaybackPosition(playlist.getTrackUri(index), 0);
          }
          rewound = true;
        }
        else {
          if (cacheService != null) {
            cacheService.setPlaybackPosition(playlist.getTrackUri(index), 0);
            rewound = true;
          }
        }
        if (rewound) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case 19:
      if (playlist != null) {
        AudioItem selectedItem = playlist.getItem(index);
        if (selectedItem != null) {
          // Without a bound cache service, a DELETE intent starts it to remove the cached file.
          if (cacheService == null) {
            Intent delete = new Intent("com.mivorio.dev546104.app980555.AudioCache.action.DELETE", null,
                                       getApplicationContext(), AudioCacheService.class);
            delete.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI", selectedItem.uri);
            startService(delete);
          }
          else {
            cacheService.deleteCached(selectedItem.uri);
          }
        }
      }
      break;

    default:
      // Unknown groups get the base class's answer.
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * With a title, the optional artist, album and year are joined inside brackets, in that order.
   * For example, title "Song", artist "A", album "B" and an empty year give "Song (A, B)", and
   * album "B" with year "1999" and no artist gives "Song (B, 1999)". A shareable link appends a
   * space and the uri. With no title the uri alone is used. Every result, even an empty one, is
   * passed through the listening_to format.
   */
  private String buildNowPlayingText(AudioItem item) {
    String audioText = "";
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        audioText = item.title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          audioText += " (";
          if (hasArtist) {
            audioText += artist;
            if (hasAlbum) {
              audioText += ", " + album;
            }
            if (hasYear) {
              audioText += ", " + year;
            }
          }
          else if (hasAlbum) {
            audioText += album;
            if (hasYear) {
              audioText += ", " + year;
            }
          }
          else if (hasYear) {
            audioText += year;
          }
          audioText += ")";
        }
        // The link is appended only inside the titled branch; an untitled item already shows its
        // uri.
        if (item.isShareableLink()) {
          if (audioText.length() > 0) {
            audioText += " ";
          }
          audioText += item.uri;
        }
      }
      else if (item.uri != null && item.uri.length() > 0) {
        audioText = item.uri;
      }
    }
    return getString(R.string.listening_to, audioText);
  }

  /**
   * Same lazy lookup as setTotalTimeText, so calls before or without the view do nothing.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio539270_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent class names come from a string array resource, not from code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return sActivityHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() { return false; }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands the service this playlist and starts at the playlist's current index, or 0 when
   * there is no playlist. Pause and stop are sent only when a service is known. Prev and next ask
   * the service to move while it plays this list. Otherwise they only move the playlist's current
   * row and redraw it, without starting playback.
   */
  @Override
  public void onClick(final View view) {
    if (view == null) {
      return;
    }
    switch (view.getId()) {
    case R.id.play:
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev546104.app980555.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        buildEventName();
        getActivityTitleForAnalytics();
      }
      break;
    case R.id.pause:
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      break;
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    case R.id.prev:
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    case R.id.next:
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    case R.id.indicator_shuffle:
      // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      break;
    case R.id.indicator_repeat:
      // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each new mode.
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
    default:
      break;
    }
  }

  /**
   * -1 takes the toolbar theme's text color; if the theme has no toolbar theme, normalColor keeps
   * its previous value. inactiveColor is derived from normalColor and used only for the shuffle and
   * repeat indicators.
   */
  private void applyTheme(int color) {
    if (color == -1) {
      int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
        normalColor = color;
      }
    }
    else {
      normalColor = color;
    }
    // inactiveColor starts equal to normalColor and is replaced only when a toolbar theme exists.
    inactiveColor = normalColor;

    int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), normalColor);
    }

    // The play, pause, prev and next buttons, the title and both time labels use normalColor. The
    // shuffle and repeat indicators start in inactiveColor, and updateIndicators may recolor them
    // afterwards.
    ImageView button = findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    button = findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text = findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(normalColor);
    }
    text = findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(normalColor);
    }
    button = findViewById(R.id.prev);
    if (button != null) {
      button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    button = findViewById(R.id.next);
    if (button != null) {
      button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    button = findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    button = findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    text = findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(normalColor);
    }
  }

  /**
   * A color of -1 leaves the controls background as it is. textColor is passed through unchanged,
   * so -1 there makes applyTheme read the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(final int color, final int textColor) {
    if (color != -1) {
      toolbarColor = color;

      LinearLayout layout = findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyTheme(textColor);
  }

  /**
   * The track index is used as the item id of every entry, so onContextItemSelected gets it back
   * from getItemId. An invalid index leaves the menu empty. The track info entry appears only when
   * the item exists, and the ringtone entry also needs telephony.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int id) {
    if (playlist != null) {
      if (!playlist.isValidIndex(id)) {
        return;
      }

      AudioItem selectedItem = playlist.getItem(id);
      if (selectedItem != null) {
        menu.setHeaderTitle(selectedItem.title);
        menu.add(6, id, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled) {
        if (hasTelephony()) {
          menu.add(1, id, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationEnabled) {
        menu.add(2, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, id, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onItemClick(int id) {
    // Negative ids are ignored, so only a real row starts playback.
    if (id < 0) {
      return;
    }

    playTrack(id);
    buildEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With shareOnActionBar the share item is always shown with the share icon; otherwise it is
    // removed from the menu.
    if (shareOnActionBar) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for lists that need it. A spinner requested before inflation,
    // for example by onCreate while the manager is expanding, starts here.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshSpinner();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * If the refresh item exists, the spinner starts now and progressWhenReady becomes false. If the
   * item has not been inflated yet, progressWhenReady becomes true so onCreateOptionsMenu starts
   * the spinner later.
   */
  private void startRefreshSpinner() {
    boolean delayStart = true;
    // If the menu item has been inflated, animate it now
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
      delayStart = false;
    }
    // Request animation when menu loads
    progressWhenReady = delayStart;
  }

  /**
   * Clearing progressWhenReady also stops a spinner that was only requested, so a later menu
   * inflation won't start it.
   */
  private void stopRefreshSpinner() {
    // Stop the menu item animation (if it has been inflated)
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    progressWhenReady = false;
  }

  /**
   * Runs each time the menu is shown, so the checked shuffle and repeat entries always follow the
   * saved modes. A repeat mode with no match checks the off entry through the shared default
   * branch.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    Playlist.ShuffleMode shuffleMode = getShuffleMode();
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu menuShuffle = menuItem.getSubMenu();
      if (menuShuffle != null) {
        MenuItem itemToCheck =
          menuShuffle.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (itemToCheck != null) {
          itemToCheck.setChecked(true);
        }
      }
    }

    Playlist.RepeatMode repeatMode = getRepeatMode();
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu menuRepeat = menuItem.getSubMenu();
      if (menuRepeat != null) {
        int menuId;
        switch (repeatMode) {
        case ALL_TRACKS:
          menuId = R.id.repeat_mode_all;
          break;
        case ONE_TRACK:
          menuId = R.id.repeat_mode_single;
          break;
        default:
        case OFF:
          menuId = R.id.repeat_mode_off;
          break;
        }
        MenuItem itemToCheck = menuRepeat.findItem(menuId);
        if (itemToCheck != null) {
          itemToCheck.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads an ad into the same content layout that onCreate uses.
    AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Get access to the local broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio539270_activity_title);

    // The controls are inflated from a ViewStub. With NO_ID as the inflated id, the inflated view
    // keeps the id from its own layout. When inflation returns no view, the stub is hidden.
    ViewStub controls = findViewById(R.id.music_controls);
    if (controls != null) {
      controls.setLayoutResource(R.layout.music_controls);
      controls.setInflatedId(View.NO_ID);
      View inflatedChild = controls.inflate();
      if (inflatedChild == null) {
        controls.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton btn = findViewById(R.id.stop);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    btn = findViewById(R.id.prev);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    btn = findViewById(R.id.next);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    btn = findViewById(R.id.indicator_shuffle);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    btn = findViewById(R.id.indicator_repeat);
    if (btn != null) {
      btn.setOnClickListener(this);
    }

    recyclerView = findViewById(R.id.recycler);

    // setHasFixedSize lets the recycler skip full relayouts when only the rows change.
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks the title as not yet read, so it is fetched only once.
    if (appTitleRes == -1) {
      appTitleRes = AppBranding.getTitleRes(this);
    }
    boolean refreshingTrackInfo;
    // A non-null pendingItem in the bundle means a fetch was under way, so it counts as restoring
    // track info, just like a dialog that was already showing.
    if (savedInstanceState != null) {
      // If the activity is resuming, get the states from the bundle
      refreshingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = refreshingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        refreshingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTitleText(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      refreshingTrackInfo = false;
    }
    // Look for a starting track. If it exists,
    // we can only auto play when the audio service is bound
    Intent startIntent = getIntent();
    if (startIntent != null) {
      // -1 when the launch intent carries no track to start.
      autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // When the manager is not already loading, an expandable list is requested from it, and any
    // other list is built at once from four resource arrays and shown. When the manager is
    // loading, the flags are worked out again only on a fresh start, and the result arrives
    // through PlaylistManagerReceiver.
    if (!Audio539270_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
                                             R.array.Audio539270_track_types,
                                             R.array.Audio539270_track_files);
      if (playlistExpandable) {
        // Need refresh icon
        needRefresh = true;
        // Load the saved playlist, or accept any age while track info is being restored
        loadPlaylist(!showingTrackInfo && !refreshingTrackInfo ? ONE_DAY_MILLIS : 0);
      }
      else {
        // Create an offline playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = Audio539270_PLAYLISTS_GUID;
        Playlist.PlaylistBuilder tracksBuilder = builder.loadTracks(this,
             R.array.Audio539270_track_files,
             R.array.Audio539270_track_titles,
             R.array.Audio539270_track_descriptions,
             R.array.Audio539270_track_types);
        tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The modes come from saved preferences, so a freshly built offline list keeps the user's
        // last shuffle and repeat choice.
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.ownerClassName = getClass().getName();
        playlist = tracksBuilder.build();

        setupRecycler();
      }
    }
    else {
      if (savedInstanceState == null) {
          needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio539270_track_types, R.array.Audio539270_track_files);
      }
      if (Audio539270_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }
    // Makes the volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

    // get the screen rotation
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
      .getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Load the toolbar theme colors
    applyTheme(-1);
  }

  /**
   * Dialog 2 shows track info. Its view is kept in trackInfoView, and both OK and cancel clear
   * showingTrackInfo. Dialog 3 is an indeterminate progress dialog shown while info is fetched.
   * Cancelling it stops the task and removes the dialog, so the next showDialog(3) builds a fresh
   * one and runs onPrepareDialog again.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    ProgressDialog progressDialog;
    switch (id) {
    case 2:
      LayoutInflater factory = LayoutInflater.from(this);
      trackInfoView = factory.inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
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

    case 3:
      progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // The cancel listener does nothing when no task is running, for example once
          // showTrackInfoFor has already cleared infoTask.
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * Runs each time a managed dialog is shown. For dialog 2, each section's heading, line and text
   * are shown together when its field is non-empty and hidden together otherwise, and an empty
   * title shows track_has_no_title.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case 2:
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }

      TextView textView = trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                         ? trackInfoTitle
                         : getString(R.string.track_has_no_title));
      }

      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      textView = trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      textView = trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      textView = trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      textView = trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoDescription);
          textView.setVisibility(View.VISIBLE);

          // wait until the text is drawn to call scrollTo
          final ScrollView scroll =
            trackInfoView.findViewById(R.id.scrollview);
          if (scroll != null) {
            scroll.post(new Runnable() {
              @Override
              public void run() {
                scroll.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      else {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      break;

    // Live streams are fetched through StreamMetadataTask, unless their URL matches lastBadHtml,
    // in which case the info is shown at once from an empty LoadedItem. Other items are either
    // opened as an asset file descriptor or fetched by URL.
    case 3:
      // If we're getting track info then start the info task
      final AudioItem itemToGet = pendingItem;
      if (itemToGet != null) {
        if (itemToGet.type.isLiveStream()) {
          // Online stream
          // See if the url is the same as the last stream that we couldn't recognize
          if (hasNewHtml(itemToGet.uri)) {
            pendingItem = itemToGet;

            // Audio539270LoadedItemCallback shows the status and remembers a stream that has no status page
            StreamMetadataTask streamTask = new StreamMetadataTask(new Audio539270LoadedItemCallback(this, itemToGet));
            infoTask = streamTask;
            streamTask.execute(itemToGet.uri);
          }
          else {
            showTrackInfoFor(itemToGet, LoadedItem.empty());
          }
          return;
        }
        pendingItem = itemToGet;
        // The tags go to Audio539270TrackInfoCallback, which shows them in the info dialog
        TrackInfoListener callback = new Audio539270TrackInfoCallback(this, itemToGet);
        if (itemToGet.isAsset()) {
          // Local file
          AssetMetadataTask assetTask = new AssetMetadataTask(callback);
          infoTask = assetTask;
          try {
            String audioPath = itemToGet.uri;
            String subfolder = playlist != null ? playlist.folder : "Audio539270";
            // Example: folder "music" and path "a.mp3" give "music/a.mp3"; a null or empty folder
            // leaves the path as it is. Before a recreated screen has its list back, the folder is
            // that of the list's id.
            String assetPath = subfolder != null && !"".equals(subfolder) ? subfolder + "/" + audioPath : audioPath;
            // openFd throws IOException when no such asset exists, which leads to the catch below.
            assetTask.execute(getAssets().openFd(assetPath));
          }
          catch (IOException e) {
            // The task never starts, so its state is cleared here; with pendingItem null, a saved
            // bundle won't retry the fetch.
            e.printStackTrace();
            infoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Audio539270TrackInfoRunnable(this, itemToGet));
            }
          }
          return;
        }
        // Online file
        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
        infoTask = remoteTask;
        remoteTask.execute(itemToGet.uri);
      }
      else {
        // With no item to fetch, the progress dialog is dismissed on the next loop pass, with the
        // unable_to_get_track_info toast.
        if (handler != null) {
          handler.post(new Audio539270UnableToGetInfoRunnable(this));
        }
      }
      break;

    default:
      break;
    }
  }

  /**
   * With a non-empty LoadedItem, the title becomes the item title, a blank line, then the song
   * title, so "Radio" and "Song" give "Radio", an empty line, "Song". The stream text is five
   * lines: online or offline status, current and unique listeners, peak, max, then bitrate.
   * Artist, album and year are always cleared, so those sections stay hidden, and the description
   * comes from the item.
   */
  private void showTrackInfo(AudioItem item, LoadedItem loadedItem) {
    String shoutcastText = "";
    // LoadedItem.empty() is compared by reference, so only that exact object takes the else
    // branch.
    if (loadedItem != null && (loadedItem != LoadedItem.empty())) {
      // The title and song title are separated by one blank line.
      String lineSeparator = System.getProperty("line.separator");
      if (loadedItem.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + lineSeparator + lineSeparator + loadedItem.getSongTitle();
      }
      else {
        trackInfoTitle = item.title;
      }

      shoutcastText =
        (getString(loadedItem.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
         + lineSeparator);
      shoutcastText += getString(R.string.metadata_current_listeners, loadedItem.currentListeners,
                                 loadedItem.uniqueListeners) + lineSeparator;
      shoutcastText += getString(R.string.metadata_peak_listeners, loadedItem.peakListeners) + lineSeparator;
      shoutcastText += getString(R.string.metadata_max_listeners, loadedItem.maxListeners) + lineSeparator;
      shoutcastText += getString(R.string.metadata_bitrate, loadedItem.bitrate);
    }
    else {
      trackInfoTitle = item.title;
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * The task state is cleared straight away, while dialog work is posted to the handler. The
   * handler was created with the activity on the main thread, so callers on any thread reach the
   * UI there. In order, the posted work removes the progress dialog, fills the fields, resets the
   * scroll and shows dialog 2.
   */
  void showTrackInfoFor(final AudioItem item, final LoadedItem loadedItem) {
    // Pending song is now showing (or will fail), so clear it
    infoTask = null;
    pendingItem = null;

    if (handler == null) {
      return;
    }
    handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(3);
        showTrackInfo(item, loadedItem);
        // Show the track info and reset the scroll position
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
        hasNewHtml(item.uri);
      }
    });
  }

  /**
   * True only for a non-null URL that differs from lastBadHtml; a null URL sends a live item
   * straight to empty info.
   */
  private boolean hasNewHtml(String url) {
    return url != null && (!url.equals(lastBadHtml));
  }

  @Override
  public void onDestroy() {
    // The metadata task is cancelled with interruption and the service reference dropped. The
    // service itself was already unbound in onStop.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    // Saves the scroll position first, then asks the manager to rebuild the list, which starts the
    // spinner.
    case R.id.refresh:
        saveListState();
        expandPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();
      return true;
    case R.id.goto_current_track:
      // Scrolls only when the service holds this list and is not stopped; otherwise a toast says
      // there is no current track.
      if (isPlayingThisPlaylist() && !audioService.isStopped()) layoutManager.scrollToPosition(playlist.getCurrentIndex());
      else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    case R.id.share:
      String nowPlayingText = "";
      // Service text is preferred when the service has a current track; the no_track placeholder
      // is not shared. Without it, the playlist's current item is used, and failing both, the app
      // name.
      if (audioService != null && audioService.hasCurrentTrack()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
          nowPlayingText += getString(R.string.listening_to, title);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isShareableLink()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += currentItem.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1) {
        AudioItem currentItem = playlist.getCurrentItem();
        nowPlayingText = buildNowPlayingText(currentItem);
      }
      if (nowPlayingText.length() == 0) {
        nowPlayingText = getString(R.string.listening_to, AppBranding.getAppName(this, appTitleRes));
      }

      Intent share = new Intent(Intent.ACTION_SEND);
      share.setType("text/plain");
      share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
      startActivity(share);
      handled = true;
      break;
    // Shuffle entries leave handled false, so the base class also receives them. The repeat
    // entries count as handled only when a playlist exists.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    default:
      break;
    }
    return (handled || super.onOptionsItemSelected(item));
  }

  @Override
  public void onPause() {
    super.onPause();

    // Save list position
    saveListState();
    // Cleared here and set by onRetainCustomNonConfigurationInstance, so it is true only from a
    // retained configuration change until the next pause.
    retainingInstance = false;
  }

  private void saveListState() {
    if (layoutManager != null) {
      // NO_POSITION when no row is fully visible, saved as 0. commit writes synchronously, so
      // the values are on disk before the activity can be killed.
      int topView = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (topView == RecyclerView.NO_POSITION) {
        topView = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", topView);
          if (playlist != null) {
            // The player state name and current index are written as well. restoreScrollPosition
            // reads back listIndex.
            edit.putString("playerState", playlist.playerState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * Only expandable lists act here. If the manager reports EXPANDED, the list is rebuilt; if
   * SAVED, the saved file is reloaded when it is under a day old. Any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Audio539270_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(ONE_DAY_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  private boolean retainingInstance;

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Every key here matches one read in onCreate, including the "LastBad7Html" spelling. The scroll
   * offset is read from the live view only while dialog 2 is showing; otherwise the field's last
   * value is not written.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);

    if (pendingItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      final View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);

    bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefresh);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    // The stream mode is read again on every start, so a preference changed elsewhere applies when
    // the user returns.
    playerType = PodcastPreferences.getStreamMode(this);
    // bindRequested blocks a second bind while the first is still waiting for onServiceConnected.
    // onStop clears it when it undoes the bind.
    if (!serviceBound) {
      if (!bindRequested) {
        bindRequested = true;
        Intent serviceIntent = new Intent("com.mivorio.dev546104.app980555.audio.action.START", null, this,
                                          AudioService.class);
        serviceIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
        bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
      }
    }
    // The cache service backs the download, queue, cancel, reset and delete entries.
    if (!cacheBound) {
      // bindService returns true when the binding was accepted. Storing that result means onStop
      // unbinds only a binding that exists.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null, and onStop unregisters it and
    // nulls the field, so repeated starts never register twice.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app980555.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev546104.app980555.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev546104.app980555.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev546104.app980555.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev546104.app980555.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app980555.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev546104.app980555.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.mivorio.dev546104.app980555.Audio539270.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev546104.app980555.Audio539270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev546104.app980555.Audio539270.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev546104.app980555.Audio539270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev546104.app980555.Audio539270.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Shows the current state at once instead of waiting for the next service broadcast.
    refreshPlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable list is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable) {
      if (!Audio539270_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    // Stop the cache sync task so it doesn't update the adapter after the activity stopped
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // The blinker stops with the screen; onServiceConnected starts it again while paused.
    stopBlinking();
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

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

    // Dropping these cached views makes the next refreshPlaybackUi find them again. A null
    // titleView also lets the service's now-playing text replace the title.
    titleView = null;
    seekBar = null;

    // Stopping clears progressWhenReady as well, so a spinner won't reappear on the next menu
    // inflation.
    stopRefreshSpinner();
  }

  /**
   * The adapter is created the first time and afterwards only given the new list, and the saved
   * scroll position is restored. Autoplay then runs only when both a playlist and a service exist.
   * It plays when the service is stopped, or paused on another list, so it never interrupts
   * playback already running.
   */
  private void setupRecycler() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout
        .audio_list_row_audio539270));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    if (playlist == null || audioService == null) {
      return;
    }
    // Check for pending autoplay track
    if (autoPlayTrack >= 0) {
      boolean isThisPlaylist = playlist.isSameList(audioService.getPlaylist());
      if (audioService.isStopped()
          || (audioService.isPaused() && !isThisPlaylist)) {
        playTrack(autoPlayTrack);
      }
      // The requested track is cleared even when it was not played, so it is tried only once.
      autoPlayTrack = -1;
    }
    // Check for pending autoplay
    else if (autoPlayPending) {
      boolean isThisPlaylist = playlist.isSameList(audioService.getPlaylist());
      if (audioService.isStopped()
          || (audioService.isPaused() && !isThisPlaylist)) {
        playTrack(0);
      }
    }
    autoPlayPending = false;
  }

  /**
   * Plays a single track: hands this playlist to the audio service and starts it at the given index.
   * If the service isn't bound yet, it is bound with the same intent.
   * @param index track index in the playlist
   */
  private void playTrack(int index) {
    if (playlist != null) {
      // The current index is set before anything else, so the row is marked even when the service
      // is missing and nothing plays.
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // The track comes from the adapter. With no adapter, no such row or no service, nothing is
    // sent.
    AudioItem track = (adapter != null ? adapter.getItem(index) : null);

    if (track != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumeEnabled(false);
      Intent streamIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      streamIntent.putExtra("com.mivorio.dev546104.app980555.extra.TRACK_INDEX", index);
      startService(streamIntent);
      // A null titleView makes refreshPlaybackUi take the service's now-playing text as the new
      // title.
      titleView = null;

      // When not yet bound, the play intent itself is used to bind, and onServiceConnected
      // refreshes the controls later.
      if (!serviceBound) {
        bindRequested = true;
        bindService(streamIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        // The service is already bound, so we can update the UI now
        refreshPlaybackUi();
      }
    }
  }

  private static final String LAST_PLAYER_TYPE = "Audio";

  /**
   * "Audio" lower-cased plus "_event" gives "audio_event".
   */
  private static String buildEventName() {
    return LAST_PLAYER_TYPE.toLowerCase() + "_event";
  }

  /**
   * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE as enum names. setShuffleMode
   * and setRepeatMode write them, and the getters read them.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev546104.app980555.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // readSavedShuffleMode returns null only when no preferences object exists, since it otherwise
    // defaults to SEQUENTIAL. The playlist, service and fixed fallbacks apply only in that case.
    Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    // Same order as getShuffleMode: the saved value, defaulting to OFF, comes first, and the
    // playlist, service or OFF are used only when no preferences object exists.
    Playlist.RepeatMode repeatMode = readSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode readSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      String enumName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      // The stored string must be a constant name as written by setShuffleMode; valueOf throws
      // IllegalArgumentException for any other.
      shuffleMode = Playlist.ShuffleMode.valueOf(enumName);
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode readSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      String enumName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      // Likewise, the stored name must match a RepeatMode constant, or valueOf throws.
      repeatMode = Playlist.RepeatMode.valueOf(enumName);
    }
    return repeatMode;
  }

  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // With no saved value, 0 scrolls to the top.
      int topView = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(topView);
      }
    }
  }

  /**
   * Checks only that the service holds this same list. It is true whether the service is playing,
   * paused or stopped.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
  }

  /**
   * Created with the activity on the main thread; runnables posted to it run there.
   */
  private final Handler handler = new Handler();

  /**
   * A cache entry counts as usable only when the cache service is bound, a file name exists, and
   * the cached file is on disk.
   */
  private static boolean audioCacheAvailable(Audio539270 activity, String localFilename) {
    return (activity.cacheService != null && localFilename != null && localFilename.length() > 0
            && new File(activity.cacheService.getCachedPath(localFilename)).exists());
  }

  /**
   * Aligns the audio service with a newly loaded playlist, keeping its current track when possible.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // isSameInstance is checked against the playlist field, and both callers assign newPlaylist to
        // that field first, so this compares the service's list with the new one. When they differ
        // and don't even match, the method returns before setPlaylist and the service keeps its
        // own list.
        Playlist.checkConsistency();
        if (!servicePlaylist.isSameInstance(playlist)) {
          if (!servicePlaylist.isSameList(newPlaylist)) {
            return;
          }
          // The service's index is kept only if the new list holds there the item the service is
          // actually playing. Otherwise the current item is searched for in the new list, first as
          // an item and then by path alone, and -1 means not found.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
            // Find the service's current track in the new playlist
            AudioItem currentAudioItem = audioService.getCurrentItem();
            if (currentAudioItem != null) {
              index = newPlaylist.indexOf(currentAudioItem);
              // Look just by path if that failed
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentAudioItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Whenever the service has a list and the method gets this far, the new list takes over
        // the service's playback state.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Checks in the background that every cached entry for a playlist item still matches a file on
   * disk and the caching setting, and marks each item's playback status from the service.
   * doInBackground returns a Boolean saying whether anything changed. activity must be assigned
   * before execute, because doInBackground dereferences it at once.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
    Audio539270 activity;

    @Override
    protected Object doInBackground(Object... params) {
      Playlist currentPlaylist = activity.playlist;
      boolean cacheChanged = false;
      if (currentPlaylist != null && activity.cacheService != null) {
        boolean cachingEnabled = CachePolicy.isCachingEnabled();
        boolean backgroundDownloads = CachePolicy.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean mappedToAudioService = activity.playlist.isSameList(activity.audioService.getPlaylist());
          // When the service holds a different list, AudioItem.empty() stands in as the current
          // item, so no row is treated as the one being played.
          AudioItem currentItem = (mappedToAudioService ? activity.audioService.getCurrentItem() : AudioItem.empty());
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem == null) {
              continue;
            }
            String remoteFilename = playlistItem.uri;
            boolean isCurrentItem = playlistItem.isSameTrack(currentItem);

            if (activity.cacheService.isCached(remoteFilename)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(remoteFilename);
              // A cached entry whose file is gone, or whose caching is off, loses its cached flag.
              // A DOWNLOADED entry becomes cached when its file is usable and is reset to NONE
              // otherwise.
              if (cacheItem.cached) {
                // Drop streamed entries whose file can't be used
                if (!(cachingEnabled && audioCacheAvailable(activity, cacheItem.fileName))) {
                  activity.cacheService.setDownloaded(remoteFilename, false);
                  cacheChanged = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (cachingEnabled && audioCacheAvailable(activity, cacheItem.fileName)) {
                  activity.cacheService.setDownloaded(remoteFilename, true);
                }
                else {
                  activity.cacheService.setStatus(remoteFilename, CacheItem.CacheState.NONE);
                }
                cacheChanged = true;
              }

              CacheItem.CacheState cacheState = cacheItem.state;
              // With background downloads on, QUEUED remote, non-live items are queued again with
              // the cache service.
              if (backgroundDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                  activity.cacheService.queueDownload(playlistItem.uri);
                }
              }
              else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                       && (!mappedToAudioService || !isCurrentItem)) {
                // The audio service isn't playing this item any more
                activity.cacheService.setStatus(remoteFilename, CacheItem.CacheState.STOPPED);
                cacheChanged = true;
              }
            }
            // The row the service is playing gets STREAMING or PLAYING, or PAUSED when paused; a
            // stopped service leaves its status untouched.
            if (mappedToAudioService && isCurrentItem) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setStatus(remoteFilename, CacheItem.CacheState.STREAMING);
                }
                else {
                  activity.cacheService.setStatus(remoteFilename, CacheItem.CacheState.PLAYING);
                }
                cacheChanged = true;
              }
              else if (activity.audioService.isPaused()) {
                activity.cacheService.setStatus(remoteFilename, CacheItem.CacheState.PAUSED);
                cacheChanged = true;
              }
            }
          }
        }
        else {
          // Without an audio service, only the file checks run, and no playback status is set.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem == null) {
              continue;
            }
            String remoteFilename = playlistItem.uri;
            if (activity.cacheService.isCached(remoteFilename)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(remoteFilename);
              if (cacheItem.cached) {
                if (cachingEnabled && audioCacheAvailable(activity, cacheItem.fileName)) {
                  continue;
                }
                activity.cacheService.setDownloaded(remoteFilename, false);
              }
              else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (cachingEnabled && audioCacheAvailable(activity, cacheItem.fileName)) {
                  activity.cacheService.setDownloaded(remoteFilename, true);
                }
                else {
                  activity.cacheService.setStatus(remoteFilename, CacheItem.CacheState.NONE);
                }
              }
              cacheChanged = true;
            }
          }
        }
      }
      return cacheChanged;
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * The result is always the Boolean from doInBackground. The list is redrawn only when the task
     * was not cancelled and something changed.
     */
    @Override
    protected void onPostExecute(Object result) {
      Boolean cacheChanged = (Boolean)result;
      if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private CacheSyncTask cacheSyncTask;
  private boolean blinkVisible = false;
  /**
   * Each blinker tick flips the current time label between visible and invisible, so it blinks
   * while paused.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Runs on the seek bar's message queue and posts itself again every 1000 ms while the service is
   * playing. It stops on its own when the service or seek bar is gone; onStop nulls seekBar. A
   * position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService == null) {
        return;
      }

      if (Audio539270.this.seekBar == null) {
        return;
      }

      int positionMillisecs = audioService.getCurrentPosition();
      if (positionMillisecs != -1) {
        Audio539270.this.seekBar.setProgress(positionMillisecs);
        Audio539270.this.setCurrentTimeText(TimeFormat.format(positionMillisecs));
      }
      else {
        Audio539270.this.seekBar.setProgress(positionMillisecs);
        Audio539270.this.setCurrentTimeText("0:00");
      }
      if (audioService.isPlaying()) {
        Audio539270.this.seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void stopBlinking() {
    if (blinker != null) {
      if (currentTimeView != null) {
        // The label is forced visible again, so a stop in mid-blink never leaves the time hidden.
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Finds the seek bar if needed and returns it and the time label to zero; the Stopped broadcast
   * uses it.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void updateIndicators() {
    // Both indicators are redrawn from the saved modes, so they match what the menu shows.
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = findViewById(R.id.indicator_shuffle);
    if (button != null) {
      // Sequential is drawn in inactiveColor and shuffle in normalColor.
      switch (shuffleMode) {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      // SHUFFLE keeps whatever drawable is set and only switches to normalColor.
      case SHUFFLE:
        button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView image = findViewById(R.id.indicator_repeat);
    if (image != null) {
      switch (repeatMode) {
      case ONE_TRACK:
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        // The second setColorFilter call replaces the first, so the icon ends up in normalColor,
        // like ONE_TRACK but with the plain repeat icon.
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        break;
      case OFF:
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Applies the shuffle mode to this playlist and the service's playlist, saves it and optionally shows a toast.
   *
   * @param shuffleMode new shuffle mode
   * @param toastMessage message to show, or null
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      // Each switch to SHUFFLE reshuffles this list again, even when it was already shuffled.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist boundPlaylist = null;
    if (audioService != null) {
      boundPlaylist = audioService.getPlaylist();
    }
    if (boundPlaylist != null) {
      boundPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          // The service's list is reshuffled only when its order differs from this list's. When
          // both are the same instance, the shuffle just done here already applies.
          if (!boundPlaylist.hasSameOrder(playlist)) {
            boundPlaylist.shuffle();
          }
        }
        else {
          boundPlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // commit writes synchronously, so getShuffleMode sees the new value straight away.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    // The service is updated through its setter and this playlist through its field; both happen
    // before the choice is saved.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);

    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    // Code 50 comes from requestSettingsPermission. If the grant now holds and a request is
    // pending, setAsSound continues, and it may still ask for storage permission; otherwise the
    // pending pair is cleared.
    case 50:
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setAsSound(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
      break;

    default:
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Request codes 1–3 equal the sound type that setAsSound passed, and the track comes from
   * pendingTrackIndex. The pending pair is cleared afterwards for every code, including those left
   * to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
    case 1: {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    }
    case 2: {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    }
    case 3: {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    }
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * The pair is stored first, since a permission request answers later. Without storage
   * permission, the user either sees an explanation or is asked directly, with the sound type as
   * request code. With it, 1 maps to ringtone, 2 to notification and 3 to alarm, and the pair is
   * cleared.
   */
  private void setAsSound(int soundType, int index) {
    pendingRequestCode = soundType;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this,
                                          android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(
        this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio539270.this,
                                                         new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                         pendingRequestCode);
                return;
              case DialogInterface.BUTTON_NEGATIVE:
                break;
              default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                 soundType);
      }
    }
    else {
      switch (pendingRequestCode) {
      case 1:
        setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * The checks run in order: storage mounted, playlist present, valid index, not a live stream,
   * and telephony when setting a ringtone. Passing all of them starts SetRingtoneService with the
   * item, the playlist folder and the type, and its outcome comes back as a broadcast to
   * SetRingtoneReceiver.
   */
  private void setRingtoneOfType(int index, int type) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist != null) {
      AudioItem selectedItem = null;
      if (playlist.isValidIndex(index)) {
        selectedItem = playlist.getItem(index);
      }

      if (selectedItem != null) {
        if (selectedItem.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                         getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          return;
        }
        // If the type is ringtone, make sure the device has telephony
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                         Toast.LENGTH_LONG).show();
          return;
        }

        Intent setIntent = new Intent(this, SetRingtoneService.class);
        setIntent.putExtra("com.mivorio.dev546104.app980555.SetRingtoneService.AUDIO_ITEM", selectedItem);
        setIntent.putExtra("com.mivorio.dev546104.app980555.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setIntent.putExtra("com.mivorio.dev546104.app980555.SetRingtoneService.RINGTONE_TYPE", type);
        // Start the service
        startService(setIntent);
      }
      else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Throws for anything but the three RingtoneManager types; setRingtoneOfType, its only caller
   * here, passes only those.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int nameResId;
    switch (ringtoneType) {
    case RingtoneManager.TYPE_RINGTONE:
      nameResId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_ALARM:
      nameResId = R.string.alarm_sound;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      nameResId = R.string.notification_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(nameResId);
  }

  /**
   * Empty or null messages are ignored. The single Toast is created lazily with empty text and
   * then reused.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * The text is stored even when no title view exists, so onSaveInstanceState can still save it.
   */
  private void setTitleText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Finds the seek bar again on every call. While the service holds this list, the seek bar is
   * enabled: its max is the duration, the position and both times are set, the title comes from
   * the service if unset, and the progress updater starts while playing. Otherwise everything
   * resets to zero and no_track, and the list is redrawn.
   */
  private void refreshPlaybackUi() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasCurrentTrack()) {
          seekBar.setMax(audioService.getDuration());

          // Show the service's text if the title is empty or set to no track
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTitleText(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormat.format(duration));
          }
          else {
            setTotalTimeText("0:00");
          }

          // If we should be playing, start the progress updater
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        // A new listener replaces the old one on each call. Only user drags seek, and only while
        // the service still holds this list.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormat.format(progress));
              }
            }
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");

        setTitleText(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The pause button is shown only when playback is running on this list; otherwise play is shown.
   * Exactly one of the two is visible.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    if (isPlaying && isPlayingThisPlaylist()) {
      isPlaying = true;
    }
    else {
      isPlaying = false;
    }

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver turns the
   * latter into an expand.
   */
  private void loadPlaylist(long maxAgeMilliSecs) {
    // Load the saved playlist if it isn't older than the given age
    Intent intent = new Intent("com.mivorio.dev546104.app980555.Audio539270.PlaylistManager.action.LOAD", null,
                               Audio539270.this, Audio539270_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILENAME", Audio539270_PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
  }

  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev546104.app980555.Audio539270.PlaylistManager.action.EXPAND", null,
                               getApplicationContext(), Audio539270_PlaylistManager.class);

    // The manager gets an empty list carrying the id, modes and owner class through the static
    // setCurrentPlaylist. The intent adds four resource array ids and asks for a save after
    // expanding.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = Audio539270_PLAYLISTS_GUID;
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();

    Audio539270_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio539270_track_files);
    intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio539270_track_titles);
    intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio539270_track_descriptions);
    intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio539270_track_types);
    intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILENAME", Audio539270_PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner runs until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, stops it.
    startRefreshSpinner();
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev546104.app980555.Audio539270.PlaylistManager.action.SAVE", null,
                               Audio539270.this, Audio539270_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILENAME", Audio539270_PLAYLIST_FILENAME);
    // The list is handed over through the static setter before the service starts, so the manager
    // saves this exact instance.
    Audio539270_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Set by onServiceConnected and cleared in onDestroy; most handlers test it for null before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Assigned in onCreate, so it exists before onStart registers the receivers with it.
   */
  private LocalBroadcastManager broadcastManager;
  private AudioCacheService cacheService;

  /**
   * Broadcasts are ignored unless the service holds this list. STATE_CHANGED updates the buttons,
   * title, seek bar and blinker, then redraws the rows. POSITION_CHANGED moves the seek bar,
   * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      // Only react to the service while it plays this playlist
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev546104.app980555.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.STATE");
        intent.getIntExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);

        // The state extra must name a PlaybackState constant; valueOf throws on any other string.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();

            break;

          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();

            // A stopped service blanks the title unless it already shows no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev546104.app980555.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // Get the new play position
          int seekPos =
            intent.getIntExtra("com.mivorio.dev546104.app980555.extra.SEEK_POSITION", 0);
          // Set the seek bar to the new position
          seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormat.format(seekPos));
        }
      }
      else if ("com.mivorio.dev546104.app980555.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. Real text is blanked while the service is stopped and the
        // title shows something other than no_track.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else {
          if (audioService != null &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTitleText(text);

      }
      else if ("com.mivorio.dev546104.app980555.broadcast.TRACK_CHANGED".equals(action)) {
        // Track changes are shown through the state broadcasts
      }
      else if ("com.mivorio.dev546104.app980555.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTitleText(errorMessage);
        }
      }
    }
  }


  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * Loaded and expanded lists replace the playlist field, keep the saved modes, and are synced
   * with the service and shown. A missing saved list triggers an expand, and an expanding error
   * stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev546104.app980555.Audio539270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // && binds tighter than ||, so this reads !(service null || (service list non-null && not
        // the same list)). No service gives false. A service without a list, or one holding the
        // old list, gives true. It is worked out before the playlist field is replaced.
        boolean isCurrentPlaylist = !(audioService == null
                                      || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio539270_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          setupRecycler();

          // Show the indicator states
          updateIndicators();
          // The loaded list is saved again with the modes just applied.
          savePlaylist();
          if (isCurrentPlaylist) {
            // isCurrentPlaylist is true only when audioService is non-null, so the call cannot
            // meet a null service.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          refreshPlaybackUi();

          // Start blinker if we're paused
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      }
      else if ("com.mivorio.dev546104.app980555.Audio539270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action)) {
        // No saved playlist, so build it again
        expandPlaylist();
      }
      else if ("com.mivorio.dev546104.app980555.Audio539270.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action)) {
        // Same steps as a load, except nothing is saved here, because the manager was asked to
        // save after expanding, and the controls are not refreshed. The spinner stops even when no
        // list came back.
        boolean isCurrentPlaylist = !(audioService == null
                                      || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio539270_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupRecycler();

          // Show the indicator states
          updateIndicators();
          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshSpinner();
      }
      else if ("com.mivorio.dev546104.app980555.Audio539270.PlaylistManager.broadcast.PLAYLIST_SAVED"
        .equals(action)) {
        // Nothing to do once the playlist is saved
      }
      else if ("com.mivorio.dev546104.app980555.Audio539270.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // The status extra must name a PlaylistStatus constant; statuses other than
          // ERROR_EXPANDING are ignored.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              // Stop the spinner
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Registered in onStart for the two SetRingtoneService actions; neither of them changes the
   * screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev546104.app980555.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing is shown when the sound was set
      }
      else if ("com.mivorio.dev546104.app980555.SetRingtoneService.ERROR".equals(action)) {
        // Errors are not shown
      }
    }
  }

}
