/*
 * Runs a music player screen. It lists tracks in a RecyclerView, mirrors the state of a bound
 * AudioService in a control bar, and sends play, pause, stop, skip and seek requests to that
 * service as intents. The list is built straight from resource arrays, or, when it is expandable,
 * it is loaded, expanded and saved by Audio539264_PlaylistManager in the background, which answers
 * through local broadcasts that PlaylistManagerReceiver applies. AudioServiceReceiver turns the
 * service's state, position and title broadcasts into UI changes, but only while the service plays
 * this screen's list, and a one-second poll moves the seek bar during playback. A second binding,
 * to AudioCacheService, backs the long-press menu for downloads, cache removal and position
 * resets, and that menu also sets ringtone, notification and alarm sounds after a settings and a
 * storage permission step. Services are bound and receivers registered in onStart and released in
 * onStop, so any callback may find the service null.
 */
package com.mivorio.dev546104.app980555;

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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

/**
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * long-press handler, which is why setupPlaylistList passes this three times when it builds the
 * adapter.
 */
public class Audio539264 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
     * can be reached, passing the "material" tag.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    private static boolean enabled = true;

    /**
     * Obtained in onCreate. All three receivers register with it, so they only hear broadcasts
     * sent inside this app's process and never system-wide ones.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop, so a null field means not registered and a second onStart
     * cannot register twice.
     */
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;

    /**
     * Hold the sound type (one of MNU_SET_RINGTONE, MNU_SET_NOTIFICATION_SOUND or
     * MNU_SET_ALARM_SOUND) and the track position while a permission step is outstanding; -1 in
     * both means nothing is pending. The type also serves as the runtime permission request code,
     * so onRequestPermissionsResult can tell which sound to set.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Group ids for long-press menu entries. The entry's item id carries the row position, and
     * onContextItemSelected switches on the group to choose the action.
     */
    private static final int MNU_SET_RINGTONE = 1;
    private static final int MNU_SET_NOTIFICATION_SOUND = 2;
    private static final int MNU_SET_ALARM_SOUND = 3;
    private static final int MNU_SHARE_TRACK = 4;
    private static final int MNU_SEGMENT_INFO = 6;

    /**
     * More groups handled by onContextItemSelected, for caching and per-track playback; STREAM and
     * PODCAST both simply call playTrack.
     */
    private static final int MNU_CACHE_STREAM = 11;
    private static final int MNU_CACHE_DOWNLOAD = 12;
    private static final int MNU_CACHE_PIN = 13;
    private static final int MNU_PLAY_AS_STREAM = 14;
    private static final int MNU_PLAY_AS_PODCAST = 15;
    private static final int MNU_PAUSE_FILE = 16;
    private static final int MNU_STOP_FILE = 17;
    private static final int MNU_STOP_AND_RESET_FILE = 18;
    private static final int MNU_CACHE_REMOVE = 19;

    /**
     * Ids for the managed-dialog API: onCreateDialog builds each dialog once, and onPrepareDialog
     * refills it every time showDialog is called for that id.
     */
    private static final int DILOG_SHOW_TRACK_INFO = 2;
    private static final int DILOG_GETTING_TRACK_INFO = 3;

    /**
     * Inflated in onCreateDialog for DILOG_SHOW_TRACK_INFO; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Last text passed to setTrackTitle, kept even when the view is not found and saved across
     * recreation. The receivers compare it with the no_track string to decide whether a stopped
     * player should blank the title.
     */
    private String statusText;

    // For restoring track info dialog
    boolean showingTrackInfo;

    /**
     * Uri compared by isNewHtml: a live stream whose uri equals it gets no metadata fetch. Saved
     * in the instance state; volatile so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable is true when the resource arrays describe a list the manager must expand;
     * it decides whether onStop saves and onRestart reloads or re-expands. startFromBeginning asks
     * the connect and list-setup paths to play track 0; onCreate sets it false.
     */
    private boolean playlistExpandable;
    private boolean startFromBeginning;

    private boolean retainedInstance;

    /**
     * This screen's list. When the service already holds an equal list, this field is pointed at
     * the service's own object, so later changes made here also reach the service.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. serviceBinding marks
     * that bindService was called and is what onStop checks before unbinding; serviceBound marks a
     * live connection and decides whether playTrack must bind.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private StreamMode playerType = StreamMode.STREAM;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;

    /**
     * Both start the same; applyToolbarTheme replaces them with the toolbar theme's primary and
     * secondary text colors. The indicators use the normal color for an active mode and the
     * inactive one for off.
     */
    private int normalIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;

    /**
     * Flipped on every blinker tick; a tick shows the time label when this is true and hides it
     * when false, then inverts it, so the label alternates each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it from metadata
     * callbacks run on the main thread, where dialogs may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Reused by showToast so a new message replaces the text of the toast already on screen
     * instead of queuing another toast behind it.
     */
    private Toast toast = null;

    /**
     * Switch long-press entries on or off; each is checked both when the menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Track position from the launching intent's AutoPlayTrack extra, or -1 for none. It is
     * consumed by whichever runs first with a connected service: onServiceConnected or
     * setupPlaylistList.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * True when a refresh spinner was requested before the menu existed; onCreateOptionsMenu then
     * shows it. Saved in the instance state so a rotation during expansion keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh entry, or null until the menu is built and whenever the entry was removed
     * because the list is not expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh entry in the toolbar menu; set for expandable lists in onCreate.
     */
    private boolean needRefreshAction;

    /**
     * Track-info state: the item whose metadata is being fetched, the strings shown in the info
     * dialog, the running fetch task and the dialog's scroll offset. All but metadataTask are
     * saved in onSaveInstanceState, so a rotation can reopen the same dialog or restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    MetadataTask metadataTask;
    int trackInfoScrollY;

    /**
     * Connection for the audio service. On connect it adopts or hands over the list, starts any
     * pending autoplay and refreshes the controls and indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // now that the audio item service is connected, we can interact with it
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Marks the connection live; onStop still relies on serviceBinding, not on this flag,
            // to decide whether to unbind.
            serviceBound = true;

            // Refreshes the control bar first; while this screen has no list yet, it shows the
            // idle no_track state.
            refreshPlaybackUi();

            if (audioService != null) {
                // Blinking applies only when the paused track belongs to this screen's list.
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // Blink the current time while paused
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Three outcomes: the service holds an equal list, so this screen adopts the service's
            // object and play state; the service holds no list or an empty one, so it receives
            // this screen's; or it holds a different list, which is left playing untouched.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameList(servicePlaylist)) {
                            // Get the playlist from the audio item service, which might have a different play state from the one we set
                            playlist = servicePlaylist;
                            // After each hand-over of lists the service's startPosition is set to
                            // 0 and resume is switched off, as at every setPlaylist in this class.
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Reset the service player
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                    }

                    // A track requested by the launching intent wins over startFromBeginning. Both
                    // are cleared once used, so a later reconnect, after onStop and onStart, does
                    // not start playback again.
                    if (pendingAutoPlayTrack >= 0) {
                        playTrack(pendingAutoPlayTrack);
                        pendingAutoPlayTrack = -1;
                        startFromBeginning = false;
                    } else if (startFromBeginning) {
                        playTrack(0);
                        startFromBeginning = false;
                    }
                }
            }
            // Indicators are refreshed last; getShuffleMode and getRepeatMode read the stored
            // preferences first and fall back to the list and then the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Called when the service's process goes away unexpectedly; serviceBinding stays true,
            // so onStop still unbinds the connection.
            serviceBound = false;
        }

    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Connection for the cache service, which serves the long-press download, cancel, reset and
     * delete entries and is read by CacheUpdateTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // now that the audio download mgr is connected, we can interact with it
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Runs on every connection, so the file switch and the merge are repeated each time
            // onStart binds the cache service.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio539264_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The listener reference is dropped with the connection.
            cacheServiceListener = null;
        }
    };
    private AudioCacheLink cacheServiceListener;

    private CacheUpdateTask cacheTask;

    /**
     * Each tick toggles the current-time label between visible and invisible. showCurrentTimeLabel
     * stops the timer and forces the label visible again, so the label never stays hidden after
     * playback resumes.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(TextView.VISIBLE);
                } else {
                    currentTimeView.setVisibility(TextView.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Applies results from Audio539264_PlaylistManager. The manager hands the list over through
     * its static current-playlist slot, read with getCurrentPlaylist, not inside the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service follows the new list only if it
                // held no list or one equal to this screen's old list, so a different list being
                // played elsewhere is not taken over.
                boolean matchesService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameList(playlist)) {
                        matchesService = true;
                    } else {
                        matchesService = false;
                    }
                }

                // Modes are read before the swap so the loaded list keeps the user's current
                // shuffle and repeat settings instead of whatever was stored with it.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio539264_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Keeps the service's place when it already plays an equal list; see
                    // syncServicePlaylist.
                    syncServicePlaylist(playlist);

                    // Puts the new list in the adapter, restores the scroll position and may start
                    // a pending autoplay.
                    setupPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through the manager straight away; savePlaylist
                    // also makes it the manager's current list.
                    savePlaylist();
                    // Repeats the hand-over for a service that held no list or this screen's old
                    // list, and resets startPosition with it.
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Control bar and blinking are refreshed as in onServiceConnected, since the
                    // service may be paused on this very list.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            // Blink the current time while paused
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no usable saved list, for example one older than the allowed
                // age, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list but without saving here, since
                // expandPlaylist already asks the manager to save after expanding; the spinner is
                // hidden at the end whether or not a list arrived.
                boolean matchesService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameList(playlist)) {
                        matchesService = true;
                    } else {
                        matchesService = false;
                    }
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio539264_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    setupPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshButton();
            } else if ("com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException on a name that is not a PlaylistStatus
                // constant, so the manager must send one of those names. Only an expansion error
                // changes the UI, by removing the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded list to the service while keeping the service's place in it. A service
     * that holds a different list is left as it is and receives nothing; a service with no list
     * simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (servicePlaylist.isSameInstance(playlist) == false) {
                    // Do our best to keep playback position as it was in the old list
                    if (servicePlaylist.isSameList(newPlaylist) == false) {
                        return;
                    }
                    // The service list's index is kept only if the new list holds there the item
                    // the service is actually playing. Otherwise the item is looked up in the new
                    // list, first as an item and then by uri. Example: the service item is entry 3
                    // of the old list and entry 5 of the new one, so the new list moves to 5.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 ||
                        AudioItem.areSameTrack(newPlaylist.getItem(serviceIndex), audioService.getCurrentItem()) == false) {

                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceIndex = newPlaylist.indexOf(item);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // Don't lose play state
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Assign the new playlist
            audioService.setPlaylist(newPlaylist);
            // Every setPlaylist in this class is followed by resetting startPosition. Keep the
            // pair together.
            audioService.startPosition = 0;
        }
    }

    /**
     * Turns the service's broadcasts into UI changes. Every broadcast is ignored while the service
     * plays some other list, so playback started from another screen does not repaint this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist() == false) {
                return;
            }
            if ("com.mivorio.dev546104.app980555.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws on a missing or unknown state name, so a STATE_CHANGED broadcast
                // must carry a PlaybackState constant name.
                String stateText = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // refreshPlaybackUi re-reads duration and position and starts the one-second
                    // poll; showCurrentTimeLabel ends any pause blinking.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        break;

                    // The title is taken straight from the service, and the bar and clock restart
                    // at zero for the track being prepared.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // seekBar is looked up again because onStop clears it. The title is blanked
                    // unless it already reads no_track, so a stopped player keeps no stale track
                    // name while the idle message stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTimeLabel();
                        if (statusText != null &&
                            statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    // Only the buttons change; the bar and clock keep the paused position, which
                    // the blinker then flashes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the clock while paused
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update track item icon
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app980555.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and clock to the pushed position, in the same units as
                // getDuration, which sets the bar's max; a broadcast without the extra shows 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app980555.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev546104.app980555.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, incoming text is
                // replaced by an empty title, except when the title currently reads no_track or
                // was never set, in which case the text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                        statusText.equals(getString(R.string.no_track)) == false) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev546104.app980555.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Polls the service once a second while it plays. Each run reschedules itself through the seek
     * bar only if playback continues, so the loop ends on its own after a pause or stop.
     * refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();
            // -1 from getCurrentPosition shows 0:00 on the clock.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Rinse and repeat
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Records the text in statusText even when the view is missing, so it can be saved and
     * compared later; the view is looked up on first use and cached until onStop or playTrack
     * clears it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Same lookup-on-first-use pattern as setTrackTitle, for the elapsed-time label;
     * setTotalTimeText below does the same for the total time.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects trackId in this screen's list, hands the list to the service and asks it to play by
     * intent, with the position as an extra. Nothing is sent when the adapter has no item there or
     * the service is not connected, though the list's current index has already moved.
     */
    private void playTrack(int trackId) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }
        AudioItem item = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(trackId);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);

            // The intent targets the connected service's own class and play action, so it works
            // for whichever service object was bound.
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev546104.app980555.extra.TRACK_INDEX", trackId);
            startService(i);

            // Reset title text so no wrong text is displayed after play button hit,
            // until back end has time to send broadcast message to update it
            trackTitleView = null;

            // When not yet bound, binding with the same intent brings the refresh through
            // onServiceConnected; otherwise the controls are refreshed at once.
            if (serviceBound == false) {
                // Start listening for updates
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Background pass over the list that reconciles the cache service's records with the files on
     * disk and with what the player is doing. It returns whether any row needs redrawing;
     * onPostExecute redraws only when not cancelled, and onStop cancels the task.
     */
    final class CacheUpdateTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needListUpdate = false;
            if (playlist != null && audioCacheService != null) {
                // Read once per run. With caching off, no file counts as present, so every cached
                // entry loses its cached flag and every DOWNLOADED entry falls back to NONE.
                boolean allowCache = CachePolicy.isCachingEnabled();
                boolean allowDownloads = CachePolicy.isAutoDownloadEnabled();

                if (audioService != null) {
                    // With the service on another list, items are compared against
                    // AudioItem.empty() instead of the service's item.
                    boolean isCurrentPlaylist = playlist.isSameList(audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // the PLAYING or STREAMING check below stops such entries whatever isCurrent
                    // says.
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    for (int i=0; i<count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String mediaUri = item.uri;
                        boolean isCurrent = item.isSameTrack(currentItem);
                        if (audioCacheService.isCached(mediaUri)) {
                            CacheItem entry = audioCacheService.getCacheItem(mediaUri);
                            // An entry flagged cached is checked against its file: if caching is
                            // off, the file name is empty or the file is gone, the flag is cleared
                            // and the row redrawn.
                            if (entry.cached) {
                                boolean isCacheFile = false;
                                if (allowCache &&
                                    audioCacheService != null &&
                                    entry.fileName != null &&
                                    entry.fileName.length() > 0) {
                                    String path = audioCacheService.getCachedPath(entry.fileName);
                                    File file = new File(path);
                                    isCacheFile = file.exists();
                                }
                                if (isCacheFile == false) {
                                    audioCacheService.setDownloaded(mediaUri, false);
                                    needListUpdate = true;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCacheFile = false;
                                if (allowCache &&
                                    audioCacheService != null &&
                                    entry.fileName != null &&
                                    entry.fileName.length() > 0) {
                                    String path = audioCacheService.getCachedPath(entry.fileName);
                                    File file = new File(path);
                                    isCacheFile = file.exists();
                                }
                                if (isCacheFile) {
                                    audioCacheService.setDownloaded(mediaUri, true);
                                } else {
                                    audioCacheService.setStatus(mediaUri, CacheItem.CacheState.NONE);
                                }
                                needListUpdate = true;
                            }

                            CacheItem.CacheState state = entry.state;
                            // Queued entries go to download only when auto-download is on and the
                            // item is remote and not a live stream. PLAYING or STREAMING marks on
                            // anything but the service's current item of this list are stale and
                            // become STOPPED.
                            if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote()) {
                                    if (item.type.isLiveStream() == false) {
                                        audioCacheService.queueDownload(item.uri);
                                    }
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                       state == CacheItem.CacheState.STREAMING) {
                                if (isCurrentPlaylist == false || isCurrent == false) {
                                    audioCacheService.setStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                    needListUpdate = true;
                                }
                            }
                        }

                        // The service's current item of this list gets its live state: STREAMING
                        // or PLAYING while playing, PAUSED while paused. Any other service state
                        // leaves the entry as it is and skips the redraw flag through continue.
                        if (isCurrentPlaylist && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(mediaUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(mediaUri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (audioService.isPaused()){
                                audioCacheService.setStatus(mediaUri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            needListUpdate = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run. A cached entry whose file exists
                    // is skipped, and entries that are neither cached nor DOWNLOADED are skipped;
                    // play states are left alone.
                    int count = playlist.size();
                    for (int i=0; i<count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String mediaUri = item.uri;
                        if (audioCacheService.isCached(mediaUri)) {
                            CacheItem entry = audioCacheService.getCacheItem(mediaUri);
                            if (entry.cached) {
                                boolean isCacheFile = false;
                                if (allowCache &&
                                    audioCacheService != null &&
                                    entry.fileName != null &&
                                    entry.fileName.length() > 0) {
                                    String path = audioCacheService.getCachedPath(entry.fileName);
                                    File file = new File(path);
                                    isCacheFile = file.exists();
                                }
                                if (isCacheFile == false) {
                                    audioCacheService.setDownloaded(mediaUri, false);
                                } else {
                                    continue;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCacheFile = false;
                                if (allowCache &&
                                        audioCacheService != null &&
                                        entry.fileName != null &&
                                        entry.fileName.length() > 0) {
                                    String path = audioCacheService.getCachedPath(entry.fileName);
                                    File file = new File(path);
                                    isCacheFile = file.exists();
                                }
                                if (isCacheFile) {
                                    audioCacheService.setDownloaded(mediaUri, true);
                                } else {
                                    audioCacheService.setStatus(mediaUri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            needListUpdate = true;
                        }
                    }
                }
            }
            return needListUpdate;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground; it is false when there is no list or no cache
            // service.
            Boolean needListUpdate = (Boolean)result;
            if (isCancelled() == false && needListUpdate) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Stops the blinking and makes the label visible. Nothing happens if the label was never
     * looked up, because the currentTimeView check guards both steps.
     */
    private void showCurrentTimeLabel() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();

                // If the view was hidden, make sure it is visible
                currentTimeView.setVisibility(TextView.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds the control bar from the service. With this screen's list playing, it sets the
     * bar's range to the duration, the clock, the total time and seeking; otherwise it disables
     * the bar, zeroes both clocks, shows no_track and redraws the list. The bar is looked up on
     * each call, since onStop clears the cached one.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                int duration;

                seekBar.setEnabled(true);

                // Without a current track the bar stays enabled and is moved to 0.
                if (audioService.hasCurrentTrack()) {
                    duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // Update to current item info unless something got set already
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    // -1 from getDuration shows 0:00 as the total.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Kick start our periodic poll
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    duration = 0;
                    seekBar.setProgress(duration);
                }

                // A new listener is installed on every refresh. Only user drags act: they seek the
                // service only while it plays this list, and the clock follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    // Send player there
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }

                                        // Update the current time view
                                        setCurrentTimeText(TimeFormat.format(progress));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                });

                // Buttons follow isPlaying; updatePlayPauseButtons repeats the same-list check.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                showCurrentTimeLabel();

                // Redraws the rows so they reflect that this list is not the one playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only with a connected service whose list isSameList as this screen's; false whenever
     * either is null. The receivers, seeking, the control bar and the pause and stop entries all
     * depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameList(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Pause shows only while playing and the service's list is this one; otherwise play shows.
     * When both buttons are found, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Last swatch color from the toolbar, painted as the controls' background.
     */
    private int toolbarColor;
    /**
     * Bundle keys for onSaveInstanceState and onCreate. The strings must stay the same, or state
     * saved before a process restart is not found when the screen is recreated.
     */
    private static final String SAVE_KEY_STATUS_TEXT = "StatusText";
    private static final String SAVE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVE_KEY_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String SAVE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_KEY_TRACK_INFO_SCROLL = "TrackInfoScrollY";

    /**
     * SharedPreferences key for the first fully visible row, written by saveListPosition and read
     * by restoreListPosition.
     */
    private static final String SAVE_KEY_LIST_INDEX = "listIndex";

    /**
     * Keys for the refresh spinner, the refresh entry and the expandable flag, so a rotation
     * during expansion keeps the menu and spinner as they were.
     */
    private static final String SAVE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * -1 means the app title has not been read yet.
     */
    int appTitleRes = -1;

    /**
     * Inflates the controls, wires the buttons, restores dialog and menu state, then picks where
     * the list comes from. A fixed list is built at once; an expandable one is requested from the
     * manager and arrives later in PlaylistManagerReceiver. If the manager is already busy,
     * nothing is requested and its broadcast supplies the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio539264_activity_title);

        ViewStub viewStub;
        viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            // NO_ID as inflated id leaves the inflated view with the id from its own layout.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
        // buttons only need listeners.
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

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Many methods use recyclerView without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = findViewById(R.id.recycler);

        // A fixed size lets RecyclerView skip resizing itself when its rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleRes == -1) {
            appTitleRes = AppBranding.getTitleRes(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the dialog state. A non-null pending item means a metadata fetch was running,
        // which below removes the one-day allowance for the saved list.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_KEY_SHOWING_TRACK_INFO, false);
            lastBadHtml = savedInstanceState.getString(SAVE_KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(SAVE_KEY_TRACK_INFO_ITEM);
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_KEY_TRACK_INFO_SCROLL, 0);

            // The saved title is shown at once, before any service or list exists.
            statusText = savedInstanceState.getString(SAVE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(SAVE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay; the value is consumed in onServiceConnected or
            // setupPlaylistList.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startFromBeginning = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file with a
        // maximum age of one day. A fixed playlist is built straight from the resource arrays.
        if (Audio539264_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio539264_track_types, R.array.Audio539264_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    // If we're restoring a metadata search dialog, don't wait
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // builder.id is the same string expandPlaylist uses, so both ways of building the
                // list describe it under one id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio539264/playlist_4";
                builder = builder.loadTracks(this, R.array.Audio539264_track_files, R.array.Audio539264_track_titles, R.array.Audio539264_track_descriptions, R.array.Audio539264_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                setupPlaylistList();
            }
        } else {
            // While the manager is busy, its broadcast supplies the list. On a fresh start the
            // flags are computed here; after recreation they come from the bundle. The spinner
            // appears only during an expansion, not during a plain load.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio539264_track_types, R.array.Audio539264_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio539264_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 makes applyToolbarTheme take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int textRgb) {
        if (rgb != -1) {
            toolbarColor = rgb;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textRgb);
    }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Runs before each showing of a managed dialog. For the info dialog, it fills each row from
     * the trackInfo fields and hides the heading, divider and text of any empty row. For the
     * progress dialog, it starts the metadata fetch that will replace the dialog, so the fetch
     * starts whenever that dialog is shown, including when it is restored after a rotation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DILOG_SHOW_TRACK_INFO) {
            // With showingTrackInfo false, the view keeps its previous contents.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        // An empty title falls back to track_has_no_title instead of hiding the
                        // row; the artist, album, year, trackInfoShoutcast and description rows
                        // below are hidden when empty.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Posted so the scroll happens after the new text is laid out;
                            // scrolling at once could be clamped to the old content height.
                            // trackInfoScrollY holds the offset saved before a rotation, or 0 for
                            // a new dialog.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DILOG_GETTING_TRACK_INFO) {
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream is fetched only when its uri differs from lastBadHtml. Otherwise
                // the info dialog opens with LoadedItem.empty() and shows only the title and
                // description.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        // Save this in case we get orientation changes
                        pendingTrackInfoItem = item;

                        // Set up callback
                        ItemLoadCallback callback = new ItemLoadCallback(this, item);

                        // Get metadata
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        // Kept in metadataTask so the progress dialog's cancel and onDestroy can
                        // stop the task.
                        metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, LoadedItem.empty());
                    }
                } else {
                    // Save this in case we get orientation changes
                    pendingTrackInfoItem = item;

                    // Set up callback
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);

                    // Get metadata
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try {
                            String trackUri = item.uri;
                            // Asset tracks are relative to the playlist folder when one is set.
                            // Folder "music" and uri "a.mp3" open "music/a.mp3". Before a recreated
                            // screen has its list back, the folder is that of the list's id.
                            String playlistBaseUri = playlist != null ? playlist.folder : "Audio539264";
                            // A null or empty folder leaves the uri as it is.
                            if (playlistBaseUri != null && "".equals(playlistBaseUri) == false) {
                                trackUri = playlistBaseUri + "/" + trackUri;
                            }
                            // openFd throws IOException for a missing asset, and for an asset
                            // stored compressed, since only uncompressed assets have a file
                            // descriptor.
                            assetTask.execute(getAssets().openFd(trackUri));
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and a ResetAudioRunnable for
                            // the item is posted to the main handler.
                            e.printStackTrace();

                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ResetAudioRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        metadataTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // No item to fetch; a TrackInfoErrorRunnable is posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Builds the toolbar menu. Share is pinned as an action or removed; refresh is kept only when
     * needRefreshAction is set and is remembered in refreshMenuItem; a spinner requested earlier
     * through showRefreshButton is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Always show the share button
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // startProgressWhenReady was set while no menu item existed; showRefreshButton now
            // attaches the spinner and clears the flag.
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the current modes each time the menu opens, so the check
     * marks follow changes made through the indicator buttons too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            Menu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = null;
                switch (mode) {
                    case SEQUENTIAL:
                        item = submenu.findItem(R.id.shuffle_mode_off);
                        break;

                    // SHUFFLE and any other mode both check shuffle_mode_on.
                    case SHUFFLE:
                    default:
                        item = submenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            Menu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                item = null;
                switch (mode) {
                    case ONE_TRACK:
                        item = submenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        item = submenu.findItem(R.id.repeat_mode_all);
                        break;

                    // OFF and any other mode both check repeat_mode_off.
                    case OFF:
                    default:
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * dealtWith false passes the item on to the superclass. Repeat entries need a list; shuffle
     * entries act and are then also passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean dealtWith = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls only when the service plays this list and is not stopped; otherwise a
                // toast says there is no current track. audioService is known non-null here
                // because isPlayingCurrentPlaylist checked it.
                if (isPlayingCurrentPlaylist() && !audioService.isStopped()) layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    dealtWith = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    dealtWith = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    dealtWith = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                dealtWith = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                dealtWith = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            // saveListPosition runs first so the scroll position survives the list's replacement;
            // expandPlaylist rebuilds the list from resources and shows the spinner.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The text comes from the service's now-playing title plus a shareable uri when a
            // track is loaded, else from this list's current item, else a generic line naming the
            // app. Example: title "Song" with a shareable link gives listening_to("Song"), a
            // space, then the uri.
            case R.id.share:
                {
                    String nowPlayingText = "";
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String trackTitleText = audioService.getNowPlayingText();
                        if (trackTitleText != null && trackTitleText.length() > 0 &&
                            trackTitleText.equals(getString(R.string.no_track)) == false) {
                            nowPlayingText = getString(R.string.listening_to, trackTitleText);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.isShareableLink()) {
                                if (nowPlayingText.length() > 0) {
                                    nowPlayingText += " ";
                                }
                                nowPlayingText += currentItem.uri;
                            }
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(currentItem);
                    }
                    if (nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.listening_to, AppBranding.getAppName(this, appTitleRes));
                    }

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(intent);
                }
                break;

            default:
                dealtWith = false;
                break;
        }

        return dealtWith || super.onOptionsItemSelected(item);
    }

    /**
     * The group id picks the action, and the item id is the row position set in
     * onCreateItemContextMenu; an item id of -1 goes to the superclass. Each handled group returns
     * true, even if its checks made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int trackId = item.getItemId();

        if (trackId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {
            case MNU_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Changing system sounds needs the write-settings grant first. Without it, the
                    // user is sent to the settings screen and the choice resumes in
                    // onActivityResult.
                    if (canWriteSettings()) {
                        applySoundTypeWithPermission(MNU_SET_RINGTONE, trackId);
                    } else {
                        requestWriteSettingsPermission(MNU_SET_RINGTONE, trackId);
                    }
                }
                break;

            case MNU_SET_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundTypeWithPermission(MNU_SET_NOTIFICATION_SOUND, trackId);
                    } else {
                        requestWriteSettingsPermission(MNU_SET_NOTIFICATION_SOUND, trackId);
                    }
                }
                break;

            case MNU_SET_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundTypeWithPermission(MNU_SET_ALARM_SOUND, trackId);
                    } else {
                        requestWriteSettingsPermission(MNU_SET_ALARM_SOUND, trackId);
                    }
                }
                break;

            // Shares the chosen row's text; a missing list or item shows a toast instead.
            case MNU_SHARE_TRACK:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackId);
                        if (selectedItem != null) {
                            String nowPlayingText = getNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppBranding.getAppName(this, appTitleRes));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Stores the item and opens the progress dialog; onPrepareDialog then starts the
            // fetch.
            case MNU_SEGMENT_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackId);
                    if (selectedItem != null) {
                        pendingTrackInfoItem = selectedItem;
                        showDialog(DILOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Downloads a remote track that is not a live stream, then plays it. The cache service
            // receives the play request as a PendingIntent that carries the track position, list
            // id, manager prefix, optional title, and a nested PendingIntent asking the manager to
            // load the saved list.
            case MNU_CACHE_STREAM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null && audioItem.isRemote() && audioItem.type.isLiveStream() == false) {
                        // Each PendingIntent gets its own code from RequestCodes.next(). With
                        // flags 0, an equal intent under the same code would return the existing
                        // PendingIntent, whose extras are kept.
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev546104.app980555.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app980555.extra.TRACK_INDEX", trackId);
                        playIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        String prefix = Audio539264_PlaylistManager.getPackagePrefix();
                        playIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (trackTitle != null && trackTitle.isEmpty() == false) {
                            playIntent.putExtra("com.mivorio.dev546104.app980555.extra.TITLE", trackTitle);
                        }

                        Intent managerIntent = Audio539264_PlaylistManager.createLoadIntent(this, "Audio539264_playlist.json");
                        PendingIntent managerPending = PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0);
                        playIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYLIST_LOAD_INTENT", managerPending);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // Goes to the bound cache service directly, or by a DOWNLOAD intent
                            // with the autoplay extras when unbound.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent i = new Intent("com.mivorio.dev546104.app980555.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without playback. When the cache service is unbound, the request
            // goes by intent with AUTOPLAY false.
            case MNU_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null && audioItem.isRemote() && audioItem.type.isLiveStream() == false) {
                        Intent cacheIntent;
                        if (audioCacheService == null) {
                            cacheIntent = new Intent("com.mivorio.dev546104.app980555.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancels any download in progress for the item's uri; it needs the cache service
            // bound.
            case MNU_CACHE_PIN:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Deletes the cached copy, directly or by a DELETE intent when the cache service is
            // unbound.
            case MNU_CACHE_REMOVE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null) {
                        Intent cacheIntent;
                        if (audioCacheService == null) {
                            cacheIntent = new Intent("com.mivorio.dev546104.app980555.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI", audioItem.uri);

                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;

            // Both play the track at once through playTrack.
            case MNU_PLAY_AS_STREAM:
            case MNU_PLAY_AS_PODCAST:
                playTrack(trackId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row the service is playing from this list; other rows
            // do nothing but still count as handled.
            case MNU_PAUSE_FILE:
                if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackId)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case MNU_STOP_FILE:
                if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackId)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            // For the playing row, the player seeks to 0 and the saved cache position is zeroed;
            // for other rows only the saved position is zeroed, which needs the cache service. The
            // list is redrawn only when something changed.
            case MNU_STOP_AND_RESET_FILE:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        handled = true;

                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getTrackUri(trackId), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getTrackUri(trackId), 0);
                            handled = true;
                        }
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (album, artist, year)" from the parts present, plus the uri when the item is a
     * shareable link; a titleless item uses its uri. The result is always wrapped in listening_to,
     * even when empty. Example: title "Song", artist "Band", year "1999" and no album give
     * listening_to("Song (Band, 1999)").
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;

                boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean haveYear = (trackYear != null && trackYear.length() > 0);

                nowPlayingText = trackTitle;
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlayingText += " (";
                    if (haveAlbum) {
                        nowPlayingText += trackAlbum;
                        if (haveArtist) {
                            nowPlayingText += ", " + trackArtist;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else if (haveArtist) {
                        nowPlayingText += trackArtist;
                        if (haveYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        nowPlayingText += trackYear;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.isShareableLink()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String trackFile = audioItem.uri;
                if (trackFile != null && trackFile.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second permission step, after the settings grant: storage write permission. With it, the
     * sound is set at once and the pending state cleared. Without it, a rationale dialog may come
     * first, and the request code is the sound type, so onRequestPermissionsResult knows which
     * sound to set.
     */
    private void applySoundTypeWithPermission(int requestType, int trackId) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackId;

        boolean havePermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (havePermission == false) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestType as the request code when OK is
                                        // tapped; it still holds the type stored at the top of
                                        // this method.
                                        ActivityCompat.requestPermissions(
                                                Audio539264.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // requestType must be one of the three MNU_SET_* values; any other value sets nothing
            // and just clears the pending state.
            switch (requestType) {
                case MNU_SET_RINGTONE:
                    setRingtone(trackId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MNU_SET_NOTIFICATION_SOUND:
                    setRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MNU_SET_ALARM_SOUND:
                    setRingtone(trackId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes are the MNU_SET_* values, and the track comes from pendingTrackIndex, stored
     * when the request was made. Pending state is cleared whatever the outcome, including for
     * codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MNU_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MNU_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MNU_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code for the system write-settings screen; it lies outside the MNU_SET_* range, so
     * onActivityResult can tell it apart.
     */
    private static final int REQUEST_SYSTEM_PERMISSION = 50;

    /**
     * Asks the user to confirm, then opens the platform screen for this package's write-settings
     * grant. The sound type and track wait in the pending fields until onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestType, int trackId) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackId;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.mivorio.dev546104.app980555"));
                                startActivityForResult(i, REQUEST_SYSTEM_PERMISSION);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * On return from the settings screen, the grant is checked again. If it is held and a request
     * is pending, the storage step runs next; otherwise the pending state is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
        switch (requestCode) {
            case REQUEST_SYSTEM_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        applySoundTypeWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * Checks everything before handing the job to SetRingtoneService: external storage must be
     * mounted, a list and a valid position must exist, the track must not be a live stream, and a
     * ringtone needs a phone. Each failure shows a toast and stops. The service receives the item,
     * the list folder and the ringtone type.
     */
    private void setRingtone(int trackId, int ringtoneType) {
        if (isExternalStorageMounted() == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackId)) {
                item = playlist.getItem(trackId);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (hasPhoneService() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.mivorio.dev546104.app980555.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.mivorio.dev546104.app980555.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.mivorio.dev546104.app980555.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(i);
    }

    /**
     * Only the three RingtoneManager types are valid. Anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeResourceId;
        // setRingtone only passes the three supported types, so the throw is not reached from this
        // class.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeResourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeResourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(typeResourceId);
    }

    /**
     * True only in the MEDIA_MOUNTED state; a read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only a telephony manager reporting PHONE_TYPE_NONE gives false; a missing manager counts as
     * having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Before Android M the write-settings grant did not exist and is treated as held; from M it is
     * queried through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWriteSettings = true;
        } else {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * NO_POSITION means no row is fully visible, for example in an empty list, so 0 is stored
     * instead. The play state and current index are also recorded, and commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVE_KEY_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        // Stores the play state's name and the current index beside the scroll
                        // position; the list's playerState must not be null here.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored first row, or to 0 when none was stored. setupPlaylistList calls it
     * each time a list is installed or replaced.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(SAVE_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * SHUFFLE uses the normal icon color. SEQUENTIAL and anything else use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    // SHUFFLE keeps the current image and only recolors it.
                    imageButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, then stores it under
     * PLAYLIST_MODE, which getShuffleMode reads first. The service's list is reshuffled only if
     * its order differs from this list's, so a list object shared by both is not shuffled twice.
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
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist) == false) {
                        servicePlaylist.shuffle();
                    }
                } else {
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
     * ONE_TRACK and ALL_TRACKS end with the normal color. OFF and anything else use the inactive
     * color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

                    imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat is set on the service through its setter and on this list directly, then stored under
     * REPEAT_MODE, which getRepeatMode reads first.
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
     * Named preferences that any screen opening the same name shares, unlike getPreferences in
     * saveListPosition, which belong to this activity class alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app980555.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored preference first, then this list, then the service, then SEQUENTIAL. loadShuffleMode
     * already falls back to SEQUENTIAL, so the later sources are reached only if getPrefs returns
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name, so
     * only setShuffleMode should write this key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name;
     * setRepeatMode writes the key.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }
        return repeatMode;
    }

    /**
     * -1 means take the text color from the toolbar theme; if the theme has none, the previous
     * normal color stays. The inactive color is the theme's secondary color, or equals the normal
     * one without a theme.
     */
    private void applyToolbarTheme(int textColor) {
        // A theme resource id of 0 means the toolbar theme attribute is absent. Example: with no
        // theme and a textColor of -1, normalIconColor keeps its value, and inactiveIconColor
        // becomes that same value.
        if (textColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);

                textColor = ThemeUtils.getPrimaryTextColor(toolbarThemeContext);
                normalIconColor = textColor;
            }
        } else {
            normalIconColor = textColor;
        }
        inactiveIconColor = normalIconColor;

        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(toolbarThemeContext, normalIconColor);
        }

        ImageView imageView;

        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators get the inactive color here. updateShuffleIndicator and updateRepeatIndicator
        // set the mode-specific color when they run.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Puts a ProgressBar in the refresh entry's action slot. Before the menu exists it only sets
     * startProgressWhenReady, and onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshButton() {
        boolean delayStart = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            delayStart = false;
        }
        startProgressWhenReady = delayStart;
    }

    /**
     * Puts the refresh icon back and clears any deferred spinner request.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager receives the list through its static slot before the service starts; the file
     * name is the only extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.action.SAVE", null, this, Audio539264_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILENAME", "Audio539264_playlist.json");
        Audio539264_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a list built without tracks but carrying this screen's id, modes and
     * owner, then asks it to build the full list from the four resource arrays and save the
     * result. The answer comes back as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio539264_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio539264/playlist_4";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio539264_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539264_track_files);
        intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539264_track_titles);
        intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539264_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539264_track_types);
        intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILENAME", "Audio539264_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshButton();
    }

    /**
     * Installs the list in the adapter, creating the adapter once and replacing its list later,
     * then restores the scroll. With a connected service it may autoplay: the requested track, or
     * track 0 for startFromBeginning, plays only if the service is stopped, or paused on another
     * list. The autoplay position is cleared even when nothing played.
     */
    private void setupPlaylistList() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter playlistAdapter;
        if (recyclerView.getAdapter() == null) {
            playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio539264);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && playlistMatches == false)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (startFromBeginning) {
                boolean playlistMatches = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && playlistMatches == false)) {
                    playTrack(0);
                }
            } else {
                // No autoplay was asked for, so startFromBeginning is left as it is.
                return;
            }
            startFromBeginning = false;
        }
    }

    /**
     * Builds each managed dialog once; the activity reuses it until removeDialog. The info
     * dialog's OK and cancel both clear showingTrackInfo, so a rotation does not reopen it. The
     * progress dialog's cancel stops the fetch and removes the dialog, so the next showDialog
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DILOG_SHOW_TRACK_INFO:
                {
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                    DialogInterface.OnClickListener responseButtonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) { showingTrackInfo = false; }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
                    };

                    dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.audio_context_menu_track_info)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, responseButtonListener)
                            .setOnCancelListener(cancelListener)
                            .create();
                }
                break;

            case DILOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog infoDialog = new ProgressDialog(this);
                    dialog = infoDialog;
                    infoDialog.setMessage(getString(R.string.getting_track_info));
                    infoDialog.setIndeterminate(true);
                    infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Acts only while a fetch is running; otherwise the dialog just
                            // closes.
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;

                                pendingTrackInfoItem = null;

                                removeDialog(DILOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * True for any non-null uri other than lastBadHtml; a null uri is never new. Example:
     * lastBadHtml "u1" and url "u2" give true.
     */
    private boolean isNewHtml(String url) {
        if (url != null) {
            if (url.equals(lastBadHtml) == false) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called with loaded live-stream metadata, or with LoadedItem.empty() when none was fetched.
     * It clears the fetch state at once and posts the dialog swap to the main handler, where the
     * title gains the current song and a block of stream statistics fills trackInfoShoutcast;
     * artist, album and year stay empty.
     */
    void showTrackInfo(final AudioItem item, final LoadedItem loadedItem) {
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DILOG_GETTING_TRACK_INFO);

                    String shoutcastText = "";
                    // Both null and the empty() marker give a plain title and no statistics.
                    if (loadedItem != null && loadedItem != LoadedItem.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String line;

                        String songTitle = loadedItem.getSongTitle();
                        if (songTitle.length() > 0) {
                            // Example: item title "Radio" and song "Tune" give "Radio", two line
                            // separators, then "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + songTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        int statusResId;
                        // Any non-zero streamStatus reads as online.
                        if (loadedItem.streamStatus != 0) {
                            statusResId = R.string.metadata_status_online;
                        } else {
                            statusResId = R.string.metadata_status_offline;
                        }

                        line = getString(statusResId);
                        shoutcastText += line + lineSeparator;

                        line = getString(R.string.metadata_current_listeners, loadedItem.currentListeners, loadedItem.uniqueListeners);
                        shoutcastText += line + lineSeparator;

                        line = getString(R.string.metadata_peak_listeners, loadedItem.peakListeners);
                        shoutcastText += line + lineSeparator;

                        line = getString(R.string.metadata_max_listeners, loadedItem.maxListeners);
                        shoutcastText += line + lineSeparator;

                        line = getString(R.string.metadata_bitrate, loadedItem.bitrate);
                        shoutcastText += line;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DILOG_SHOW_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons, so it switches on the which argument; back or outside taps
     * go to the cancel listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Binds both services and registers the three receivers, each only if not already done, then
     * refreshes the controls. BIND_AUTO_CREATE creates the audio service if needed, and its state
     * comes back through onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getStreamMode(this);

        // serviceBinding is set before bindService, so a second onStart does not bind again while
        // the connection is pending.
        if (serviceBound == false && serviceBinding == false) {
            // Start up the service if it isn't running
            serviceBinding = true;

            Intent start = new Intent("com.mivorio.dev546104.app980555.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
            bindService(start, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service serves the context menu's download, cancel, reset and delete entries.
        if (cacheBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev546104.app980555.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app980555.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app980555.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app980555.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app980555.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev546104.app980555.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app980555.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * The scroll position is saved on every pause, so setupPlaylistList brings the list back to
     * the same row.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainedInstance = false;
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding, and any cache pass is cancelled. Cached view references are cleared so later
     * lookups find the current views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && Audio539264_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBinding) {
            // Disconnect from the audio item service
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The blinker stops with the screen; onServiceConnected starts it again while paused.
        showCurrentTimeLabel();

        // Only unbinds when connected; cacheBound is set in onServiceConnected, not when
        // bindService is called.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        // Cleared so setTrackTitle and the receivers look the views up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels any metadata fetch and drops the service reference; the binding itself was already
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog's data, the pending fetch item, the refresh flags and the title, so
     * onCreate can reopen the dialog or restart the fetch. The scroll offset is saved only while
     * the dialog shows; otherwise none is stored and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(SAVE_KEY_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }
        savedInstanceState.putString(SAVE_KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SAVE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt(SAVE_KEY_TRACK_INFO_SCROLL, trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString(SAVE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(SAVE_KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(SAVE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(SAVE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(SAVE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * maxAgeMillis, in milliseconds, is the oldest saved playlist the manager should accept.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.action.LOAD",
                null,
                this,
                Audio539264_PlaylistManager.class);
        // The manager receives the file name and the age limit; a limit of 0 comes from onCreate
        // while a track-info dialog is being restored.
        intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILENAME", "Audio539264_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * On return from the background, an expandable list follows the manager's last recorded
     * status: EXPANDED starts a fresh expansion, and SAVED reloads the saved file with the one-day
     * limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio539264_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Try reloading our saved playlist
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Transport buttons send intents to the connected service. Prev and next only move this list's
     * cursor when the service plays some other list; shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.pause:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case R.id.play:
                if (audioService != null) {
                    // Play hands this list to the service and plays its current index; a list with
                    // no current index sends -1, and a missing list sends 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Start up the service if it isn't running
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackId = 0;
                    if (playlist != null) {
                        trackId = playlist.getCurrentIndex();
                    }
                    i.putExtra("com.mivorio.dev546104.app980555.extra.TRACK_INDEX", trackId);
                    i.putExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case R.id.prev:
                // With the service playing this list, the service moves to the previous track;
                // otherwise only the highlighted row changes and nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                // Same split as prev: the service advances, or only this list's cursor moves with
                // the MANUAL reason.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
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
                break;

            default:
                break;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Tapping a row plays it; negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu with the group as the action and the row position as the item id,
     * which onContextItemSelected reads back. Invalid positions get no menu; track info needs an
     * item, and the ringtone entry needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(position) == false) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        String title;
        if (item != null) {
            title = item.title;
        } else {
            title = getString(R.string.audio_context_menu_title);
        }
        menu.setHeaderTitle(title);

        if (item != null) {
            menu.add(MNU_SEGMENT_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }

        if (ringtoneMenuEnabled) {
            if (hasPhoneService()) {
                menu.add(
                        MNU_SET_RINGTONE,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationMenuEnabled) {
            menu.add(
                    MNU_SET_NOTIFICATION_SOUND,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(
                    MNU_SET_ALARM_SOUND,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(
                    MNU_SHARE_TRACK,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio539264_activity_title); }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Delegates to the shared checker with the "material" tag.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isParentReachable(this, "material"); }

    /**
     * Takes the tags of an asset or remote track and swaps the progress dialog for the info
     * dialog.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        /**
         * Holds the activity strongly, so the screen stays reachable until the fetch task drops
         * this callback.
         */
        final Audio539264 activity;
        final AudioItem item;

        TrackInfoCallback(Audio539264 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Calls dialog methods directly, unlike showTrackInfo, which posts to the handler, so it
         * must be called on the main thread. A null result shows the title and description with
         * artist, album and year empty.
         */
        @Override
        public final void onTrackInfo(TrackInfo info) {
            activity.removeDialog(DILOG_GETTING_TRACK_INFO);
            activity.metadataTask = null;
            activity.pendingTrackInfoItem = null;
            activity.trackInfoTitle = item.title;
            if (info != null) {
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.showingTrackInfo = true;
            activity.trackInfoScrollY = 0;
            activity.showDialog(DILOG_SHOW_TRACK_INFO);
        }
    }
}
