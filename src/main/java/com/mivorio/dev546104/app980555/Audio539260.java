/*
 * Shows a list of audio tracks with a transport bar (play, pause, stop, previous, next, seek,
 * shuffle, repeat) and drives playback by sending explicit action intents to a bound AudioService.
 * onStart binds the player and cache services and registers three local-broadcast receivers, and
 * onStop releases them again. A fixed list is built directly from resource arrays. An expandable
 * list goes through Audio539260_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the
 * list and sync it into the service. Shuffle and repeat modes are saved in a named preferences
 * file, and scroll position and player state in the activity's own file. Track info uses managed
 * dialog 3 to fetch metadata and dialog 2 to show it, and context-menu entries set ringtones
 * through a settings-then-storage permission chain.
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

public class Audio539260 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this screen; the only use here is answering isParentReachable
     * with the "material" key.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    private static boolean toolbarNormallyVisible = true;

    /**
     * Holds the last swatch background applied to the control bar. onToolbarSwatchReady leaves it
     * unchanged when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Passed to AppBranding.getAppName when a share path needs the app name as fallback text.
     */
    int appTitleRes = -1;

    /**
     * cacheBound becomes true only in cacheConnection's callback, and onStop unbinds the cache
     * service only while it is set. While audioCacheService is null, the context-menu handlers
     * fall back to explicit intents for AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop; its result, when it finishes, only redraws the rows.
     */
    private CacheSyncTask cacheTask;

    /**
     * Reference to the bound player, filled in by playerConnection. onStop and
     * onServiceDisconnected do not clear it; only onDestroy does. Callers therefore test it for
     * null or use isPlayingThisPlaylist before using it.
     */
    private AudioService audioService;

    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved across
     * recreation and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. onStart and onStop register and unregister the three receivers with
     * it, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflated once per dialog instance by onCreateDialog(2). onPrepareDialog fills its fields,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * These fields hold the text dialog 2 shows. showTrackInfo sets them, and the saved instance
     * state carries them so the dialog can be drawn again after recreation. A null or empty field
     * hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The metadata fetch started for dialog 3. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and showTrackInfo clears it once results arrive.
     */
    MetadataTask trackInfoTask;
    /**
     * Non-null while a track-info fetch is under way. onPrepareDialog(3) reads it to choose the
     * fetch, and it is parcelled into the saved state so a recreated screen knows a fetch was in
     * progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The URI that isNewHtml compares against; a live stream whose URI equals it skips the
     * stream-metadata fetch. It is volatile so a write from another thread becomes visible to the
     * UI thread, and the saved state carries it.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe an expandable list. It selects loading through the
     * playlist manager in onCreate and onRestart, and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoplay track is set, refreshPlaylistAdapter and
     * onServiceConnected start track 0. Each clears it after use.
     */
    private boolean autoPlayPending;

    /**
     * The list the adapter shows. onServiceConnected swaps in the service's own instance when both
     * describe the same list, and the playlist-manager broadcasts replace it with a freshly loaded
     * one.
     */
    private Playlist playlist;
    private AudioCacheLink cacheLink;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * startProgressWhenReady records a spinner request made before that item existed, so
     * onCreateOptionsMenu can show the spinner later. Both survive recreation.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Shuffle and repeat modes live in this named file, shared by every instance of the screen.
     */
    private static final String PREFS_NAME = "com.mivorio.dev546104.app980555.AudioActivity";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    /**
     * These three keys go into getPreferences, the activity's own file, not into PREFS_NAME.
     */
    private static final String ZERO_LIST_POSITION_PREF = "listIndex";
    private static final String ZERO_PLAYER_STATE_PREF = "playerState";
    private static final String ZERO_TRACK_PREF = "currentTrack";
    /**
     * True from showTrackInfo until dialog 2 is confirmed or cancelled. It decides whether
     * onPrepareDialog fills the dialog and whether its scroll position is saved.
     */
    boolean showingTrackInfo;

    private boolean retainingConfig;
    /**
     * These hold which ringtone kind and which row a permission flow is for while the user is away
     * in a dialog, the settings screen or the permission prompt. A value of -1 means nothing is
     * pending, and each path that finishes or abandons the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex  = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private StreamMode playerType = StreamMode.STREAM;
    /**
     * A single Toast reused by showToast, so a new mode message replaces the text of the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Views are looked up on first use and cached. onStop sets trackTitleView and seekBar to null
     * (playTrack also clears trackTitleView) so the next use finds them again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * applyToolbarColors replaces both from the theme or the swatch text color before any control
     * is tinted.
     */
    private int normalColor = -536870913;
    private int inactiveColor  = -536870913;

    /**
     * serviceBound is set only when the player connection arrives. bindRequested is set when
     * bindService is called, so onStart does not bind again before the callback, and onStop knows
     * an unbind is owed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Each flag gates one context-menu entry or the share action, both when the menu is built and
     * when a choice is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * The blinker flips this on each tick so the time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on the UI
     * thread. showTrackInfo and onPrepareDialog use it to defer dialog changes.
     */
    private final Handler handler = new Handler();

    /**
     * Read once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * The row from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is consumed
     * once, by refreshPlaylistAdapter or by onServiceConnected, whichever finds both a list and a
     * service.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio539260_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means there is no swatch color, so the control bar keeps its color.
        // The text colors are applied in either case, and -1 makes applyToolbarColors use the
        // theme colors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout toolbarContainer = findViewById(R.id.music_controls);
            if (toolbarContainer != null) {
                toolbarContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Overrides without calling super, so the parent's handling of the leave hint does not run for
     * this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        // Each control maps either to a service action or to a local mode change. Play, pause,
        // stop, previous and next go to AudioService as explicit intents built from its action
        // getters. Shuffle and repeat change modes here and persist them.
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives this screen's list before the play action, so it plays this
                // list rather than one it held before. Its error count is reset for the fresh
                // attempt.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                // The explicit intent names the service's own class, so startService reaches the
                // same running service the activity is bound to.
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null,
                        Audio539260.this,
                        audioService.getClass());
                // The play intent carries the list's current index, or 0 when there is no list,
                // and player type 0.
                serviceIntent.putExtra(
                        "com.mivorio.dev546104.app980555.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                serviceIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        Audio539260.this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio539260.this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist also requires audioService to be non-null, which the action
            // getter below depends on.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        Audio539260.this,
                        audioService.getClass());
                startService(serviceIntent);
            } else {
                // When the service is not on this list, previous only moves the local list's
                // current index and redraws the rows; nothing plays. Next below behaves the same
                // way.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio539260.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        Audio539260.this,
                        audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio539260.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Two-state toggle: SEQUENTIAL turns shuffle on, and any other mode turns it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, a tap while
            // repeating one track switches to all tracks, saves that and shows the
            // repeating_all_songs toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
        // bound, are ignored.
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        // The local index moves first, even when nothing plays below because the adapter has no
        // item at that row or the service is not yet connected.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter rather than the list, so a row the adapter cannot supply
        // plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                // Before the play action, the service is given this list, a cleared error count
                // and resume turned off.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setResumeEnabled(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        Audio539260.this,
                        audioService.getClass());
                // The intent carries the picked position, not the list's current index, so the
                // service starts exactly the tapped row.
                intent.putExtra(
                        "com.mivorio.dev546104.app980555.extra.TRACK_INDEX",
                        position);
                startService(intent);

                // Dropping the cached title view makes refreshPlaybackUi treat the title as unset
                // and write the service's now-playing text.
                trackTitleView = null;

                // With no connection yet, the activity binds with the same intent and the
                // connection callback redraws. With a connection, the UI is redrawn at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent,
                            playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Called with fetched data, or with LoadedItem.empty() when there is none. The fetch state is
     * cleared first. The rest is posted to the handler, so dialog 3 is removed and dialog 2 shown
     * on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final LoadedItem li) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio539260.this.removeDialog(3);
                    String shoutcast;
                    // A null result, or the shared empty instance compared by reference, means
                    // there is no stream data. The title is then the item's alone, and the empty
                    // statistics text hides that section of dialog 2.
                    if (li == null || li == LoadedItem.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String sep = System.getProperty("line.separator");
                        // A stream song title goes below the item's title after a blank line. For
                        // example, "Radio" and "Tune" give "Radio", an empty line, then "Tune".
                        if (li.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + sep
                                    + sep
                                    + li.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Each statistic sits on its own line. The online or offline text depends
                        // only on whether li.streamStatus is non-zero.
                        shoutcast = getString(li.streamStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                        + sep
                        + getString(R.string.metadata_current_listeners, li.currentListeners, li.uniqueListeners)
                        + sep
                        + getString(R.string.metadata_peak_listeners, li.peakListeners)
                        + sep
                        + getString(R.string.metadata_max_listeners, li.maxListeners)
                        + sep
                        + getString(R.string.metadata_bitrate, li.bitrate);
                    }
                    // Artist, album and year are cleared so onPrepareDialog hides those sections.
                    // The description comes from the item.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts scrolled to the top, because onPrepareDialog posts a
                    // scroll to this value.
                    trackInfoScrollY  = 0;

                    // This flag must be set before showDialog(2), since onPrepareDialog fills the
                    // dialog only while it is true.
                    showingTrackInfo = true;
                    Audio539260.this.showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The named file from PREFS_NAME in private mode, separate from the getPreferences file used
     * for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * A missing key reads as SEQUENTIAL, and the result is null only when getPrefs returns null.
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String modeStr = settings.getString(
                    PLAYLIST_MODE_PREF,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        return mode;
    }

    /**
     * A missing key reads as OFF, with the same null and valueOf rules as the shuffle loader.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String modeStr = settings.getString(
                    REPEAT_MODE_PREF,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        return mode;
    }

    /**
     * The saved preference decides whenever it can be read. The list, the service and SEQUENTIAL
     * are consulted, in that order, only when loadSavedShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

    /**
     * Same order as getShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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
     * Reads the row stored by saveListPosition, or 0 when none was stored, and scrolls the list
     * there.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int position = settings.getInt(ZERO_LIST_POSITION_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, writing NO_POSITION (an empty list, or no row fully
     * visible) as 0. When a list exists, its player state name and current index are stored too.
     * commit writes synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager == null) return;
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt(ZERO_LIST_POSITION_PREF, pos);

                if (playlist != null) {
                    editor.putString(ZERO_PLAYER_STATE_PREF, playlist.playerState.name());
                    editor.putInt(ZERO_TRACK_PREF, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Each entry's group id names the action, and its item id carries the row position, which
     * onContextItemSelected reads back. Nothing is added for a missing list or an invalid
     * position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The track-info entry, group 6, appears only when the row has an item; otherwise
                // the header falls back to the generic title.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, as reported by hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id holds the row position, so -1 marks an entry not made by onCreateItemContextMenu
     * and is passed to super. Every handled group returns true, whether or not it acted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // The system-settings write permission is checked first. With it, the storage
                    // permission step runs; without it, the user is sent to the settings screen
                    // and the request resumes from onActivityResult. Groups 2 and 3 follow the
                    // same path with their own codes.
                    if (canWriteSettings()) {
                        handleStoragePermission(RINGTONE_STORAGE_PERMISSION, position);
                    } else {
                        handleSettingsPermission(RINGTONE_STORAGE_PERMISSION, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(NOTIFICATION_STORAGE_PERMISSION, position);
                    } else {
                        handleSettingsPermission(NOTIFICATION_STORAGE_PERMISSION, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(ALARM_STORAGE_PERMISSION, position);
                    } else {
                        handleSettingsPermission(ALARM_STORAGE_PERMISSION, position);
                    }
                }
                break;
            case 4:
                // Sharing a row sends plain text through ACTION_SEND, built by
                // buildNowPlayingText, with the app-name text used if that text is empty.
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            String nowPlaying = buildNowPlayingText(playlistItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppBranding.getAppName(Audio539260.this, appTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(Audio539260.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio539260.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        // Stored before showDialog(3), because onPrepareDialog(3) reads it to
                        // start the right fetch.
                        pendingTrackInfoItem = playlistItem;
                        showDialog(3);
                    }
                }
                break;
            // Download then play, only for remote items that are not live streams. A PLAY intent
            // for AudioService is built with the row, player type, list id, manager prefix and
            // title, plus a PendingIntent that reloads the saved list file. It is then wrapped in
            // a PendingIntent for the cache service to fire after the download.
            case 11:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null
                            && playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        // With flags 0, asking again with the same code and an equal intent
                        // returns the existing PendingIntent with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = playlistItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev546104.app980555.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app980555.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio539260_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app980555.extra.TITLE", title);
                        }
                        // The load intent names the same list file that savePlaylist and
                        // loadPlaylist use.
                        Intent loadIntent = Audio539260_PlaylistManager.createLoadIntent(this,
                                "Audio539260_playlist.json");
                        playIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent onAutoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (onAutoPlay != null) {
                            // Without a bound cache service, the request goes as an explicit
                            // DOWNLOAD intent with the URI, the autoplay flag and the
                            // PendingIntent. With one, startDownload is called directly.
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev546104.app980555.AudioCache.action.DOWNLOAD",
                                        null,
                                        Audio539260.this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI",
                                        playlistItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY_INTENT",
                                        onAutoPlay);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.startDownload(playlistItem.uri, false, true, onAutoPlay);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without autoplay, under the same remote and not-live conditions. The bound
            // service queues it; otherwise a DOWNLOAD intent with AUTOPLAY false starts it.
            case 12:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null
                            && playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev546104.app980555.AudioCache.action.DOWNLOAD",
                                    null,
                                    Audio539260.this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI",
                                    playlistItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(playlistItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it, nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            // Both groups play the row the same way a tap on it does, including the analytics
            // lookups.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause here, and stop in group 17, act only when the service plays this list and the
            // row is its current track. On any other row they do nothing.
            case 16:
                if (audioService  != null && playlist != null && (
                        (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))) {
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);

                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio539260.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17:
                if (audioService  != null && playlist != null && (
                        (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))) {
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);

                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio539260.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Restart from the beginning. If the row is the playing current track, the service
            // seeks to 0 and the cached position is reset. For any other row, only the cached
            // position is reset, which needs the cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean stateChanged = false;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
                        }
                        stateChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
                        stateChanged = true;
                    }
                    // Rows are redrawn only if one of the two resets above happened.
                    if (stateChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting a cached copy goes as an explicit DELETE intent when the cache service is
            // not bound, or through deleteCached when it is.
            case 19:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev546104.app980555.AudioCache.action.DELETE",
                                    null,
                                    Audio539260.this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI",
                                    playlistItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCached(playlistItem.uri);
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
     * Each pause saves the scroll position, player state and current index, and clears the flag
     * set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getStreamMode(this);
        // bindRequested is set before bindService, so a second onStart before the connection
        // callback does not bind again. BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev546104.app980555.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way, so the context-menu handlers reach it directly.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so each started period holds one registration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app980555.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev546104.app980555.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app980555.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev546104.app980555.Audio539260.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app980555.Audio539260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app980555.Audio539260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app980555.Audio539260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app980555.Audio539260.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // onStop does not clear audioService, so on a restart this first draw uses the earlier
        // reference until onServiceConnected runs. On a first start it draws the idle state.
        refreshPlaybackUi();
    }

    /**
     * An expandable list is saved only when the manager is not already saving. Services are
     * unbound before the receivers are removed, and cached views are dropped so the next start
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio539260_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Guarded by bindRequested because unbindService throws IllegalArgumentException for a
        // connection that is not bound.
        if (bindRequested) {
            unbindService(playerConnection);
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
        // Removes any refresh spinner and drops a recorded spinner request. onRestart may request
        // one again through expandPlaylist.
        hideRefreshItem();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expanded list is expanded again. A saved one reloads with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio539260_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Stops any metadata fetch and drops the pending item before the activity goes away. The
     * service connections were already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The flag lasts until the next onPause, and super's return value is passed on unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Order matters here. The broadcast manager must exist before onStart registers receivers, and
     * the controls must be inflated before the buttons are wired. recyclerView must also be set up
     * before any playlist path calls refreshPlaylistAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio539260_activity_title);

        // After inflation the stub leaves the view tree, and its id belongs to the inflated
        // layout, which onToolbarSwatchReady looks up as a LinearLayout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID lets the inflated root keep the id from the
            // music_controls layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields for updatePlayPauseButtons; the other buttons only
        // need their listener.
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

        // recyclerView is dereferenced without a check, so the layout must contain the recycler
        // id.
        recyclerView = findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, so it can skip a full layout pass
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app title has not been read yet.
        if (appTitleRes == -1) {
            appTitleRes = AppBranding.getTitleRes(this);
        }

        boolean refreshingTrackInfo = false;
        // A restored track-info dialog, or a fetch that was under way, sets refreshingTrackInfo.
        // That makes the load below pass a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            refreshingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
            // setTrackTitle stores the restored text back into statusText and shows it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The track index is -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Starts false on each create; refreshPlaylistAdapter and onServiceConnected read it.
        autoPlayPending = false;

        // If the manager is already loading, for example after a rotation during a load, no new
        // load starts. Otherwise an expandable list is requested from the manager, whose LOADED or
        // NOT_LOADED broadcast continues the flow. A fixed list is built right here from the four
        // resource arrays.
        if (!Audio539260_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio539260_track_types, R.array.Audio539260_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a plain first open loads with a one-day limit, while a recreation
                // showing dialog 2 loads with 0.
                loadPlaylist(!showingTrackInfo && !refreshingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The fixed list gets the saved modes and this class as owner, then goes straight
                // to the adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio539260/playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.loadTracks(this,
                        R.array.Audio539260_track_files,
                        R.array.Audio539260_track_titles,
                        R.array.Audio539260_track_descriptions,
                        R.array.Audio539260_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start while a load is in progress, the flags come from the resources,
            // since there is no saved state. The spinner returns only if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio539260_track_types, R.array.Audio539260_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio539260_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the text colors from the toolbar theme; a later swatch can override them.
        applyToolbarColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys must match those read in onCreate. The scroll position is taken live from the dialog
     * only while it shows. Otherwise no value is stored, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * An activityTextColor of -1 reads the primary text color from the toolbar theme. If the theme
     * attribute resolves to 0, normalColor keeps its previous value.
     */
    private void applyToolbarColors(int activityTextColor) {
        if (activityTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            normalColor = activityTextColor;
        }
        // inactiveColor starts equal to normalColor and becomes the theme's secondary text color,
        // derived with normalColor, when the theme exists.
        inactiveColor = normalColor;
        int activityPrimaryToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (activityPrimaryToolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, activityPrimaryToolbarTheme), normalColor);
        }
        // The playback buttons, title and times get normalColor. Shuffle and repeat get
        // inactiveColor until the indicator updaters recolor them by mode.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(normalColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(normalColor);
        }
    }

    /**
     * These are managed dialogs: each id is built once and reused by showDialog until removeDialog
     * discards it. Id 2 shows the collected track info, and id 3 is the indeterminate progress
     * shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
                // recording the dialog as shown.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                dialog = trackInfoDialog;
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the item and discards
                // dialog 3, so a later showDialog(3) builds a fresh one.
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before each showing. For dialog 2, each of five sections shows its heading, rule and
     * text when its text is non-empty, and hides all three otherwise. For dialog 3, it picks and
     * starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title falls back to the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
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
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams use stream metadata unless their URI is the one stored in
                // lastBadHtml. In that case dialog 2 opens at once with only the title and
                // description.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(
                                new LoadedItemCallback(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, LoadedItem.empty());
                    return;
                }
                // The tag listener closes the progress dialog, clears the fetch state and fills
                // the fields. The Shoutcast text is set to "", which hides that section.
                pendingTrackInfoItem = item;
                TrackInfoCallback tagListener = new TrackInfoCallback(this, item);
                // Bundled assets are read through an AssetFileDescriptor, and any other item is
                // fetched by its URI; both report to tagListener.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio539260";
                        // For example, folder "audio" and uri "song.mp3" give "audio/song.mp3". A
                        // null or empty folder uses the uri as it is. Before a recreated screen has
                        // its list back, the folder is that of the list's id.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws an IOException subclass when the path is missing or the
                        // asset is stored compressed.
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        // The dismiss and the info dialog with only the title and description are
                        // posted, so they run after this prepare call has returned.
                        if (handler != null) {
                            handler.post(new TrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(tagListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            // With no item to fetch, dialog 3 is removed after this call returns, so no spinner
            // stays up without a fetch.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Looks the view up on first use; if no such view exists, the text is dropped.
     * setTotalTimeText below works the same way.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * The pause button shows only when the service is playing and is on this list. When both
     * buttons exist, exactly one is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingThisPlaylist();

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
     * statusText is updated even when no title view can be found, so a later redraw or the saved
     * state still has the text.
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Checks the submenu entry that matches the current mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode smode = getShuffleMode();
                int id;
                if (smode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode rmode = getRepeatMode();
                // Any mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
                int id = R.id.repeat_mode_off;

                switch (rmode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is forced into the action bar with its icon, or removed when disabled. The refresh
     * item is kept only when needRefreshAction is set, and a spinner requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * SEQUENTIAL is drawn in inactiveColor and SHUFFLE in normalColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode smode) {
        // SHUFFLE keeps whichever drawable is already set and only recolors it.
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (smode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. OFF is drawn in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode rmode) {
        // Any mode not listed resets to the plain repeat icon in inactiveColor and returns early.
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (rmode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = normalColor;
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
     * Turning shuffle on reorders the local list. The service's list is also reshuffled when there
     * is no local list or when hasSameOrder reports a different order. SEQUENTIAL only changes the
     * mode and reorders nothing. The mode is then drawn, committed to preferences and, when msg is
     * non-empty, announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode sMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = sMode;
            if (sMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = sMode;
            if (sMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(sMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, sMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service takes the mode through setRepeatMode, and the local list through its field. The
     * mode is then drawn, committed to preferences and, when msg is non-empty, announced.
     */
    private void setRepeatMode(Playlist.RepeatMode rMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(rMode);
        }
        if (playlist != null) {
            playlist.repeatMode = rMode;
        }
        updateRepeatIndicator(rMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, rMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Creates the Toast once with empty text and reuses it afterwards.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * The shuffle entries leave handled false, so super also receives them after the mode changes.
     * The repeat entries count as handled only when a list exists; otherwise nothing changes and
     * super gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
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
            case R.id.share:
                String nowPlaying = "";
                // With a current track in the service, the text is listening_to with the service's
                // now-playing text, skipped when it equals no_track. A remote item's URI follows.
                // For example, a remote track with text "Song" gives the listening_to sentence for
                // "Song", a space, then its URI.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) nowPlaying = nowPlaying + " ";
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                // When neither source gives text, the app name fills in.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppBranding.getAppName(Audio539260.this, appTitleRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio539260.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // The no-current-track toast shows when no track of this list is playing.
                if (isPlayingThisPlaylist() && !audioService.isStopped()) layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so the reloaded list can return to
            // it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier versions the check counts as passed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The list itself travels through the manager's static setCurrentPlaylist, and the intent only
     * names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app980555.Audio539260.PlaylistManager.action.SAVE",
                null,
                Audio539260.this,
                Audio539260_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILENAME",
                "Audio539260_playlist.json");
        Audio539260_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev546104.app980555.Audio539260.PlaylistManager.action.LOAD",
                null,
                Audio539260.this,
                Audio539260_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILENAME",
                "Audio539260_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager with a list built without tracks but with this screen's id, modes and
     * owner. It passes the resource array ids to expand into that list, and SAVE_AFTER_EXPANDING
     * asks for the result to be written to the same file. The spinner stays until
     * PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app980555.Audio539260.PlaylistManager.action.EXPAND",
                null,
                Audio539260.this.getApplicationContext(),
                Audio539260_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio539260/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio539260_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio539260_track_files);
        intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio539260_track_titles);
        intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio539260_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio539260_track_types);
        intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILENAME",
                "Audio539260_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter the first time, with this activity as click and context-menu listener;
     * later calls swap the list in. The saved scroll is applied, and then any pending autoplay
     * runs if the service is connected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio539260));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An explicit track plays only when the service is stopped, or paused on another list,
            // and the request is dropped either way. For example, with autoPlayTrack 2 and the
            // service paused on this list, nothing plays and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay, nothing more happens. With one, track 0 plays under
                // the same condition.
                if (!autoPlayPending) {
                    return;
                }
                boolean isThisPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * For example, title "Song", artist "A", album "B" and year "1999" give "Song (A, B, 1999)",
     * and title "Song" with only year "1999" gives "Song (1999)". A remote item adds a space and
     * its URI, and an item without a title uses its URI alone. The result is always wrapped in the
     * listening_to string, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title != null ? item.title : "";
            String artistName = item.artist != null ? item.artist : "";
            String albumTitle = item.album != null ? item.album : "";
            String albumYear = item.year != null ? item.year : "";
            boolean haveArtist = artistName.length() > 0;
            boolean haveAlbum = albumTitle.length() > 0;
            boolean haveYear = albumYear.length() > 0;

            if (trackTitle.length() > 0) {
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying = trackTitle + " (";
                    if (haveArtist) {
                        nowPlaying += artistName;
                        if (haveAlbum) nowPlaying += ", " + albumTitle;
                        if (haveYear) nowPlaying += ", " + albumYear;
                    } else if (haveAlbum) {
                        nowPlaying += albumTitle;
                        if (haveYear) nowPlaying += ", " + albumYear;
                    } else if (haveYear) {
                        nowPlaying += albumYear;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = trackTitle;
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony. Otherwise PHONE_TYPE_NONE, as on
     * devices without a phone radio, means none.
     */
    private boolean hasTelephony() {
        boolean has = false;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            has = true;
        } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            has = true;
        }
        return has;
    }

    /**
     * Sets the spinner as the refresh item's action view. With no menu yet, the request is
     * recorded for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels a recorded request, so a menu created later shows no spinner.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Leaves the time text visible, since stopping mid-blink could otherwise leave it hidden.
     * Nothing happens if the view was never looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the transport from the service's state when the service is on this list, and resets
     * to the idle state otherwise. The seek bar is looked up fresh each time, and nothing is drawn
     * without it.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no title view is cached, no text is set, or
                    // the text is the no_track placeholder, so text set by a broadcast is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    String timeText;
                    // -1 means no position is known and shows as 0:00; the duration below follows
                    // the same rule.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    timeText = "0:00";
                    if (duration != -1) {
                        timeText = TimeFormat.format(duration);
                    }
                    setTotalTimeText(timeText);
                    // While playing, progressUpdater takes over and refreshes once a second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic setProgress calls arrive with
                        // fromUser false.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
            } else {
                // In the idle state the seek bar is disabled, the times and title are reset,
                // blinking stops and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Compares the lists only; it does not tell whether anything is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Returns false for a null URI or one equal to lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service, which supplies the path for the stored file name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Keeps the service on the freshly loaded playlist, carrying over its current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service holds this screen's own instance, the index is left alone and
                // only the state below is copied. When it holds another list entirely, the method
                // returns and the service keeps that list.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // The service list's stored index is kept only if the new list's item there is
                    // the same track the service reports as current. Otherwise the current item is
                    // looked up in the new list, first as an item and then by URI. This covers
                    // reloaded lists whose order or objects differ.
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    if (itemIndex == -1 ||
                            !AudioItem.areSameTrack(
                                    newPlaylist.getItem(itemIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            itemIndex = newPlaylist.indexOf(current);
                            if (itemIndex == -1) {
                                itemIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    // For example, if the service was at index 4, the new list has another track
                    // there, and the current track sits at 2, the new list's index becomes 2. An
                    // index still -1, or out of range, leaves the new list's own index.
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // The new list takes the service's playback state, and the service is then given
                // the new list with its error count reset.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Both buttons share one click listener, told apart by its which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the request, then asks the user to allow writing system settings. OK opens the system
     * screen for this package with WRITE_SETTINGS_PERMISSION as the request code, and
     * onActivityResult resumes from the stored values. The other button, or a cancel, clears them.
     */
    private void handleSettingsPermission(final int requestCode,
                                          final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse(
                                "package:com.mivorio.dev546104.app980555"));
                        startActivityForResult(settingsIntent,
                                WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Without the storage permission, a rationale dialog comes first when the system suggests one;
     * otherwise the permission is requested at once, and onRequestPermissionsResult continues.
     * With the permission, the set-ringtone request starts here and the pending values are
     * cleared.
     */
    private void handleStoragePermission(final int requestCode,
                                         final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when the button is clicked,
                                        // so it must still hold the code stored above.
                                        ActivityCompat.requestPermissions(
                                                Audio539260.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio539260.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request codes are translated to RingtoneManager types here rather than passed on
            // as they are.
            switch (requestCode) {
                case RINGTONE_STORAGE_PERMISSION:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_STORAGE_PERMISSION:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_STORAGE_PERMISSION:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void startSetRingtone(int position, int ringtoneType) {
        // The checks run in this order: external storage, playlist, valid index, not a live
        // stream, and telephony for ringtones. Each failure shows a toast and returns.
        if (!isExternalStorageMounted()) {
            Toast.makeText(Audio539260.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem playlistItem = null;
            if (playlist.isValidIndex(position)) {
                playlistItem = playlist.getItem(position);
            }
            if (playlistItem != null) {
                if (playlistItem.type.isLiveStream()) {
                    Toast.makeText(Audio539260.this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio539260.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // SetRingtoneService receives the item, the list's folder and the type. Its
                // outcome comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                Intent intent = new Intent(Audio539260.this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev546104.app980555.SetRingtoneService.AUDIO_ITEM", playlistItem);
                intent.putExtra("com.mivorio.dev546104.app980555.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev546104.app980555.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(Audio539260.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio539260.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are valid. For example, passing the alarm
                // request code 3 here throws IllegalArgumentException.
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(typeName);
    }

    /**
     * On return from the settings screen, a granted permission sends the stored request on to the
     * storage step; otherwise the request is dropped. super is called in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * These codes serve both as requestPermissions request codes and as switch keys, and they are
     * translated to RingtoneManager types before use.
     */
    private static final int RINGTONE_STORAGE_PERMISSION   = 1;
    private static final int NOTIFICATION_STORAGE_PERMISSION = 2;
    private static final int ALARM_STORAGE_PERMISSION = 3;
    /**
     * Request code for the settings screen, kept apart from the three permission codes.
     */
    private static final int WRITE_SETTINGS_PERMISSION = 50;

    /**
     * An empty grant array, which the system delivers when the request is interrupted, counts as
     * denied. The pending values are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_STORAGE_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_STORAGE_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_STORAGE_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex  = -1;
    }

    /**
     * Reschedules itself once a second while the service plays, and stops when playback stops or
     * onStop clears the seek bar. A position of -1 is passed to the seek bar, which keeps progress
     * within its range, and the time shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * On connection, the transport is redrawn and the blinker starts if this list is paused. The
     * lists are then reconciled, any pending autoplay runs, and the mode indicators are drawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes through the binder's serviceReference. A null result leaves
            // audioService null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with a non-empty list keeps it. If it is the same list, this screen
                // adopts the service's instance, so both share index and order. A service with no
                // list, or an empty one, is given this screen's list.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameList(serviceList)) {
                        playlist = serviceList;
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);
                }
                // An explicit track takes precedence over the pending autoplay of track 0, and
                // both are consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        // Only the flag is cleared; audioService keeps its last reference.
        @Override public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * cacheBound is set only in this callback, and onStop unbinds only while it is true.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)iBinder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio539260_cache.dat");
        }
        @Override public void onServiceDisconnected(ComponentName componentName) {
            // A lost cache connection also drops cacheLink.
            cacheBound = false;
            cacheLink = null;
        }
    };

    /**
     * Each tick shows the time text when blinkVisible is true and hides it otherwise, then flips
     * the flag. Starting from false, the first tick hides the text and the second shows it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        (blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs off the UI thread and reads the outer activity's fields through activity, which must be
     * set before execute. It checks every track's cache record against the caching policy and the
     * files on disk and, when a player exists, against what is playing. It returns whether any
     * record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio539260 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updatedTracks = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean backgroundDownloads = CachePolicy.isAutoDownloadEnabled();
                // With a player, both the download flags and the play states are corrected;
                // without one, only the download flags.
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service is on another list, isCurrentItem is not acted on, because
                    // each use also requires isThisPlaylist.
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isCached(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                                // A cached flag is cleared when caching is off or the file is
                                // gone. A record marked DOWNLOADED but not flagged is flagged when
                                // the file exists, and reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    // A downloaded flag is kept only if caching is
                                    // enabled and the cached file still exists.
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(trackUri, false);
                                        updatedTracks = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    updatedTracks = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks are queued again only when auto-download is on and
                                // the track is cacheable and not a live stream.
                                if (backgroundDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !isCurrentItem)) {
                                    // A record left PLAYING or STREAMING for a track that is not
                                    // this list's current one is set to STOPPED.
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    updatedTracks = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A stopped player leaves the
                            // record as it is.
                            if (isThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(trackUri, playState);
                                updatedTracks = true;
                            }
                        }
                    }
                } else {
                    // For example, a cached record with caching on and its file present is
                    // skipped, while the same record with the file missing has its flag cleared
                    // and counts as an update.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.audioCacheService.isCached(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(trackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updatedTracks = true;
                            }
                        }
                    }
                }
            }

            return updatedTracks;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when a record changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatedTracks = (Boolean) result;
            if (!isCancelled() && updatedTracks && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app980555.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev546104.app980555.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // AudioService reports on service state.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored while the service is not on this list. A state change updates the
         * buttons, blinker, seek bar and title, then redraws the rows. The other actions update
         * the position or the title, or show an error.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState state;

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev546104.app980555.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
                state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A full redraw also restarts progressUpdater for the new playback.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A pause keeps the position and title and starts the time text blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // A stop resets the position and clears the title, but the no_track
                    // placeholder is kept. For example, "Song" becomes "".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While preparing, the buttons show pause as they do during playback, and the
                    // title is taken from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app980555.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION reads as 0.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev546104.app980555.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            } else if ("com.mivorio.dev546104.app980555.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track placeholder. While stopped with a real title on
                // screen, incoming text is replaced by "", matching the stop handling above.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev546104.app980555.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev546104.app980555.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // PlaylistManager reports on state of loading and expanding the list.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's list with the saved
         * modes, sync it into the service and redraw. NOT_LOADED falls back to expanding, and an
         * expanding error hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app980555.Audio539260.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // isCurrentPlaylist is computed before playlist is replaced, because afterwards the
                // comparison would be against the new list. It is also true when the service has
                // no playlist at all.
                boolean isCurrentPlaylist = audioService != null && (
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameList(playlist));
                // The modes are read before the list is replaced and put on the new list, so the
                // loaded file's modes do not override the user's choice.
                Playlist.RepeatMode rMode = getRepeatMode();
                Playlist.ShuffleMode sMode = getShuffleMode();
                Playlist newList = Audio539260_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager.
                    savePlaylist();
                    // isCurrentPlaylist was computed against the old list, so the service moves to
                    // the new one only if it had no list or held the old one. syncServicePlaylist
                    // above may already have done this.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app980555.Audio539260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load asks the manager to build the list from the resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app980555.Audio539260.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isCurrentPlaylist = audioService != null && (
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode rMode = getRepeatMode();
                Playlist.ShuffleMode sMode = getShuffleMode();
                Playlist newList = Audio539260_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // There is no save here, because the expand request already carried
                    // SAVE_AFTER_EXPANDING.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner is removed whether or not a list was returned.
                hideRefreshItem();
            } else if ("com.mivorio.dev546104.app980555.Audio539260.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev546104.app980555.Audio539260.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // A missing status is ignored. Only ERROR_EXPANDING has an effect, which is to
                // hide the spinner.
                String playlistStatusName =
                        intent.getStringExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
