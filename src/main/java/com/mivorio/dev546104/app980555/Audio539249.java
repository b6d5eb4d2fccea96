/*
 * Runs a playlist screen whose controls drive a bound AudioService. Buttons, list rows and context
 * menu entries mostly become intents sent with startService. A local Playlist is built from
 * resource arrays, or it is loaded, expanded and saved by Audio539249_PlaylistManager, with the
 * list object passed through its static shared playlist and results reported by local broadcasts.
 * Service broadcasts keep the seek bar, time labels, title and play/pause buttons in step, but
 * only while the service holds this screen's list. An AudioCacheService binding supplies download
 * and cache state. onStart binds both services and registers the receivers, and onStop undoes all
 * of it, so each start is paired with one stop.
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

/**
 * Acts as its own click listener for the control buttons and, through the PlaylistAdapter created
 * in refreshAdapter, as the row click and row context menu listener. Row positions from the
 * adapter are used directly as playlist indexes.
 */
public class Audio539249 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The three receivers below are null whenever they are not registered. onStart creates and
     * registers each one only when it is null, and onStop unregisters it and sets it back to null,
     * so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled and cleared in onStop. While running, its doInBackground reads this activity's
     * playlist and services from a worker thread.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own
     * instance when both hold the same list, so the cursor and shuffle order are then shared with
     * the service.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Any posted
     * runnable or callback must null-check it before use.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding is set just before
     * bindService is called. onStart binds only when both are false, and onStop unbinds only when
     * serviceBinding is set, so there is one bind for each unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private MenuItem refreshMenuItem;
    /**
     * Set by showRefreshMenu when the refresh item does not exist yet. onCreateOptionsMenu
     * consumes it once the item exists. It is kept in the saved instance state so a spinner
     * requested before recreation still appears.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * lists.
     */
    private boolean needRefreshAction;
    /**
     * Taken from the cache binder. While it is null, cache actions fall back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    /**
     * When true, the first playlist refresh or service connection that finds both a list and a
     * service plays track 0, and then the flag is cleared.
     */
    private boolean autoPlayPending;
    /**
     * Chooses how the list is obtained. When true, the list goes through the playlist manager
     * (load, expand, save in onStop, reload in onRestart). When false, it is built in onCreate
     * from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity hands over a non-configuration instance, which happens during a
     * configuration-change recreation. It is reset in every onPause.
     */
    private boolean configChanging;

    /**
     * Pending ringtone request. pendingRequestCode holds the sound type (1 ringtone, 2
     * notification, 3 alarm) and pendingTrackIndex holds the track index. -1 means nothing is
     * pending, and both are always reset together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart, so a change made on another screen takes
     * effect when this one returns.
     */
    private StreamMode streamType = StreamMode.STREAM;
    /**
     * One Toast is reused by showToast, so quick repeated mode toggles replace the text instead of
     * stacking toasts.
     */
    private Toast toast = null;

    /**
     * Both tint colours start equal. applyThemeColors recomputes them from the theme or the
     * palette swatch before the indicators use them.
     */
    private int defaultIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Each flag gates one context menu entry (groups 1 to 4 in onCreateItemContextMenu) and also
     * the matching action in onContextItemSelected. The ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the share item in the options menu. When true the item is pinned to the action bar;
     * when false it is removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Each tick flips the current time between visible and invisible. The blinker is started while
     * paused, and stopBlinking stops it with the time left visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so a tick may arrive
            // before the view is known. Nothing happens in that case.
            if(currentTimeView != null) {
                if(blinkState) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Toggled on every tick. When true, the next tick makes the time visible, and when false it
     * hides it. The pattern therefore alternates whatever the starting phase.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed, so it posts to the main looper. It defers dialog
     * work from metadata callbacks until after the current call returns.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    /**
     * -1 means not yet looked up. onCreate fills it once from AppBranding, and the share fallback
     * text uses it to name the app.
     */
    int appTitleRes = -1;
    private int rotation = -1;
    /**
     * Taken from the launching intent's AutoPlayTrack extra, where -1 means none. refreshAdapter
     * or onServiceConnected consumes it and resets it to -1, so the track is played at most once
     * per launch.
     */
    private int autoPlayTrack = -1;

    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view was missing. Several
     * handlers compare it with the no_track string to decide whether the title may be overwritten,
     * and it survives recreation through the saved state.
     */
    private String statusText;

    /**
     * The track info fields feed dialog 2 in onPrepareDialog. They are written by showTrackInfo
     * and saved and restored across recreation, so a rotated screen can rebuild the open dialog.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's description. onSaveInstanceState captures it from the live
     * ScrollView, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched while progress dialog 3 shows. It is set before
     * showDialog(3), read in onPrepareDialog, and cleared when the result arrives, the dialog is
     * cancelled, or the activity is destroyed.
     */
    AudioItem pendingTrack;
    MetadataTask metadataTask;
    /**
     * A uri compared by isNewHtml. When a live stream's uri equals it, the info dialog skips the
     * metadata fetch. volatile makes a write from any thread visible to the main thread.
     */
    volatile String lastBadHtml;

    // <editor-fold desc="Runnables">
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // This runnable runs from the seek bar's queue even after onStop has set seekBar to
            // null or onDestroy has set audioService to null. The early return covers both cases.
            if(audioService == null || seekBar == null) return;
            int position = audioService.getCurrentPosition();
            String text;
            if (position != -1) {
                seekBar.setProgress(position);
                text = TimeFormat.format(position);
            }
            else {
                // A position of -1 means the service has none. The label then shows 0:00 instead
                // of a formatted time.
                seekBar.setProgress(position);
                text = "0:00";
            }
            setCurrentTimeText(text);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };
    // </editor-fold>

    // <editor-fold desc="Receivers">
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app980555.Audio539249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it tests the old
                // list. It is true when the service has no list or holds the same list as this
                // screen, which means the service should follow the new list.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameList(playlist));
                // The modes are read before the list is swapped. getRepeatMode and getPlaylistMode
                // fall back to the list's own fields when no preferences are available, and
                // reading them first keeps the user's choice rather than whatever the loaded file
                // stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio539249_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already refers to the new object here, and syncWithServicePlaylist
                    // compares the service list against that field, so the cursor is moved to the
                    // service's track only when the service holds a different instance of the same
                    // list.
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a loaded list is saved from here. An expanded list is saved by the
                    // manager itself, because expandPlaylist asks it to save after expanding.
                    savePlaylist();
                    // Pointing the service at the new object makes it and this screen share one
                    // instance. startPosition 0 keeps the service from resuming at an offset taken
                    // from the old list.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // updatePlaybackUi does not start the blinker, so a list that arrives while
                    // the service is paused on it would otherwise show a steady time.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev546104.app980555.Audio539249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no list was loaded, the tracks are expanded from
                // the resource arrays instead. That path also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev546104.app980555.Audio539249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio539249_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no shared list was available, so a finished
                // expansion never leaves it spinning.
                hideRefreshMenu();
            }
            else if ("com.mivorio.dev546104.app980555.Audio539249.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.mivorio.dev546104.app980555.Audio539249.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is mapped with valueOf, so it must be the exact name of a
                // PlaylistStatus constant. Any other non-null value throws
                // IllegalArgumentException. Only ERROR_EXPANDING has an effect, which is to stop
                // the spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.STATUS");
                if(statusStr!=null)
                    switch(PlaylistStatus.valueOf(statusStr)) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                    }
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls. State changes switch the buttons, blinker,
     * progress and title. Position changes move the seek bar. Now-playing text changes update the
     * title. Errors show their message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String lastOrCurrentTrackStr;
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's list, so playback of
            // another screen's list never changes these controls.
            if(!isPlayingCurrentPlaylist()) return;
            if("com.mivorio.dev546104.app980555.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
                // The state extra is mapped with valueOf, so a missing or unknown name throws.
                // Preparing resets the progress to 0:00 and already shows the pause button because
                // playback is about to begin.
                switch (AudioService.PlaybackState.valueOf(playerStateName)) {
                    case Preparing:
                        if (audioService != null) {
                            lastOrCurrentTrackStr = audioService.getNowPlayingText();
                            setTrackTitle(lastOrCurrentTrackStr);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A paused track blinks its time. The Preparing, Playing and Stopped states
                    // all stop the blink and leave the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null) blinker.start();
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a stop broadcast may find the field
                        // empty. The view is looked up again here.
                        if(seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A title that is not no_track (for example a finished track's name) is
                        // cleared on stop, while an existing no_track text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Rows show per-track state, so the whole list is redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev546104.app980555.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app980555.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if("com.mivorio.dev546104.app980555.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                lastOrCurrentTrackStr = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. While the service is stopped and the
                // title holds something other than no_track, a new text blanks the title instead
                // of naming a track that is not playing.
                if(lastOrCurrentTrackStr == null || lastOrCurrentTrackStr.length() == 0) {
                    lastOrCurrentTrackStr = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                        lastOrCurrentTrackStr = "";
                setTrackTitle(lastOrCurrentTrackStr);
            }
            else if("com.mivorio.dev546104.app980555.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.mivorio.dev546104.app980555.broadcast.ERROR".equals(action)) {
                // An error without a message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.ERROR_MESSAGE");
                if(errorMessage != null) setTrackTitle(errorMessage);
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
            boolean setRingtone = "com.mivorio.dev546104.app980555.SetRingtoneService.RINGTONE_SET".equals(action);
            boolean ringtoneError = "com.mivorio.dev546104.app980555.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Reconciles the cache records of every track in the activity's playlist with the files on
     * disk and with the service's playback state. It returns Boolean true when any record was
     * changed, and onPostExecute then redraws the list. The activity field must be set before the
     * task is executed. Cancellation is checked before each track.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio539249 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean result = false;
            Playlist theList = activity.playlist;
            // Both the playlist and the cache service are needed. Without either, the result stays
            // false and no record is touched.
            if(theList != null && activity.audioCacheService != null) {
                boolean allowCache = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    // The service's current item marks the playing row only when the service holds
                    // this same list. Otherwise AudioItem.empty() is compared instead.
                    boolean sameList = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem lastOrCurrentTrack = sameList
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if(isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) continue;
                        String key = item.uri;
                        boolean match = item.isSameTrack(lastOrCurrentTrack);
                        if (activity.audioCacheService.isCached(key)) {
                            CacheItem cachedTrack = activity.audioCacheService.getCacheItem(key);
                            if (cachedTrack.cached) {
                                // Disabled caching counts as a missing file, so turning caching
                                // off marks every cached record as not downloaded. A record with
                                // an empty file name is treated the same way.
                                boolean fileFound = allowCache &&
                                        activity.audioCacheService != null && cachedTrack.fileName != null &&
                                            cachedTrack.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cachedTrack.fileName)).exists();
                                if (!fileFound) {
                                    // The track was removed from the cache, so update its DB item
                                    activity.audioCacheService.setDownloaded(key, false);
                                    result = true;
                                }
                            }
                            else if(cachedTrack.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileFound = allowCache &&
                                        activity.audioCacheService != null && cachedTrack.fileName != null &&
                                            cachedTrack.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cachedTrack.fileName)).exists();
                                if (fileFound) activity.audioCacheService.setDownloaded(key, true);
                                else activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                result = true;
                            }
                            CacheItem.CacheState state = cachedTrack.state;
                            // Queued tracks are queued again only when auto-download is on, and
                            // only for remote tracks that are not live streams. The result is not
                            // changed by this, since the record keeps its state.
                            if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!sameList || !match)) {
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // This sits outside the isCached check, so the current track gets a live
                        // status even if it has no cache record yet. It is set to STREAMING or
                        // PLAYING while playing and PAUSED while paused. A stopped current track
                        // is left as it is.
                        if(sameList && match) {
                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming()) {
                                    activity.audioCacheService.
                                            setStatus(key, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.
                                            setStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            }
                            else if(activity.audioService.isPaused()) {
                                activity.audioCacheService.
                                        setStatus(key, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if(isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) continue;
                        String key = item.uri;
                        if (activity.audioCacheService.isCached(key)) {
                            CacheItem cachedTrack = activity.audioCacheService.getCacheItem(key);
                            if (cachedTrack.cached) {
                                boolean fileFound = allowCache &&
                                        activity.audioCacheService != null && cachedTrack.fileName != null &&
                                            cachedTrack.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cachedTrack.fileName)).exists();
                                if (!fileFound) {
                                    // The track was removed from the cache, so update its DB item
                                    activity.audioCacheService.setDownloaded(key, false);
                                    result = true;
                                }
                            }
                            else if(cachedTrack.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileFound = allowCache &&
                                        activity.audioCacheService != null && cachedTrack.fileName != null &&
                                            cachedTrack.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cachedTrack.fileName)).exists();
                                if (fileFound) activity.audioCacheService.setDownloaded(key, true);
                                else activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object parm) {
            // doInBackground returns a Boolean in every path, so the cast holds. A task cancelled
            // after finishing its work does not redraw the list.
            Boolean result = (Boolean) parm;
            if (this.isCancelled()) return;
            if(result) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    // </editor-fold>

    // <editor-fold desc="Event handlers">
    @Override
    public final void onItemClick(int position) {
        // A negative position, such as NO_POSITION (-1) from an adapter row that is being removed,
        // is ignored.
        if (position<0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist==null || !playlist.isValidIndex(position)) return;
        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else menu.setHeaderTitle(R.string.audio_context_menu_title);
        if(ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == null) {
            return;
        }

        Intent serviceIntent = null;
        switch(v.getId()) {
            case R.id.play:
                if(audioService != null) {
                    // The list is set on the service before the intent is sent, so the service
                    // resolves the track index against this list rather than one it held before.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev546104.app980555.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if(audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.stop:
                if(audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.prev:
                // isPlayingCurrentPlaylist returns true only with a non-null service, so
                // audioService can be used here without another check.
                if(isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if(playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    else {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.next:
                if(isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if(playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    else {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = getRepeatMode();
                // One tap moves to the next mode. For example, OFF becomes ONE_TRACK with the
                // repeating_current_song toast, and a further tap gives ALL_TRACKS.
                switch(mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int menuId = item.getItemId();
        if(menuId == -1) return super.onContextItemSelected(item);
        Intent serviceIntent;
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // On devices that gate system setting writes, the user is first sent to the
                    // write-settings screen, and the storage permission is checked only after
                    // that. Both paths record the pending type and track index.
                    if(canWriteSettings()) checkStoragePermissionAndSet(1, menuId);
                    else requestWriteSettingsPermission(1, menuId);
                }
                return true;
            case 2:
                if(notificationEnabled) {
                    if(canWriteSettings()) checkStoragePermissionAndSet(2, menuId);
                    else requestWriteSettingsPermission(2, menuId);
                }
                return true;
            case 3:
                if(alarmEnabled) {
                    if(canWriteSettings()) checkStoragePermissionAndSet(3, menuId);
                    else requestWriteSettingsPermission(3, menuId);
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(menuId);
                        if(track != null) {
                            // The share text names the chosen row's track, not the one the service
                            // is playing.
                            String text = buildNowPlayingText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppBranding.getAppName(this, appTitleRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null) startActivity(shareIntent);
                }
                return true;
            case 6:
                if(playlist != null) {
                    AudioItem track = playlist.getItem(menuId);
                    if(track != null) {
                        // Only the track is stored and the progress dialog shown here.
                        // onPrepareDialog for id 3 starts the metadata fetch using pendingTrack.
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if(playlist != null) {
                    AudioItem track = playlist.getItem(menuId);
                    // Downloads a remote, non-live track and plays it when the download finishes.
                    // The play intent carries the track index, the list id, the manager prefix,
                    // the title, and a PendingIntent that reloads the saved list file. Each
                    // PendingIntent gets a fresh request code, so it does not match an earlier one
                    // built from an equal intent.
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev546104.app980555.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app980555.extra.TRACK_INDEX", menuId);
                        playIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio539249_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app980555.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio539249_PlaylistManager.createLoadIntent(this,
                                "Audio539249_playlist.json");
                        playIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                requestCode,
                                playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service gets the PendingIntent directly. Otherwise the
                            // same request is sent to AudioCacheService as a DOWNLOAD intent
                            // carrying the uri, the autoplay flag and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, autoPlayIntent);
                            } else {
                                serviceIntent = new Intent("com.mivorio.dev546104.app980555.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI",
                                        track.uri);
                                serviceIntent.putExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY",
                                        true);
                                serviceIntent.putExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                return true;
            case 12:
                if(playlist != null) {
                    AudioItem track = playlist.getItem(menuId);
                    if (track != null) {
                        // Only remote tracks that are not live streams can be queued. Any other
                        // row is ignored silently.
                        if (track.isRemote() && !track.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                serviceIntent = new Intent("com.mivorio.dev546104.app980555.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else audioCacheService.queueDownload(track.uri);
                        }
                    }
                }
                return true;
            case 13:
                if(playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(menuId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(menuId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (audioService == null || playlist == null) return true;
                // Pause (16), stop (17) and restart (18) affect the service only when the row is
                // the current track of the list the service holds. Resume is turned off first, so
                // the track is not resumed at its old offset.
                if(playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            case 17:
                if (audioService == null || playlist == null) return true;
                if(playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            case 18:
                if (audioService == null || playlist == null) return true;
                boolean itemChanged = false;
                if(playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    // Restarting the current track seeks the live player to 0 and also sets the
                    // stored cache position to 0, so a later start also begins at the top.
                    audioService.seekTo(0);
                    if(audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getTrackUri(menuId), 0);
                    }
                    itemChanged = true;
                }
                else {
                    // If it's not the current track, just update the cache
                    // so the player knows to start from position 0.
                    if(audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getTrackUri(menuId), 0);
                        itemChanged = true;
                    }
                }
                if(itemChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
                return true;
            case 19:
                if(playlist != null) {
                    AudioItem track = playlist.getItem(menuId);
                    if (track != null) {
                        // Without a bound cache service, the deletion is sent to AudioCacheService
                        // as a DELETE intent carrying the track uri.
                        if(audioCacheService == null) {
                            serviceIntent = new Intent("com.mivorio.dev546104.app980555.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI", track.uri);
                            startService(serviceIntent);
                        }
                        else audioCacheService.deleteCached(track.uri);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio539249_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate()==null) stub.setVisibility(View.GONE);
        }
        if(playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if(pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton stopButton = findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up only once. A value already set is kept.
        if(appTitleRes == -1) appTitleRes = AppBranding.getTitleRes(this);
        boolean restoringTrackInfo;
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling of LastBad7Html. A mismatch would silently restore null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending track means a fetch was still running, so it counts as restoring
            // track info, and the list load below then asks for a list of any age.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored at once so it shows before the service connects and
            // updatePlaybackUi runs.
            if(statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else restoringTrackInfo = false;
        Intent existingIntent = getIntent();
        if(existingIntent != null) {
            // Consumed later by refreshAdapter or onServiceConnected.
            autoPlayTrack = existingIntent.getIntExtra("AutoPlayTrack", -1);
            existingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Checking whether the manager is already loading keeps a recreated screen, after rotation
        // for example, from starting a second load. The screen picks up the first load's broadcast
        // instead.
        if(!Audio539249_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio539249_track_types,
                R.array.Audio539249_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is passed as the saved list's maximum age. 0 is passed while the track
                // info dialog is shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds its list with the same id.
                builder.id = "Audio539249/playlist_0";
                Playlist.PlaylistBuilder trackBuilder = builder.loadTracks(this,
                                R.array.Audio539249_track_files,
                                R.array.Audio539249_track_titles,
                                R.array.Audio539249_track_descriptions,
                                R.array.Audio539249_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        }
        else {
            if(savedInstanceState == null) {
                // Only a fresh start works this out. A recreated screen keeps the values it
                // restored.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio539249_track_types, R.array.Audio539249_track_files);
            }
            if(Audio539249_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        // While this screen has focus, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this,
                findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
        // -1 makes applyThemeColors take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pdialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // showRefreshMenu, called before the menu was built, only set startProgressWhenReady.
            // Now that the item exists, the spinner can be attached.
            if(startProgressWhenReady) showRefreshMenu();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this,
                findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.stop:
                handled = true;
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                handled = true;
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShareableLink()) {
                        // A space separates the uri from the listening-to text only when that text
                        // is present. For example, no title but a shareable uri gives just the
                        // uri.
                        if (text.length() > 0) text += " ";
                        text += track.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppBranding.getAppName(this, appTitleRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                handled = true;
                if (isPlayingCurrentPlaylist() && !audioService.isStopped()) layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list scroll position, player state and current index are saved on every pause, so
        // restoreListPosition can return to them later.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id==2) {
            // A dialog rebuilt while no info is being shown keeps whatever its view already holds.
            if (!showingTrackInfo || trackInfoView == null) return;
            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                    getString(R.string.track_has_no_title));
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The scroll is posted so it runs after the new text has been laid out.
                        // Before layout, the ScrollView has no content height to scroll into.
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
        else if(id == 3) {
            final AudioItem item = pendingTrack;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // A live stream whose uri matches lastBadHtml skips the network fetch and goes
                    // straight to the info dialog with LoadedItem.empty().
                    if(isNewHtml(item.uri)) {
                        pendingTrack = item;
                        StreamMetadataTask task = new StreamMetadataTask(new Audio539249LoadedItemCallback(this, item));
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                    else showTrackInfo(item, LoadedItem.empty());
                }
                else {
                    pendingTrack = item;
                    TrackInfoListener metadataCallback = new Audio539249TrackInfoCallback(this, item);
                    if(item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                        metadataTask = assetTask;
                        try {
                            String path = item.uri;
                            // Asset tracks are opened from the list's folder when one is set. For
                            // folder music and uri a.mp3 the path is music/a.mp3. A screen
                            // recreated before its list is back uses the folder of the list's id.
                            String folder = playlist != null ? playlist.folder : "Audio539249";
                            if(folder!=null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // AssetManager.openFd throws an IOException for a missing asset, or
                            // one it cannot open as a file descriptor. The task and pending track
                            // are then cleared, and the item is handed to
                            // Audio539249TrackInfoRunnable after this call returns.
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if(handler!=null) {
                                handler.post(new Audio539249TrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataCallback);
                        metadataTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            }
            else {
                // With no pending track, the progress dialog is removed with the "unable to get
                // track info" toast, deferred until this call has returned.
                if(handler!=null) {
                    handler.post(new Audio539249UnableToGetInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(itemId);
                if(item != null) item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                item = submenu.findItem(itemId);
                if(item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type from checkStoragePermissionAndSet, and pendingTrackIndex
     * still holds the track index. The pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types passed to ActivityCompat.requestPermissions by
        // checkStoragePermissionAndSet. A denial, or an empty result from an interrupted request,
        // simply does nothing.
        switch (requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio539249_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if(status == PlaylistStatus.SAVED) loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingTrack != null) outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView!=null) {
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY = scrollView.getScrollY());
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

    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamMode(this);
        // serviceBinding is set before binding. A second onStart, or playTrack before the
        // connection completes, then does not bind again.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent service = new Intent("com.mivorio.dev546104.app980555.audio.action.START", null, this,
                    AudioService.class);
            service.putExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
            bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev546104.app980555.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app980555.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app980555.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app980555.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app980555.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev546104.app980555.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app980555.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev546104.app980555.Audio539249.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app980555.Audio539249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app980555.Audio539249.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app980555.Audio539249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app980555.Audio539249.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(playlistExpandable) {
            if(!Audio539249_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBinding) {
            // Detach our existing connection.
            unbindService(serviceConnection);
            // onServiceDisconnected is not called after an explicit unbindService, so the flags
            // are cleared here.
            serviceBound = false;
            serviceBinding = false;
        }
        // The blinker stops with the screen; onServiceConnected starts it again while paused.
        stopBlinking();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int mutedDarkSwatch, int vibrantLightSwatch) {
        if(mutedDarkSwatch != -1) {
            toolbarColor = mutedDarkSwatch;
            LinearLayout controls =
                    findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(vibrantLightSwatch);
    }
    // </editor-fold>

    // <editor-fold desc="Service connections">
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if(audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list with no tracks counts as no list, so this screen's list replaces
                // it without a cursor check.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }
                else if(playlist.isSameList(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // The adapter is switched to the service's instance so its rows follow the
                    // service's cursor.
                    if(adapter != null) ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                }
                // autoPlayTrack is checked before autoPlayPending, and both are cleared once one
                // track has started. For example, AutoPlayTrack 4 plays row 4 and track 0 is not
                // played as well.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // After the shared cache file is selected, it is merged with the per-activity file
            // named here.
            audioCacheService = (AudioCacheService) ((ServiceBinder)iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio539249_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheTask = null;
        }
    };
    // </editor-fold>

    // <editor-fold desc="Helpers">
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Colours the player controls. -1 takes the toolbar theme's primary text colour, and any other
     * value is used as is. Shuffle and repeat get the theme's secondary text colour, falling back
     * to the default colour.
     */
    private void applyThemeColors(int accentColor) {
        // The theme is looked up only for -1. A real swatch such as 0xFF336699 skips it and
        // becomes the default colour as given.
        int toolbarTheme = accentColor == -1 ?
                ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme) : 0;
        if(toolbarTheme != 0) {
            defaultIconColor = ThemeUtils.
                    getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else if(accentColor != -1) {
            defaultIconColor = accentColor;
        }
        inactiveIconColor = defaultIconColor;
        // The inactive colour is taken from the toolbar theme whatever accentColor was, and it
        // falls back to defaultIconColor when the theme has none.
        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    defaultIconColor
            );
        }
        ImageView icon = findViewById(R.id.play);
        if(icon != null) {
            icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.pause);
        if(icon != null) {
            icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if(text != null) {
            text.setTextColor(defaultIconColor);
        }
        text = findViewById(R.id.time_current);
        if(text != null) {
            text.setTextColor(defaultIconColor);
        }
        icon = findViewById(R.id.prev);
        if(icon != null) {
            icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.next);
        if(icon != null) {
            icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_shuffle);
        if(icon != null) {
            icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_repeat);
        if(icon != null) {
            icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        text = findViewById(R.id.time_total);
        if(text != null) {
            text.setTextColor(defaultIconColor);
        }
    }

    /**
     * Builds the listening_to text for an item. With a title, the artist, album and year are
     * appended in brackets, joined by comma and space, and a shareable link follows after a space.
     * For example, title Song, artist A and year 1999 with no album give Song (A, 1999). A
     * title-less item uses its uri. A null item gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if(item != null) {
            String trackTitle = item.title;
            if(trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                if(artist != null && artist.length() > 0) hasArtist = true;
                boolean hasAlbum = false;
                if(album != null && album.length() > 0) hasAlbum = true;
                boolean hasYear = false;
                if(year != null && year.length() > 0) hasYear = true;
                if(hasArtist || hasAlbum || hasYear) {
                    title = trackTitle + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += "," + " ";
                            title += album;
                        }
                        if (hasYear) {
                            title += "," + " ";
                            title += year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += "," + " ";
                            title += year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                else title = trackTitle;
                if(item.isShareableLink()) {
                    title += (title.length() > 0 ? " " : "") + item.uri;
                }
            }
            else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Callback target for the metadata tasks. It clears the task state at once, then on the main
     * thread replaces the progress dialog with the info dialog. A non-empty result adds the
     * stream's song title after a blank line, along with status, listener, peak, maximum and
     * bitrate lines. An empty result shows only the item's own title and description.
     */
    void showTrackInfo(final AudioItem item, final LoadedItem result) {
        metadataTask = null;
        pendingTrack = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // LoadedItem.empty() is compared by identity here, so only that exact object
                    // counts as no result.
                    if (result != null && result != LoadedItem.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + newLine +
                                        newLine + result.getSongTitle() : item.title;
                        trackInfoShoutcast = getString(result.streamStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Adopts the service's playback position for a freshly loaded playlist and hands it to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkConsistency();
            // playlist already points at newPlaylist when the receiver calls this. If the service
            // holds that exact object, the cursor is left alone. A service on a different list
            // stops the sync before the service is given newPlaylist.
            if (!servicePlaylist.isSameInstance(playlist)) {
                if (!servicePlaylist.isSameList(newPlaylist)) return;
                int playingTrack = servicePlaylist.getCurrentIndex();
                // The service list's cursor is kept only when the new list holds the item the
                // service reports as current at that index. Otherwise that item is looked up in the
                // new list, first as an equal item, then by uri alone.
                if (playingTrack == -1 ||
                        !AudioItem.areSameTrack(newPlaylist.getItem(playingTrack), audioService.getCurrentItem())) {
                    AudioItem trackToPlay = audioService.getCurrentItem();
                    if (trackToPlay != null) {
                        playingTrack = newPlaylist.indexOf(trackToPlay);
                        if (playingTrack == -1) playingTrack = newPlaylist.indexOfUri(trackToPlay.uri);
                    }
                    else playingTrack = -1;
                }
                if (newPlaylist.isValidIndex(playingTrack)) newPlaylist.setCurrentIndex(playingTrack);
            }
            // The new list takes over the service's playback state, so rows and saved positions
            // reflect the actual player.
            newPlaylist.playerState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Records the pending type and track before anything else, because the dialog and permission
     * callbacks continue from these fields. When the storage permission is missing, it is
     * requested, after an explanation dialog if Android suggests one, with the type as request
     * code. When the permission is granted, the sound is set at once and the pending request is
     * cleared.
     */
    private void checkStoragePermissionAndSet(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio539249.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = pendingTrackIndex = -1;
                    }
                };
                String requestStorage = getString(R.string.file_save_permission_request);

                showConfirmDialog(requestStorage, onClick, onCancel);
            } else {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = pendingTrackIndex = -1;
        }
    }

    /**
     * Each check that fails shows its own toast and stops: storage mounted, a list present, a
     * valid index, not a live stream, and telephony for ringtones. The track, its list's folder
     * and the type then go to SetRingtoneService, which reports back through the ringtone
     * broadcasts.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (track == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (track.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.mivorio.dev546104.app980555.SetRingtoneService.AUDIO_ITEM", track);
        serviceIntent.putExtra("com.mivorio.dev546104.app980555.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.mivorio.dev546104.app980555.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes from there.
     * Cancel, or dismissing the dialog, drops the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app980555"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = pendingTrackIndex = -1;
            }
        };
        String requestWrite = getString(R.string.write_settings_permission_request);

        showConfirmDialog(requestWrite, onClick, onCancel);
    }

    /**
     * The local list gets the new mode and is reshuffled when switched on. The service's list is
     * reshuffled only when its order differs from the local one, so one shared instance is not
     * shuffled twice. The mode is stored with commit, which writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if(playlist!=null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(toastText!=null && toastText.length() > 0) {
            // Show the toast
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE is tinted with defaultIconColor. SEQUENTIAL and any other mode use inactiveIconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton icon = findViewById(R.id.indicator_shuffle);
        if(icon != null) {
            int color = inactiveIconColor;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = defaultIconColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses inactiveIconColor. ONE_TRACK switches to the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView icon = findViewById(R.id.indicator_repeat);
        if(icon != null) {
            int color = defaultIconColor;
            switch(repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = defaultIconColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = defaultIconColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service, the local list, the indicator and the preferences in that
     * order. It is stored under REPEAT_MODE, which loadRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if(audioService != null) audioService.setRepeatMode(repeatMode);
        if(playlist!=null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(toastText!=null && toastText.length() > 0) {
            // Show the toast
            showToast(toastText);
        }
    }

    private void showToast(String text) {
        if(text!=null && text.length() > 0) {
            if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument. The cancel
     * listener covers back presses and taps outside the dialog, which do not reach the buttons.
     */
    private void showConfirmDialog(String question,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
        confirmDialog.setMessage(question)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * The pause button appears only while playing and while the service holds this list. Otherwise
     * the play button does, so exactly one of the two is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if(playButton == null) playButton = findViewById(R.id.play);
        if(playButton != null) {
            if(showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null) pauseButton = findViewById(R.id.pause);
        if(pauseButton != null) {
            if(showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the seek bar again on each call. With no service or another list, everything resets
     * to 0:00 and no_track. Otherwise the bar is enabled, sized to the duration and moved to the
     * position, where -1 shows 0:00. The title is taken from the service only when it is unset or
     * no_track, so error text is kept. The 1-second updater is started, and the drag listener and
     * buttons are refreshed.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar == null) return;
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
        }
        else {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                String timeText;
                if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int position = audioService.getCurrentPosition();
                if(position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormat.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                int duration = audioService.getDuration();
                timeText = "0:00";
                if(duration != -1) {
                    timeText = TimeFormat.format(duration);
                }
                setTotalTimeText(timeText);
                if (audioService.isPlaying()) {
                    // This starts progressUpdater, which then keeps itself going while playback
                    // lasts.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek. The progress set by progressUpdater and by the
                    // broadcasts has fromUser false, so it never seeks the player back to itself.
                    // A drag on another list's service only moves the label.
                    if(fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void stopBlinking() {
        // Without a known time view there is nothing to restore, so the blinker keeps running.
        // When it stops, the time is left visible even if the last tick hid it.
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so later comparisons and the saved
        // state see the latest text.
        this.statusText = text;
        if(titleView == null) titleView = findViewById(R.id.track_title);
        if(titleView != null) titleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) currentTimeView =
                findViewById(R.id.time_current);
        if(currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) totalTimeView =
                findViewById(R.id.time_total);
        if(totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Moves the local cursor first, then resolves the item through the adapter, which gives null
     * when no adapter is set yet. The service gets this list, resume turned off and start position
     * 0, then the play intent with the index.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev546104.app980555.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing titleView forces updatePlaybackUi to take the new title from the service
            // instead of keeping the old one.
            titleView = null;
            if(!serviceBound) {
                // Bind to the service
                serviceBinding = true;
                // When not yet bound, the play intent also serves as the bind intent, and
                // onServiceConnected refreshes the controls once the connection arrives.
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their names. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }
        return getString(id);
    }

    /**
     * An empty list with the fixed id and current modes is stored as the shared playlist before
     * the EXPAND intent is sent, because the manager works on that shared list. The intent passes
     * the resource array ids and the file name, and asks for a save after expanding.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev546104.app980555.Audio539249.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio539249_PlaylistManager.class);
        Playlist.PlaylistBuilder builder;
        builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio539249/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio539249_PlaylistManager.setSharedPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio539249_track_files);
        serviceIntent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio539249_track_titles);
        serviceIntent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio539249_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio539249_track_types);
        serviceIntent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILENAME",
                "Audio539249_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshMenu();
    }

    /**
     * Creates the adapter the first time, with this activity as all three listeners, and otherwise
     * swaps in the current list. It then returns to the saved scroll position. An auto-play
     * request runs only when the service is stopped, or paused on another list, so current
     * playback of this list is never interrupted.
     */
    private void refreshAdapter() {
        if(recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio539249));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        // Auto-play the requested track unless the service is busy with this playlist
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameList(servicePlaylist);
                // For example, a service paused on this same list skips the auto-play, but
                // autoPlayTrack is still reset to -1, so the request is dropped rather than
                // deferred.
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if(autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameList(servicePlaylist);
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The stored preference comes first. It defaults to OFF, so the list and service fallbacks
     * apply only when no preferences object is available. An unknown stored name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if(mode==null) {
            if(playlist != null) mode = playlist.repeatMode;
            else if(audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode. The stored name defaults to SEQUENTIAL, and an unknown name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = loadPlaylistMode();
        if(mode==null) {
            if(playlist != null) mode = playlist.shuffleMode;
            else if(audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // Modes are kept in a named preferences file, apart from the per-activity file used for
        // the list position.
        return getSharedPreferences("com.mivorio.dev546104.app980555.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaylist() {
        // The list is published as the shared playlist before the SAVE intent starts, because the
        // manager saves that shared list into the named file.
        Intent saveIntent = new Intent(
                "com.mivorio.dev546104.app980555.Audio539249.PlaylistManager.action.SAVE", null,
                this, Audio539249_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILENAME",
                "Audio539249_playlist.json");
        Audio539249_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    private void restoreListPosition() {
        // getPreferences is this activity's own file. With nothing stored, the list scrolls to row
        // 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) return;
        // The first fully visible row is stored, and NO_POSITION, for example with an empty list,
        // becomes 0. The player state and current index of the list are stored alongside it.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if(playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The manager skips a saved file older than ageInMillis. onCreate passes 0 while track info is
     * shown or restored, and one day otherwise.
     */
    private void loadPlaylist(long ageInMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev546104.app980555.Audio539249.PlaylistManager.action.LOAD", null,
                this, Audio539249_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILENAME", "Audio539249_playlist.json");
        loadIntent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
        startService(loadIntent);
    }

    /**
     * True whenever the service holds the same list, whatever its playback state, including
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                    playlist.isSameList(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
        // returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only an explicit PHONE_TYPE_NONE
        // disables the ringtone option.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.
                getExternalStorageState());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio539249_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // themeChecker is a static helper shared by all instances of this screen.
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    private void showRefreshMenu() {
        // When the refresh item exists, a ProgressBar replaces its icon. Otherwise the request is
        // remembered for onCreateOptionsMenu.
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        }
        else startProgressWhenReady = true;
    }

    private void hideRefreshMenu() {
        // The flag is cleared even without a menu item, so a spinner requested earlier is not
        // shown later.
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private boolean isNewHtml(String url) {
        // A null uri counts as not new. For example, with lastBadHtml set to a stream's uri, that
        // uri returns false and any other uri returns true.
        return url!= null &&
                (lastBadHtml == null || !lastBadHtml.equals(url));
    }

    private static MivorioActivity.ActivityHelper themeChecker =
            new MivorioActivity.ActivityHelper();
    private static boolean enabled = true;

    /**
     * The dark swatch is stored here in onToolbarSwatchReady and also used as the background of
     * the music controls.
     */
    private int toolbarColor;
    // </editor-fold>
}
