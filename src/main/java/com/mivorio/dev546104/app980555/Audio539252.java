/*
 * Runs a screen that plays one audio playlist, built from resource arrays, through a bound
 * AudioService, and offers per-track actions: set as ringtone, notification or alarm sound, share,
 * download to a cache, and show metadata. onStart binds the player and cache services and
 * registers three local broadcast receivers, and onStop saves the playlist, unbinds the services
 * and unregisters the receivers. When the playlist can be expanded, Audio539252_PlaylistManager
 * loads or expands it in a service and hands it back through PlaylistManagerReceiver. refreshList
 * and syncServicePlaylist then push it into the adapter and the service. Shuffle and repeat modes
 * live in shared preferences and are copied onto both the local and the service playlist. A sound
 * request passes through the write-settings screen and the storage permission prompt, and
 * pendingRequestCode and pendingTrackIndex carry it between those steps.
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
 * The activity is its own click listener for the transport buttons, and refreshList also hands it
 * to PlaylistAdapter as item-click and context-menu listener. Row taps therefore reach
 * onItemClick, and the row menus reach onCreateItemContextMenu and onContextItemSelected, each
 * keyed by the row position.
 */
public class Audio539252 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One helper shared by every instance of this screen; isParentReachable asks it with the
     * "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Managed dialog id: onCreateDialog builds the track info view for it, and onPrepareDialog
     * fills in the trackInfo* strings each time it is shown.
     */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog id for the indeterminate progress dialog; preparing it is what starts the
     * metadata task for trackInfoItem.
     */
    static final int TASK_PROGRESS_DIALOG = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending sound request once the permission is granted.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The same file name is sent with the LOAD, SAVE and EXPAND requests, so one stored copy of
     * the expanded list is shared by all three.
     */
    private static final String EXPANDED_PLAYLIST_FILE = "Audio539252_playlist.json";

    /**
     * Shared preferences file holding the shuffle and repeat modes as enum names;
     * getSavedShuffleMode and getSavedRepeatMode read them back with valueOf.
     */
    private static final String AUDIO_PREFS_NAME = "com.mivorio.dev546104.app980555.AudioActivity";
    private static final String AUDIO_PREFS_PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String AUDIO_PREFS_REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * These three keys go to the activity-private preferences from getPreferences, not to the
     * audio preferences file; only the list position is read back, by restoreListPosition.
     */
    private static final String LIST_POSITION_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Latest swatch colour from onToolbarSwatchReady, painted as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. Comparing it with
     * the no_track string decides whether later updates may overwrite or clear the title, and it
     * survives recreation under StatusText.
     */
    private String statusText;

    // Services
    private AudioService audioService;
    /**
     * A non-null receiver field means it is registered with broadcastManager; onStart registers
     * only when the field is null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection and cleared in onStop and on disconnect; onStart binds the cache
     * service only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Checked in onStop, which cancels the running sync so it stops walking the playlist when the
     * screen goes away.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info to be shown in the dialog.
    private View trackInfoView; // The inflated view in the dialog.
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the view, and
     * onPrepareDialog restores it with a posted scrollTo once layout is done.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built in showTrackInfo; it is empty for a non-stream track,
     * which hides the shoutcast section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track item for which track info is being retrieved.
    AudioItem trackInfoItem;
    /**
     * The metadata task that is running, if any. Cancelling the progress dialog and onDestroy both
     * cancel it, and the result callbacks clear it so a finished task is not cancelled again.
     */
    MetadataTask trackInfoTask;
    /**
     * isNewHtml compares a uri with this value; a live stream whose uri equals it gets empty info
     * without a network query. It is volatile because it may be written off the main thread, and
     * it is carried across recreation under LastBad7Html.
     */
    volatile String lastBadHtml;

    // Bookkeeping
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are present; refreshList or
     * onServiceConnected consumes it and resets it to false.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;

    // UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem; // Refresh icon in Toolbar.
    private boolean progressWhenReady; // Whether to show refresh icon's progress as soon as it's ready.
    /**
     * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable,
     * so a stale list can be expanded again.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo; // Whether the track info dialog is showing.
    private Playlist playlist;
    private CacheSyncTask cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the branding title resource has not been looked up yet; onCreate fills it, and the
     * share actions use it for the fallback text.
     */
    int appTitleRes = -1;
    /**
     * Carry a ringtone, notification or alarm request across the confirmation dialog, the
     * write-settings screen and the permission prompt. -1 in both means nothing is pending.
     * Request codes 1, 2 and 3 become the ringtone, notification and alarm sound types.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the old one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrack
     * binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and kept until onStop, so onStart and playTrack do not
     * bind twice, and onStop unbinds only when a bind was made.
     */
    private boolean serviceBindPending = false;
    /**
     * Each flag gates one context menu entry and its handler; both onCreateItemContextMenu and
     * onContextItemSelected check the same flag.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    /**
     * Controls whether the toolbar share action is kept and pinned as an action, or removed from
     * the options menu.
     */
    private boolean showShareItem = true;
    /**
     * Visibility to apply on the next blinker tick; the blinker inverts it after applying it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the starting intent's AutoPlayTrack extra, with -1 meaning none. It is
     * played once, by whichever of refreshList and onServiceConnected first finds both playlist
     * and service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Service connection
    private ServiceConnection audioConnection = new ServiceConnection() {
        // On connect, the screen adopts the service's playlist when both hold the same list, or
        // gives the service this screen's list when the service has none; it then plays any
        // pending autoplay track and repaints the mode icons.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference, whose get can give null;
            // every later use of audioService checks for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Repainted before the playlist swap so the seek bar, times and title match the
            // service's current track right away.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A paused player makes the current time blink, matching what the Paused broadcast
                // does in AudioServiceReceiver.
                startBlinking();
            }
            // Use the list in the service if it is the same one.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // For the same list, this screen takes the service's instance, so current
                    // index, shuffle order and player state are shared objects and later changes
                    // on either side show on both.
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The error count and resume flag are reset whenever the service is handed
                        // or confirmed a list from this screen, as in playTrack and
                        // syncServicePlaylist.
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);

                        // Also update the adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else { // There is no list.
                    // Reached when the service list is null or empty, so the service takes this
                    // screen's list as is.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);
                }
                // An explicit autoplay track wins over the plain autoplay request. Example: an
                // intent with AutoPlayTrack 4 plays index 4 and clears both, and otherwise
                // pendingAutoPlay starts index 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first, and then the screen-specific file name is
            // passed to mergeAndDelete.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio539252_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnected cache service drops any queued cache request that was tied to it.
            cacheRequest = null;
        }
    };

    // Blinks the current time while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Toggles the current time label on each blinker tick. blinkVisible starts false, so the
        // first tick hides the label and the next one shows it again; stopBlinking forces it
        // visible afterwards.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time label once a second. It reschedules itself only while
     * the service reports playing, so a pause ends the loop, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position; the label then
                    // reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Schedule the next update while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track as "Title (Artist, Album, Year)" with empty parts left
     * out, followed by the uri for remote tracks. Example: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)". An item with no title gives only its uri, a null item
     * gives "", and the result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String now = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Compose Title (Artist, Album, Year).
                if (hasArtist || hasAlbum || hasYear) {
                    String composed = title + " (";
                    if (hasArtist) {
                        composed = composed + artist;
                        if (hasAlbum) {
                            composed = composed + ", " + album;
                        }
                        if (hasYear) {
                            composed = composed + ", " + year;
                        }
                    } else if (hasAlbum) {
                        composed = composed + album;
                        if (hasYear) {
                            composed = composed + ", " + year;
                        }
                    } else if (hasYear) {
                        composed = composed + year;
                    }
                    title = composed + ")";
                }

                // Add the link if there is one.
                if (item.isRemote()) {
                    now = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    now = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    now = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, now);
    }

    /**
     * Stores the request so the rationale dialog or the permission callback can finish it. When
     * the permission is already held, the sound is set at once and the pending pair is cleared.
     */
    private void checkStoragePermission(int requestCode, int index) {
        // Stored before the check because the rationale dialog and onRequestPermissionsResult both
        // finish the request later from these fields rather than from the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode doubles as the permission request
                                        // code, so onRequestPermissionsResult maps 1, 2 and 3 back
                                        // to the sound type.
                                        ActivityCompat.requestPermissions(Audio539252.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        return;
                                    default:
                                        // Any other button (Cancel) drops the pending request so a
                                        // later result cannot act on it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The pending pair is kept here; onRequestPermissionsResult uses pendingTrackIndex and
            // clears both.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types, the
        // same mapping used in onRequestPermissionsResult.
        switch (requestCode) {
            case 1:
                setSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved expanded list. maxAge is sent as
     * MAX_AGE_MILLISECS. The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        // An explicit component intent, so only Audio539252_PlaylistManager receives the LOAD
        // action.
        Intent loader = new Intent("com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.action.LOAD", null,
                this, Audio539252_PlaylistManager.class);
        loader.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILE);
        loader.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loader);
    }

    /**
     * Called by the stream metadata callback. It clears the task and item so cancel and
     * onSaveInstanceState no longer see a query in flight, then posts the dialog work to the
     * handler. The handler was created with the activity, so the dialogs are changed on its
     * thread.
     */
    void showTrackInfo(final AudioItem item, final LoadedItem trackInfo) {
        // Clear persistent references.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TASK_PROGRESS_DIALOG);
                    String infoText;
                    // LoadedItem.empty() is compared by reference as the "no data" marker; in that
                    // case only the track title is shown and the status section stays hidden.
                    if (trackInfo != null && trackInfo != LoadedItem.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                                : item.title;
                        // Produces five lines: online or offline (any non-zero streamStatus counts
                        // as online), current and unique listeners, peak listeners, max listeners
                        // and bitrate, each joined with the platform line separator.
                        infoText = getString(trackInfo.streamStatus != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                trackInfo.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        infoText = "";
                    }
                    trackInfoShoutcast = infoText;
                    // Blanked so that onPrepareDialog hides the artist, album and year sections
                    // for a stream, which only reports the status text.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog opens at the top; only a recreated one restores a saved scroll.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it with inactiveColor, while SHUFFLE keeps the current
     * drawable and tints it with activeColor. Any other mode falls back to the inactive look and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int colorFilter;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case SHUFFLE:
                    colorFilter = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    // Use this when you need to apply a new shuffle mode to all the managers.
    // Send null to not show a toast.
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // The local playlist is reshuffled every time SHUFFLE is applied, including when it was
        // already shuffled.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist stored;
        if (audioService != null) {
            stored = audioService.getPlaylist();
        } else {
            stored = null;
        }
        if (stored != null) {
            stored.shuffleMode = mode;
            // A different stored list gets shuffled on its own.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !stored.hasSameOrder(playlist))) {
                stored.shuffle();
            }
        }
        updateShuffleIcon(mode);

        // Finally, save in shared preferences.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(AUDIO_PREFS_PLAYLIST_MODE_KEY, mode.name());
                // commit writes synchronously, so getCurrentShuffleMode reads the new value on the
                // next call, such as in onPrepareOptionsMenu.
                editor.commit();
            }
        }
        // Tell the user.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Each mode sets its drawable and a tint: OFF is the plain icon with the inactive colour, and
     * ONE_TRACK and ALL_TRACKS use the active colour, with ONE_TRACK showing its own icon. The
     * final setColorFilter after the switch is the tint that stays.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int colorFilter;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorFilter = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    // Use this when you need to apply a new repeat mode to all the managers.
    // Send null to not show a toast.
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // The service copy is set first, then the local one, so both managers play under the new
        // mode before the icon and preferences change.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Finally, save in shared preferences.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(AUDIO_PREFS_REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // Tell the user.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which. Back or an outside tap goes
     * to cancelListener instead, so callers must clear their pending state in both places.
     */
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener okCancelListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelListener)
                .setNegativeButton(android.R.string.cancel, okCancelListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and the list it plays is this
        // screen's list; another playlist playing leaves the play button visible here.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound and the path it maps the name to exists on disk;
     * an empty or null name is false without asking the service.
     */
    private boolean isCachedFileExisting(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    private boolean isNewHtml(String uri) {
        // A null uri counts as not new, so it never triggers a stream query.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void requestWriteSettings(int requestCode, int index) {
        // The pending pair is stored so onActivityResult can continue with checkStoragePermission
        // after the user returns from the settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen where the user grants this package
                                // permission to modify system settings; the result returns to
                                // onActivityResult under REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app980555"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands a newly loaded playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens. A service with no list simply receives
        // the new one, and when the service already holds this screen's current instance only the
        // player state is copied before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist stored = audioService.getPlaylist();
            if (stored != null) {
                Playlist.checkConsistency();
                if (!stored.isSameInstance(playlist)) {
                    // A service playing a different list keeps it; the new list is not forced on
                    // it.
                    if (!stored.isSameList(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only while the new list has the service's
                    // current item there. Otherwise the item is looked up in the new list, first as
                    // an item and then by uri. Example: the playing track moved from index 3 to
                    // index 5 in the new list, so 5 becomes the current index.
                    int storedIndex = stored.getCurrentIndex();
                    if (storedIndex == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(storedIndex), audioService.getCurrentItem())) {
                        AudioItem storedTrack = audioService.getCurrentItem();
                        if (storedTrack != null) {
                            storedIndex = newPlaylist.indexOf(storedTrack);
                            if (storedIndex == -1) {
                                storedIndex = newPlaylist.indexOfUri(storedTrack.uri);
                            }
                        } else {
                            storedIndex = -1;
                        }
                    }
                    // Translate the index into the new list.
                    if (newPlaylist.isValidIndex(storedIndex)) {
                        newPlaylist.setCurrentIndex(storedIndex);
                    }
                }
                // Copies the service's playback state onto the new list, so rows and saved state
                // show the state of the player.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // The service gets the new instance; for a service that had no list, this is the only
            // step taken.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void showToast(String message) {
        // null or empty messages are ignored, so callers can pass a missing toast text without
        // checking it.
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
     * With -1, the active colour comes from the toolbar theme's primary text colour, and otherwise
     * it is the given accent. The inactive colour is the theme's secondary text colour derived
     * from it, or the active colour itself when there is no toolbar theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon give the active colour to a mode that is on.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    // Type is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
    private void setSound(int index, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and a ringtone only on a phone. Each failure shows a long toast and stops; success hands
        // the item, folder and type to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no file to use as a sound, so it is refused with a message
                    // naming the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // isPhone is false only on a device reporting no phone type; notification and
                    // alarm sounds are still allowed there.
                    if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev546104.app980555.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev546104.app980555.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev546104.app980555.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String time) {
        // The view is looked up lazily and cached; onStop does not clear this one, unlike
        // titleView and seekBar.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void playTrack(int index) {
        // The index is set on the local list before the adapter check, so an out-of-range tap
        // still moves the current index without starting playback.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at this index and a service reference
        // exists.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumeEnabled(false);
            // The play request goes through startService, so the service keeps running after this
            // screen unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app980555.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi fetch it again and replace the
            // title with the service's now playing text.
            titleView = null;
            // If the service is not bound, it is bound with the same play intent;
            // onServiceConnected then runs updatePlaybackUi.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getAnalyticsEventName() {
        // Yields "audio_event"; callers invoke it and getActivityTitleForAnalytics without using
        // the results.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        // Maps each of the three types to a string resource: TYPE_ALARM is checked first, then the
        // switch handles ringtone and notification.
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists yet, so saved state and the
        // no_track comparisons see the latest text.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts a fresh expansion from the resource arrays. The manager receives an empty list with
     * this screen's id and current modes through setCurrentPlaylist, and the intent carries the
     * resource ids of the four track arrays and the file to save to. The result comes back as
     * PLAYLIST_EXPANDED or ERROR, which stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent expander = new Intent("com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio539252_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio539252/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = getCurrentRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio539252_PlaylistManager.setCurrentPlaylist(builder.build());
        expander.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio539252_track_files);
        expander.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio539252_track_titles);
        expander.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio539252_track_descriptions);
        expander.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio539252_track_types);
        // The file name to write the expanded list to.
        expander.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILE);
        expander.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expander);

        startRefreshAnimation();
    }

    // Called when a playlist has been refreshed somehow or at first load.
    private void refreshList() {
        // Before onCreate sets up the recycler nothing can be shown, so the call does nothing.
        if (recyclerView == null) {
            return;
        }

        // Set up adapter.
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as all three listeners and the
            // row layout; later calls only swap the list in the existing adapter.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio539252));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the saved scroll after each refresh, so a reload or expansion keeps the row
        // position saved by saveListPosition.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameList(audioService.getPlaylist());
                // Autoplay takes over only when the player is stopped, or paused on another list.
                // Example: with the service paused on this same list, nothing restarts, but
                // autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without any autoplay request the method returns here, leaving pendingAutoPlay
                // false.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean sameList = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            // Reached only when both playlist and service exist; without the service, the requests
            // wait for onServiceConnected.
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Named after a fixed string rather than the class, so every screen that uses the same
        // name shares these modes.
        return getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Use this when you want to know the current mode to write, apply, etc.
    private Playlist.RepeatMode getCurrentRepeatMode() {
        // The saved preference comes first. getSavedRepeatMode gives null only when there are no
        // preferences, and only then is the local playlist, the service, or OFF used, in that
        // order.
        Playlist.RepeatMode mode = getSavedRepeatMode(); // Makes first choice.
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

    // Use this when you want to know the current mode to write, apply, etc.
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        // Same order as the repeat mode: saved preference, then local playlist, then service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = getSavedShuffleMode(); // Makes first choice.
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        // A missing key gives OFF. A stored string that is not a RepeatMode name makes valueOf
        // throw IllegalArgumentException.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(AUDIO_PREFS_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        // A missing key gives SEQUENTIAL; as with repeat, an unknown stored name throws from
        // valueOf.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(
                prefs.getString(AUDIO_PREFS_PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        // Reads from the activity-private preferences written by saveListPosition, defaulting to
        // row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, so a row cut off at the top is not the one
            // restored.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible. It is stored as 0, so restoreListPosition
            // then scrolls to the top.
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_POSITION_KEY, first);
                    // Player state and current index are written alongside the position whenever a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        // The seek bar may be null after onStop clears it, so it is looked up again here.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isPlayingThisPlaylist() {
        // False when either side is missing. isSameList decides whether the service plays this
        // screen's list, so a different list in the service counts as not playing here.
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M, write-settings needs no runtime grant and is treated as held.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhone() {
        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE makes this false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // Without a refresh item yet, progressWhenReady asks onCreateOptionsMenu to start the
        // spinner once the menu exists.
        boolean hasItem = refreshItem != null;
        if (hasItem) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
        }
        progressWhenReady = !hasItem;
    }

    private void stopRefreshAnimation() {
        // Clears the spinner and the deferred request, so a menu built later shows the plain
        // refresh icon.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Always looks up the seek bar, since onStop clears the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // While the service plays this list the bar is enabled and filled from the service;
            // otherwise everything is reset to zero and the title shows no_track.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now playing text replaces the title only when no title view is
                    // cached, no text is known, or it shows no_track, so a more specific text set
                    // by broadcasts is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater loop only while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. A user drag seeks the service only while
                // it plays this list, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so that none keeps a playing marker when the service is not playing
            // this list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // The manager saves whatever setCurrentPlaylist holds, so this screen's list is set just
        // before the SAVE request.
        Intent saver = new Intent("com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.action.SAVE", null,
                this, Audio539252_PlaylistManager.class);
        saver.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILE);
        Audio539252_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saver);
    }

    private void updateModeIcons() {
        // Both icons follow the current modes, which come from preferences first.
        updateShuffleIcon(getCurrentShuffleMode());
        updateRepeatIcon(getCurrentRepeatMode());
    }

    private void stopBlinking() {
        // Needs the time view; forcing it visible makes sure the blinker never leaves the label
        // hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Fires when an item view is tapped.
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone type, matching the check in
            // setSound.
            if (showRingtoneMenu && isPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio539252_activity_title);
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
    protected boolean isParentReachable() {
        // Passes this activity and the "material" key to the shared parentChecker.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, the sound request continues only when the grant now exists
        // and a full pending pair is stored; a refusal drops the pair.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this screen's list and starts it at the current index, or 0
            // with no list, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev546104.app980555.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next are forwarded to it.
                // Otherwise only the local current index moves and the rows are redrawn, with
                // nothing played.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE based on the current mode,
                // which comes from preferences first.
                if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step
                // shows its own toast.
                switch (getCurrentRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row, so it goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info keeps the item and opens the progress dialog; onPrepareDialog then starts the
        // metadata query for it.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    trackInfoItem = selected;
                    showDialog(TASK_PROGRESS_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (showRingtoneMenu) {
                    // Sound requests take the write-settings screen first when that grant is
                    // missing; otherwise they go straight to the storage permission check.
                    if (canWriteSettings()) {
                        checkStoragePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildNowPlayingText(selected);
                            // buildNowPlayingText wraps its text in listening_to, so the app name
                            // fallback is used only when that string formats to empty.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppBranding.getAppName(this, appTitleRes)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download the track and play it when done.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Only remote, non-live tracks can be downloaded; other rows are ignored
                    // without a message.
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        // Two separate RequestCodes values keep the play and load PendingIntents
                        // distinct, since intents that differ only in extras would otherwise match
                        // the same PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev546104.app980555.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app980555.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio539252_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app980555.extra.TITLE", title);
                        }
                        // Packs a load request for the saved list into the play intent, so when
                        // the download finishes and the service plays, it can reload this screen's
                        // list.
                        Intent loadIntent = Audio539252_PlaylistManager.createLoadIntent(this, EXPANDED_PLAYLIST_FILE);
                        playIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service starts the download directly. Otherwise a
                            // DOWNLOAD intent with the same uri, autoplay flag and PendingIntent
                            // goes to the cache service.
                            if (cacheService != null) {
                                cacheService.startDownload(selected.uri, false, true, autoplayIntent);
                            } else {
                                Intent download = new Intent("com.mivorio.dev546104.app980555.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI", selected.uri);
                                download.putExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(download);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        // Without a bound cache service, a DOWNLOAD intent with autoplay off is
                        // sent; with one, the uri is queued directly.
                        if (cacheService == null) {
                            Intent download = new Intent("com.mivorio.dev546104.app980555.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI", selected.uri);
                            download.putExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY", false);
                            startService(download);
                        } else {
                            cacheService.queueDownload(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row.
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service plays this list and the row is its
                // current track, so acting on another row leaves playback alone.
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind the track.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the playing row, the service seeks to 0 and the cached position is
                    // reset. For another row, only the cached position is reset, which needs the
                    // bound cache service. Rows are redrawn only when something changed.
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getTrackUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getTrackUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the downloaded track.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // Without a bound cache service, deletion is requested through a DELETE
                        // intent; otherwise the service deletes directly.
                        if (cacheService == null) {
                            Intent delete = new Intent("com.mivorio.dev546104.app980555.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI", selected.uri);
                            startService(delete);
                        } else {
                            cacheService.deleteCached(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls are inflated and wired, the recycler is set up, saved
        // state is restored, and only then is the playlist loaded or built, since refreshList
        // needs the recycler.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio539252_activity_title);

        // Set up UI.
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ids of the inflated layout's root, so lookups such as
            // R.id.music_controls in onToolbarSwatchReady still find the controls.
            controls.setInflatedId(ViewStub.NO_ID);
            // If inflation gives nothing, the stub is hidden so it takes no space.
            if (controls.inflate() == null) {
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
        ImageButton stop = findViewById(R.id.stop);
        if (stop != null) {
            stop.setOnClickListener(this);
        }
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleRes == -1) {
            appTitleRes = AppBranding.getTitleRes(this);
        }

        // True when the track info dialog was showing or a query was running at save time; a saved
        // trackInfoItem counts as a running query.
        boolean trackInfoPending; // Whether the track info dialog is showing or being prepared.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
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
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The fromNotification extra is read but not used.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // Only when the manager is not already loading does this screen start a load or build the
        // list; otherwise it waits for the manager's broadcast.
        if (!Audio539252_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio539252_track_types,
                    R.array.Audio539252_track_files);
            if (playlistExpandable) {
                needRefreshAction = true; // In order to be able to expand it.
                // Expandable lists are loaded from the saved file. The max age is one day normally
                // and 0 when track info was showing or pending. Example: a fresh start sends
                // DateUtils.DAY_IN_MILLIS.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that cannot be expanded is built directly from the four resource arrays
                // with the current modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio539252/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.loadTracks(this, R.array.Audio539252_track_files,
                        R.array.Audio539252_track_titles,
                        R.array.Audio539252_track_descriptions,
                        R.array.Audio539252_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getCurrentShuffleMode();
                resourceBuilder.repeatMode = getCurrentRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start during a load the flags come from the resource check, while a
            // recreated screen keeps its restored flags.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio539252_track_types, R.array.Audio539252_track_files);
            }
            // An expansion already running resumes the spinner.
            if (Audio539252_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume controls will control this type of sound.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Recorded once, as the rotation when the screen was created.
            displayRotation = display.getRotation();
        }

        // Theme colours apply until onToolbarSwatchReady supplies an accent.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused; onPrepareDialog fills them for each
        // show, and removeDialog discards one so the next showDialog builds it again.
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the showing flag, so a later save does
                                // not recreate the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case TASK_PROGRESS_DIALOG: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel the task if not already cancelled.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TASK_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Sharing pins the share action to the toolbar with its icon; otherwise the item is
        // removed from the menu.
        if (showShareItem) {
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
        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running query so its callback does not act after the screen is gone; the
        // item and service reference are dropped too.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track only when the service plays this list and is not
                // stopped; otherwise a toast says there is no current track.
                if (isPlayingThisPlaylist() && !audioService.isStopped()) layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The position is saved first so that refreshList can restore it after the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries apply only with a playlist, and return unhandled without one.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                // Prefers the service's now playing text, with the uri added for remote items.
                // With no current service track, the local current item is used, and the app name
                // is the last fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppBranding.getAppName(this, appTitleRes)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle entries apply the mode but leave handled false, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, player state and current index each time the screen pauses.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the five sections (artist, album, year, stream status, description) shows its
        // heading, line and text only when its string is non-empty; the title falls back to
        // track_has_no_title.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading, line;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the dialog is laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Posted so it runs after layout, when the scroll view can
                                    // scroll as far as trackInfoScrollY.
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TASK_PROGRESS_DIALOG) {
            // Picks the metadata source for trackInfoItem: StreamMetadataTask for live streams,
            // AssetMetadataTask for assets and FileMetadataTask for everything else. The stream's
            // status ends in showTrackInfo (Audio539252LoadedItemCallback), the tags in
            // Audio539252TrackInfoCallback; both clear the item and the task.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A new stream uri starts a StreamMetadataTask; one equal to lastBadHtml shows
                    // empty info right away.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamMetadataTask task = new StreamMetadataTask(new Audio539252LoadedItemCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, LoadedItem.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoListener callback = new Audio539252TrackInfoCallback(this, item);
                // Assets are opened through the AssetManager as a file descriptor for the asset
                // task; other tracks pass their uri to FileMetadataTask.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoTask = task;
                    try {
                        String path = item.uri;
                        // Assets sit under the playlist's folder when it has one. Example: folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3". Before a recreated screen has
                        // its list back, the folder is that of the list's id.
                        String folder = playlist != null ? playlist.folder : "Audio539252";
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio539252TrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                FileMetadataTask task = new FileMetadataTask(callback);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            // With no item, the dialog is removed on a later pass of the handler rather than
            // inside the prepare callback.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TASK_PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the current shuffle and repeat choices as checked in their submenus every time the
        // menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getCurrentRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(checkedId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When the first result is granted, codes 1, 2 and 3 set the ringtone, notification and alarm
     * sound for the stored pendingTrackIndex. The pending pair is cleared in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked; an empty result, as when the request is
        // interrupted, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. A manager status of EXPANDED expands again, SAVED reloads
        // with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio539252_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping instance data; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a query runs; onCreate treats its presence as a pending
        // dialog.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only when the dialog shows; otherwise the last
        // stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stream mode is refreshed here so changes made elsewhere apply when the screen
        // returns.
        streamMode = PodcastPreferences.getStreamMode(this);

        // Bind to local audio service.
        if (!serviceBound && !serviceBindPending) {
            // The bind uses the START action with player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev546104.app980555.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which the download, cancel, reset and delete entries use.
        if (!cacheBound) {
            // A binding is made only when none is active.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for player changes.
        if (audioReceiver == null) {
            // Receivers go through LocalBroadcastManager, so they see only broadcasts sent inside
            // this process.
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app980555.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app980555.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app980555.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app980555.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app980555.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Listen for ringtone set broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app980555.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app980555.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Listen for playlist loads and expansions.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the bind completes, and onServiceConnected repaints again once the service
        // arrives.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save playlist, as it may have been changed due to shuffling and mode playing.
        if (playlistExpandable && !Audio539252_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from local audio service.
        if (serviceBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        // The blinker stops with the screen; onServiceConnected starts it again while paused.
        stopBlinking();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next updatePlaybackUi and setTrackTitle look them up
        // again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // A swatch of -1 leaves the controls' background as it is; the accent still goes to
        // applyToolbarColors, where -1 means theme colours.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService; both actions are
     * matched without any further handling.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app980555.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev546104.app980555.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded list replaces the local one and is
     * shown, a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced. It is true when a service exists and
                // either has no list or holds the same list as the old local one. Example: a
                // service playing another screen's list gives false, so it keeps playing that
                // list.
                boolean syncService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist));

                // These are not kept by the playlist manager, so take them from the preferences.
                Playlist.RepeatMode repeat = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffle = getCurrentShuffleMode();
                Playlist newPlaylist = Audio539252_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The loaded list is saved back right away through the manager.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so one is expanded from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist));

                Playlist.RepeatMode repeat = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffle = getCurrentShuffleMode();
                Playlist newPlaylist = Audio539252_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. On ERROR, only ERROR_EXPANDING stops the spinner,
            // and valueOf throws for a status that is not a PlaylistStatus name.
            if (!"com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every player broadcast is ignored unless the service plays this screen's list, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev546104.app980555.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and a PlaybackState name; valueOf throws
                // NullPointerException for a missing extra and IllegalArgumentException for an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, the title is cleared unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing marker follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev546104.app980555.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev546104.app980555.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev546104.app980555.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. When the player is stopped and the
                // title is not no_track, the text is blanked, so a stopped player shows no title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED is matched without further handling; an ERROR with a message shows it
            // in the title.
            if (!"com.mivorio.dev546104.app980555.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev546104.app980555.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player and the files on disk.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it on a worker thread.
         */
        Audio539252 activity;

        /**
         * For each playlist row with a cache entry, the cached flag is matched with the file on
         * disk, auto-queued downloads are started, and a stale playing state is reset. With the
         * player present, the current row's state is set from the player. It returns whether
         * anything changed, so the UI is redrawn only then.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean updateUi = false;
            if (list != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCachingEnabled();
                boolean autoQueue = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, curItem is AudioItem.empty(), and
                    // isCurItem is always combined with sameList, so only the cache states are
                    // corrected.
                    boolean sameList = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem curItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurItem = item.isSameTrack(curItem);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cache = activity.cacheService.getCacheItem(uri);
                                if (cache.cached) {
                                    // A cached flag without caching enabled or without the file on
                                    // disk is cleared.
                                    if (!(cacheEnabled && activity.isCachedFileExisting(cache.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updateUi = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileExisting(cache.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }
                                CacheItem.CacheState cacheState = cache.state;
                                // With auto-download on, queued remote non-live items are queued
                                // again with the cache service.
                                if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isCurItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }

                            // Update the player state.
                            if (sameList && isCurItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, state);
                                updateUi = true;
                            }
                        }
                    }
                } else { // Sync without player state.
                    // Without a player, only the cached flag and the DOWNLOADED state are
                    // corrected; rows that already match are skipped with continue.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cache = activity.cacheService.getCacheItem(uri);
                                if (cache.cached) {
                                    if (cacheEnabled && activity.isCachedFileExisting(cache.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileExisting(cache.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateUi = true;
                            }
                        }
                    }
                }
            }
            // Boxed as a Boolean for onPostExecute.
            return updateUi;
        }

        @Override
        protected final void onCancelled() {}

        // Update the UI after checking items.
        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when the task was not cancelled, something changed, and the
            // recycler still exists.
            Boolean res = (Boolean) result;
            if (!isCancelled() && res && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
