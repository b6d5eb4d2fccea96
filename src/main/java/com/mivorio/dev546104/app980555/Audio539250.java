/*
 * Runs an audio playlist screen: it obtains a playlist, shows it in a RecyclerView, and drives a
 * bound AudioService for playback and a bound AudioCacheService for downloads. Playback commands
 * go to the service as started intents. Playback state comes back as local broadcasts, which
 * AudioServiceReceiver turns into seek bar, time, title and button updates. Expandable lists are
 * loaded, expanded and saved by Audio539250_PlaylistManager, which hands results back through its
 * static current playlist and a broadcast. Shuffle and repeat modes persist in shared preferences
 * and reach both lists. A per-track context menu sets sounds, shares, downloads and opens a
 * track-info dialog.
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
import android.graphics.drawable.Drawable;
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
 * Implements the control-button click listener and both adapter callbacks, so refreshList passes
 * this activity to the PlaylistAdapter constructor three times.
 */
public class Audio539250 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Title string resource used in the fallback share text; -1 until onCreate fills it from
     * AppBranding.getTitleRes.
     */
    int appTitleRes = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    private static boolean enabledFlag = true;

    /**
     * Builds the share text for one item. With a title, the artist, album and year that are
     * non-empty follow in brackets, comma separated, in that order. Without a title the URI alone
     * is used. For example, title "Song", artist "Ann", no album and year "1999" give "Song (Ann,
     * 1999)". The text is always passed through the listening_to format, so a null item still
     * yields that string with an empty argument.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";
        if (item == null) {
            //don't do anything
        } else if (item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            itemDescription = item.title;

            // Brackets are added only when at least one of the three parts is non-empty, so a bare
            // title stays as it is.
            if (hasArtist || hasAlbum || hasYear) {
                itemDescription += " (";
                if (hasArtist) {
                    itemDescription += artist;
                    if (hasAlbum) {
                        itemDescription += ", " + album;
                    }
                    if (hasYear) {
                        itemDescription += ", " + year;
                    }
                } else if (hasAlbum) {
                    itemDescription += album;
                    if (hasYear) {
                        itemDescription += ", " + year;
                    }
                } else if (hasYear) {
                    itemDescription += year;
                }
                itemDescription += ")";
            }

            // A remote item gets its URI after a space; with URI "u" the example above becomes
            // "Song (Ann, 1999) u".
            if (item.isRemote()) {
                if (itemDescription.length() > 0) {
                    itemDescription += " ";
                }
                itemDescription += item.uri;
            }

        } else if (item.uri != null && item.uri.length() > 0) {
            itemDescription = item.uri;
        }


        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it is
     * separate from the sound codes 1 to 3 used as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Sound code (1 ringtone, 2 notification, 3 alarm) and playlist index waiting for a permission
     * answer; -1 in both means nothing is pending. Dialog cancels, refusals and permission results
     * reset them.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneTrack = -1;
    /**
     * Each receiver is registered on the local broadcast manager in onStart and unregistered and
     * nulled in onStop; the null check in onStart keeps one registration per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen. OK
     * starts that screen for a result, which onActivityResult handles by going on to the storage
     * permission if writing is now allowed. Cancel, back or any other button clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int ringtoneTrack) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneTrack = ringtoneTrack;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app980555"));
                        Audio539250.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * a touch outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Takes the menu's sound code (1, 2 or 3), not a RingtoneManager type. If storage access is
     * already granted, the code is mapped to its RingtoneManager type and setAsSound runs at once;
     * a code outside 1 to 3 sets nothing. Otherwise the permission is requested with the code
     * itself as request code, so onRequestPermissionsResult can tell which sound to set from that
     * code alone.
     */
    private void requestStoragePermission(int newRingtoneType, int ringtoneTrack) {
        pendingRingtoneType = newRingtoneType;
        pendingRingtoneTrack = ringtoneTrack;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (newRingtoneType) {
                case 1:
                    newRingtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingRingtoneTrack, newRingtoneType);
                    break;
                case 2:
                    newRingtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingRingtoneTrack, newRingtoneType);
                    break;
                case 3:
                    newRingtoneType = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingRingtoneTrack, newRingtoneType);
                    break;
            }
            // The granted path ends here, so the pending request is cleared at once.
            pendingRingtoneType = -1;
            pendingRingtoneTrack = -1;
        } else {
            // When the system says a rationale is due, an explanation dialog comes first, and its
            // OK button then makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending code doubles as the request code, matching the cases
                                // in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio539250.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
            }

        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, with a maximum age in
     * milliseconds; onCreate passes a day or 0 and onRestart a day. The result is handled by
     * PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to an
     * expansion.
     */
    private void requestPlaylistLoad(long maxPlaylistAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.action.LOAD", null, this, Audio539250_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILENAME", "Audio539250_playlist.json");
        loadIntent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
        startService(loadIntent);
    }

    /**
     * Root view of the track info dialog, set when the dialog is created; updateTrackInfoViews
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are saved and restored with the instance state, so a
     * recreated dialog shows the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null while a fetch is pending. It is saved under
     * GettingTrackInfo, and onCreate treats a restored value as a pending dialog.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask infoTask;
    /**
     * URI recorded as having no usable stream metadata; onPrepareDialog skips the fetch for it.
     * Volatile makes a write from any thread visible to the others.
     */
    volatile String lastBadHtml;

    /**
     * True only for a non-null URI that differs from lastBadHtml. For example, with lastBadHtml
     * "a", the URI "b" gives true, "a" gives false and null gives false.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Turns a metadata result into the track info dialog. Clearing infoTask and trackInfoItem
     * first marks the fetch as over, so a saved state no longer asks for it. The dialog work is
     * posted to the activity's handler, so it runs on the main thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final LoadedItem info) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {

                            // The progress dialog is removed rather than just dismissed, so the
                            // next showDialog builds a fresh one through onCreateDialog.
                            removeDialog(DIALOG_GETTING_INFO);
                            String newTitle;
                            String newShoutcast;

                            // A null result, or the LoadedItem.empty() value compared by
                            // reference, means there is no stream metadata. Only the item title is
                            // shown, and the stats text stays empty, which hides its section.
                            if (info == null || info == LoadedItem.empty()) {
                                newTitle = item.title;
                                newShoutcast = "";
                            } else {
                                String nl = System.getProperty("line.separator");

                                // The song title goes under the item title after a blank line. For
                                // example, "Radio" and "Tune" give "Radio", an empty line, then
                                // "Tune".
                                if (info.getSongTitle().length() > 0) {
                                    newTitle = item.title + nl + nl + info.getSongTitle();
                                } else {
                                    newTitle = item.title;
                                }

                                // Any non-zero stream status reads as online. The five stats lines
                                // are joined with the platform line separator.
                                String status = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                                String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                                String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                                String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                                String bitRate = getString(R.string.metadata_bitrate, info.bitrate);

                                newShoutcast = status + nl +
                                        listeners + nl +
                                        peakListeners + nl +
                                        maxListeners + nl +
                                        bitRate;

                            }

                            trackInfoTitle = newTitle;
                            // Artist, album and year are emptied, so updateTrackInfoViews hides
                            // their sections for this result.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = newShoutcast;
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            // Set before showDialog, because onPrepareDialog fills the views only
                            // while this flag is true.
                            showingTrackInfo = true;

                            showDialog(DIALOG_TRACK_INFO);
                            isDifferentFromLastBad(item.uri);
                        }
                    });
        }
    }

    /**
     * Request codes 1, 2 and 3 are the sound codes passed by requestStoragePermission and map to
     * ringtone, notification and alarm. The sound is set only when the first result is a grant.
     * Other codes go to the superclass. In every case the pending request is cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    /**
     * On return from the write-settings screen, canWriteSettings is checked again and the result
     * code plays no part. If writing is now allowed and a request is still pending, the storage
     * permission step follows; otherwise the pending request is dropped. The superclass sees every
     * result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingRingtoneTrack);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * SEQUENTIAL, and any other mode through the shared default, loads the plain shuffle icon with
     * the inactive tint. SHUFFLE keeps the current drawable and tints it with the normal colour.
     * Nothing happens if the layout has no shuffle indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            Drawable toSet = null;
            int newColor;
            switch (mode) {
                default:
                case SEQUENTIAL:
                    toSet = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    newColor = inactiveIconColor;
                    break;
                case SHUFFLE:
                    newColor = normalIconColor;
                    break;
            }
            if (toSet != null) {
                indicator.setImageDrawable(toSet);
            }
            indicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon with the inactive tint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both with the normal tint. The last setColorFilter call sets the
     * tint in every case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            Drawable toSet = null;
            int newColor;
            switch (mode) {
                default:
                case OFF:
                    toSet = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    newColor = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    toSet = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    newColor = normalIconColor;
                    break;
                case ALL_TRACKS:
                    toSet = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    newColor = normalIconColor;
                    break;
            }

            indicator.setImageDrawable(toSet);
            indicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list scroll state goes to
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app980555.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode name, defaulting to SEQUENTIAL, so null comes back only when
     * getPrefs returns null. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        return result;
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, updates the indicator,
     * stores the mode and shows the toast if one is given. Turning shuffle on reshuffles the local
     * list. The service's list is reshuffled only when there is no local list or hasSameOrder
     * reports that the two differ.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }


        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", newMode.name());
                // commit writes the change synchronously on the calling thread.
                edit.commit();
            }
        }


        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Mirrors loadShuffleModePref: the REPEAT_MODE default is OFF, so null means no preferences
     * file, and an unknown stored name throws.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return result;
    }

    /**
     * Pushes the mode to the service first, then to the local list, then updates the indicator,
     * stores the mode under REPEAT_MODE and shows the toast if one is given. The service or the
     * list is skipped when absent, and the stored value still reaches lists built later through
     * getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }


        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", newMode.name());
                edit.commit();
            }
        }


        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference wins. The local list, then the service, then OFF are used only when no
     * preferences file is available. Because the preference default already yields OFF, a fresh
     * install reports OFF whatever the lists hold.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatModePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same order as getRepeatMode: the preference first, then the local list, the service and
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleModePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Before API level M no runtime grant is needed, so the result is true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Reports a phone radio unless TelephonyManager says PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having one. The result hides the ringtone menu entry and refuses
     * ringtones on devices without telephony.
     */
    private boolean hasPhoneService() {
        boolean result = true;

        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    result = false;
                    break;
                default:
                    break;
            }

        }

        return result;
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored; any other
     * position is played through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio539250_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Looked up on first use and kept; updatePlayPauseButtons shows exactly one of the two.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Pause shows only when playback is running and the service's list is this screen's list, so
     * playback from another screen leaves the play button here. Each button is looked up once and
     * skipped if the layout lacks it.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The screen's list. After onServiceConnected or a playlist broadcast it can be the very
     * object the service holds, so calls such as setCurrentIndex then also change the service's
     * list.
     */
    private Playlist playlist;

    private int toolbarColor;
    private AudioCacheLink cacheLink;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * needRefreshAction keeps the refresh menu item; playlistExpandable marks a list built by the
     * playlist manager. Both survive recreation through the saved state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks for track 0 once the service and the list are both ready; autoPlayTrack
     * asks for a given index and takes precedence. Both are cleared once used.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when a spinner was requested before the menu existed; onCreateOptionsMenu then shows it.
     * It is also saved with the instance state.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Last text given to the title, kept even without the view. refreshPlaybackUi and the receiver
     * compare it with the no_track string, and it survives recreation.
     */
    private String statusText;
    /**
     * True while the track info dialog is meant to be open; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * The time and title setters look up their views on first use and cache them; if the layout
     * lacks the view, the call has no effect.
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
     * The text goes into statusText before the view is touched, so it is kept even when the view
     * is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Each tick applies blinkVisible and then flips it. Starting from false, the first tick hides
     * the current time, the second shows it, and so on. Ticks have no effect until currentTimeView
     * has been looked up.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Has no effect unless the time view is known. Otherwise it stops the ticks and makes the time
     * visible, whichever blink phase was showing.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and the current time label, looking up the seek bar first if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Created during field initialisation on the main thread, so runnables posted to it run on the
     * main looper.
     */
    final private Handler handler = new Handler();
    /**
     * Copies the service position to the seek bar and time label. It then reposts itself one
     * second later through the seek bar while the service reports playing, so the loop ends by
     * itself when playback stops. A position of -1 shows 0:00. refreshPlaybackUi starts the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position == -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Extra carrying the track index in play intents; the play button and playTrack set it.
     */
    final static String intentExtraTrackIndex = "com.mivorio.dev546104.app980555.extra.TRACK_INDEX";

    /**
     * Display rotation read in onCreate; it stays -1 when no display is returned.
     */
    int displayRotation = -1;

    /**
     * The share item is shown as an action with its icon when shareActionEnabled is set, and
     * removed otherwise. The refresh item, and the stored reference to it, are kept only for lists
     * that need refreshing. If a spinner was requested before the menu existed, it starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * True only when the service is bound, this screen has a list, and isSameList matches that
     * list with the service's. Most UI updates and the audio receiver depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is prepared, so the marks follow changes made with the indicator buttons. Any other
     * repeat mode marks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int menuItemId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices apply the mode and then still reach the superclass, because handled stays
     * false for them. Repeat choices need a list; without one they also fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // Scrolls to the current track only when this list is in the service and playback
                // is not stopped; otherwise a toast says there is no current track.
                if (isPlayingThisPlaylist() && !audioService.isStopped()) layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll position and asks the manager to rebuild the list; the
                // new list comes back through the PLAYLIST_EXPANDED broadcast.
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Share text comes from the service's now-playing text when it has a track, skipping
            // the no_track placeholder, and the URI is added for remote items. Otherwise the local
            // list's current item is described. If nothing is found, the app name fills the
            // listening_to text.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppBranding.getAppName(this, appTitleRes));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs in this order: inflate the controls, wire the buttons, set up the list, restore saved
     * state, read the intent, then obtain a list. If the manager is idle, an expandable list is
     * requested from it and a fixed list is built at once from resource arrays. If the manager is
     * busy, its result arrives later through the receiver, and a running expansion gets the
     * refresh spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio539250_activity_title);

        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id instead of receiving a new one.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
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

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without null checks here and in later
        // methods.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleRes == -1) {
            appTitleRes = AppBranding.getTitleRes(this);
        }

        // A track info dialog counts as pending if it was showing, or a fetch was in progress,
        // when the state was saved; this sets the load age below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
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

            // These flags restore the refresh menu state, so a spinner that was running reappears
            // when the menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra asks for that track once the service connects; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);

        }

        autoPlayPending = false;

        // When the manager is idle, the list is obtained now. Otherwise a load or expansion is
        // already under way and its broadcast will deliver the list.
        if (!Audio539250_PlaylistManager.isLoading(this)) {
            // isExpandable works from the track types and files arrays to decide whether the
            // manager must build the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio539250_track_types, R.array.Audio539250_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The day limit is passed only when no track info dialog is open or pending;
                // otherwise 0 is passed.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // A fixed list is built straight from the resource arrays with the stored shuffle
                // and repeat modes and shown at once. The same id is given to the list in
                // expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio539250/playlist_1";
                Playlist.PlaylistBuilder trackBuilder = builder.loadTracks(this, R.array.Audio539250_track_files, R.array.Audio539250_track_titles, R.array.Audio539250_track_descriptions, R.array.Audio539250_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // The flags are recomputed only on a fresh start; after recreation the saved values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio539250_track_types, R.array.Audio539250_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio539250_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));


        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the icon colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Loads the ad again when the superclass reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the list scroll position and player state on every pause, and clears
     * retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * For expandable lists, coming back to the screen repeats the manager step that matches its
     * status. EXPANDED starts a new expansion and SAVED starts a load limited to one day; other
     * statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio539250_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The keys here must match those read in onCreate, including the spelling LastBad7Html. The
     * scroll position is read from the dialog only while it is showing; otherwise no scroll value
     * is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        if (trackInfoItem != null) {
            saveState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        saveState.putString("LastBad7Html", lastBadHtml);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    /**
     * serviceBound turns true once the connection is live. bindRequested turns true as soon as
     * bindService is called, so onStart does not bind again while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * On connection, the UI is refreshed and blinking resumes if this list is paused. The lists
     * are then reconciled: if the service holds a non-empty list matching this one, the screen
     * adopts the service's object for itself and its adapter; if the service's list is missing or
     * empty, the service gets this screen's list. A different non-empty list is left alone. A
     * requested auto-play then starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The null checks that follow cover a null result from serviceReference.get().
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService == null) {
            } else if (!isPlayingThisPlaylist()) {
            } else {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                } else {
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();

                if (currentList != null && currentList.size() != 0) {
                    if (playlist.isSameList(currentList)) {
                        // Adopting the service's object keeps its current index and order here,
                        // instead of replacing them with this screen's copy.
                        playlist = currentList;
                        // Whenever the list is tied to the service, its error count is reset and
                        // resume is switched off.
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);
                }

                // An explicit track from the intent takes precedence over the generic request,
                // which starts track 0. Both are cleared so the play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending){
                    playTrack(0);
                    autoPlayPending = false;
                } else {

                }
            }

            // The indicators are redrawn last; applyThemeColors may have reset their tint earlier.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Track index requested by the launching intent; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Off the main thread, reconciles the cache service's record for every track with the files on
     * disk and with current playback. The owner field must be set before execute, because every
     * step reads the activity's list and services through it. The result is a Boolean saying
     * whether any record changed, and onPostExecute redraws the list only in that case.
     */
    final class PlaylistSyncTask extends AsyncTask<Object, Object, Object> {
        Audio539250 owner;

        @Override
        protected Object doInBackground(Object... params) {
            boolean foundChange = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // With caching disabled no cached file counts as present, so every record flagged
                // as cached is marked not downloaded below.
                boolean allowCache = CachePolicy.isCachingEnabled();
                boolean allowDownload = CachePolicy.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isPlayingThisList = owner.playlist.isSameList(owner.audioService.getPlaylist());
                    // An empty item is used when the service plays another list; isCurrentItem
                    // matters only together with isPlayingThisList below.
                    AudioItem currentItem = isPlayingThisList ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = owner.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            // Only tracks with a cache record are reconciled here; the
                            // current-track status further down applies to every track.
                            if (!owner.audioCacheService.isCached(uri)) {
                            } else {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);


                                // A record flagged as cached whose file is gone, or read while
                                // caching is off, is marked not downloaded.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (allowCache) {
                                        fileExists = owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(owner.audioCacheService.getCachedPath(cacheItem.fileName))).exists();
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        foundChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (allowCache) {
                                        fileExists = owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(owner.audioCacheService.getCachedPath(cacheItem.fileName))).exists();
                                    }
                                    if (fileExists) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    foundChange = true;
                                }


                                // Queued tracks start downloading when auto-download is on, except
                                // local or live ones. A PLAYING or STREAMING mark on any track
                                // other than this list's current one becomes STOPPED.
                                CacheItem.CacheState currentState = cacheItem.state;
                                if (allowDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.startDownload(item.uri, false, false, null);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING) {
                                    if (!isPlayingThisList || !isCurrentItem) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        foundChange = true;
                                    }
                                } else if (currentState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisList || !isCurrentItem) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        foundChange = true;
                                    }
                                }
                            }

                            // The current track of this list then gets STREAMING, PLAYING or
                            // PAUSED from the service; any other service state leaves its record
                            // as it is.
                            if (isPlayingThisList && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        foundChange = true;
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        foundChange = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    foundChange = true;

                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run and playback marks
                    // are left alone.
                    int numTracks = owner.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (!owner.audioCacheService.isCached(uri)) {
                            } else {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (allowCache) {
                                        fileExists = owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(owner.audioCacheService.getCachedPath(cacheItem.fileName))).exists();
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        foundChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (allowCache) {
                                        fileExists = owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(owner.audioCacheService.getCachedPath(cacheItem.fileName))).exists();
                                    }
                                    if (fileExists) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    foundChange = true;
                                }
                            }
                        }
                    }
                }
            }

            return foundChange;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The Boolean from doInBackground; a cancelled task does not redraw the list.
            Boolean foundChange = (Boolean) o;
            if (!isCancelled() && foundChange) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    private PlaylistSyncTask playlistSyncTask;

    /**
     * Reads the stream mode, binds the audio and cache services, registers the three local
     * receivers and refreshes the playback UI. The audio service is bound with a START action and
     * player type 0 and is created if needed. onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getStreamMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev546104.app980555.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev546104.app980555.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The audio service's state, now-playing text, position, track and error broadcasts
            // arrive under these actions, and AudioServiceReceiver handles them.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev546104.app980555.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app980555.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app980555.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app980555.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app980555.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev546104.app980555.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev546104.app980555.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Rebuilds the playback controls from the service. When the service is absent or plays another
     * list, the bar is disabled, both times read 0:00 and the title shows no_track. Otherwise the
     * bar's range and position come from the service, the title comes from the service only if
     * none is shown, the progress loop starts while playing, and user drags seek.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService == null || !isPlayingThisPlaylist()) {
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

            } else {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when titleView is
                    // null (playTrack clears it), or when the title is missing or no_track; any
                    // other title, such as an error message, stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    // -1 from the service means there is no position yet and shows as 0:00; the
                    // same applies to the duration below.
                    if (progress == -1) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }

                    int max = audioService.getDuration();
                    if (max == -1) {
                        setTotalTimeText("0:00");
                    } else {
                        setTotalTimeText(TimeFormat.format(max));
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar fromSeekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar fromSeekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar fromSeekBar, int position, boolean fromUser) {
                        // Only user drags seek; progress set by code also fires this listener and
                        // is ignored. When the service plays another list, the label follows the
                        // drag but no seek is made.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(position);
                                }
                                setCurrentTimeText(TimeFormat.format(position));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Saves an expandable list unless a save is already under way, cancels any sync task, unbinds
     * both services, stops blinking, unregisters the receivers and drops the cached views. The
     * spinner is hidden and startProgressWhenReady cleared, so the next start shows no leftover
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio539250_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        if (bindRequested) {
            // Both flags are cleared so the next onStart binds again.
            unbindService(serviceConnection);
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

        // These views are looked up again on their next use.
        titleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    /**
     * -1 means the toolbar has no swatch colour; the controls' background is left as it is, but
     * the icon colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int iconColor) {
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    /**
     * Starting icon tints, used until applyThemeColors finds a theme colour or is given one.
     */
    private int normalIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no colour from the caller, so it is read from the toolbar theme, keeping the
     * previous value when no theme is set. The inactive colour is derived from the normal one and
     * used for the shuffle and repeat indicators.
     */
    private void applyThemeColors(int toolbarNormalIconColor) {
        if (toolbarNormalIconColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            normalIconColor = toolbarNormalIconColor;
        }

        // The inactive colour starts as the normal one. When a toolbar theme exists, it is
        // replaced by that theme's secondary text colour, computed with the normal colour passed
        // along.
        int toolbarInactiveIconColor = normalIconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarInactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalIconColor);
        }

        inactiveIconColor = toolbarInactiveIconColor;

        // Controls and labels take the normal colour. The shuffle and repeat indicators take the
        // inactive one until their update methods retint them by mode.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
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
     * Scrolls to the row saved by saveListState, or to the top when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the list's
     * player state and current index, in the activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Shows the current list, creating the adapter once and swapping its list on later calls, then
     * restores the saved scroll position. A requested auto-play runs only if the service is
     * stopped, or paused on another list. Once both the list and the service exist, the request is
     * dropped either way.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio539250));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrent = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private boolean cacheBound;
    /**
     * Points the cache service at the shared audio_cache.dat and then passes this screen's own
     * cache file name to mergeAndDelete; the current file is set before the merge call.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio539250_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and cacheLink are cleared here; audioCacheService is not reset.
            cacheBound = false;
            cacheLink = null;
        }
    };

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;

    /**
     * Returns "audio_event": "Audio" lowercased, followed by the suffix. toLowerCase uses the
     * default locale.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private Toast toast = null;

    /**
     * Reuses one Toast and only changes its text, so successive messages go through the same
     * toast. Null or empty messages are ignored.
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
     * Play, pause and stop go to the service as intents, and a null service makes them do nothing.
     * Previous and next move the service when it plays this list; otherwise they move only the
     * local cursor and redraw the list. The shuffle indicator toggles. The repeat indicator cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.pause:
                if (audioService == null) {

                } else {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService == null) {

                } else {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.play:
                if (audioService == null) {

                } else {
                    // Play first hands this list to the service, replacing whatever list it held,
                    // then asks for the list's current index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(intentExtraTrackIndex, trackIndex);
                    intent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.prev:
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.previous();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }

                break;
            case R.id.next:
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                switch (getRepeatMode()) {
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
        }
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
        int labelID = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(labelID);
    }

    /**
     * The list is set as the manager's current playlist before the save service starts, because
     * the save intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.action.SAVE", null, this, Audio539250_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILENAME", "Audio539250_playlist.json");

        Audio539250_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    // Brings the service in line with a newly loaded playlist, keeping its current track if it is the same list.
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();

                // When the service already holds this very object, no index matching is needed.
                // Otherwise its list must match the new one, or the method returns without handing
                // anything over.
                if (!serviceList.isSameInstance(playlist)) {
                    if (!serviceList.isSameList(newList)) {
                        return;
                    }
                    // For example, the service stands at index 3 but the new list has the current
                    // track at 5. Item 3 fails the check, indexOf returns 5, and the new list
                    // moves to 5. If no lookup finds the track, setCurrentIndex is skipped unless
                    // isValidIndex accepts the result.
                    int currentPosition = serviceList.getCurrentIndex();
                    // The stored index is kept only while it points, in the new list, at the track
                    // the service reports as current. Otherwise that track is looked up in the new
                    // list, first as an item and then by URI.
                    if (currentPosition == -1 || !AudioItem.areSameTrack(newList.getItem(currentPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentPosition = newList.indexOf(currentItem);
                            if (currentPosition == -1) {
                                currentPosition = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }
                    if (newList.isValidIndex(currentPosition)) {
                        newList.setCurrentIndex(currentPosition);
                    }
                }
                // Whenever the service had a list, the new list takes over its playback state.
                newList.playerState = audioService.getPlaybackState();
            }

            // The service gets the new list even when it held none before.
            audioService.setPlaylist(newList);
            audioService.errorCount = 0;
        }
    }

    /**
     * Moves the list cursor to the index, then starts playback only if the adapter has an item
     * there and the service is bound. titleView is cleared so that refreshPlaybackUi shows the new
     * now-playing text. If the service is not bound, binding with the play intent is requested,
     * and onServiceConnected refreshes the UI.
     */
    private void playTrack(int newIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(newIndex);
        }

        AudioItem item = null;
        // The item comes from the adapter, so without an adapter nothing plays, although the
        // cursor has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(newIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumeEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(intentExtraTrackIndex, newIndex);

            startService(intent);

            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Switches for the context menu entries and the share action; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected reads back. Groups: 6 track info (only with an item), 1 ringtone (only
     * with telephony), 2 notification, 3 alarm, 4 share. No list or an invalid index adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {

        } else if (!playlist.isValidIndex(index)) {

        } else {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks, in order, for mounted external storage, a list, a valid index and an item, then
     * refuses live streams and, on devices without telephony, ringtones. Otherwise
     * SetRingtoneService receives the item, the list folder and the type. SetRingtoneReceiver is
     * registered for that service's RINGTONE_SET and ERROR actions.
     */
    private void setAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev546104.app980555.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev546104.app980555.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev546104.app980555.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount does not count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * An item id of -1 goes to the superclass. Groups 1 to 3 start the sound chain, with the group
     * number as sound code: write-settings access first if it is missing, then the storage
     * permission. Group 6 opens the info progress dialog and 4 shares. 11 and 12 download remote
     * non-live tracks with or without auto-play, 13 cancels a download, 14 and 15 play, 16 and 17
     * pause or stop the current track, 18 rewinds it and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        boolean trackEvent = false;
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    if (currentItem != null) {
                        // trackInfoItem must be set before showDialog, because onPrepareDialog
                        // reads it to start the fetch.
                        trackInfoItem = currentItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;

                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String description = describeItem(selectedItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppBranding.getAppName(this, appTitleRes));
                            }
                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                        }
                    }

                    if (sendIntent != null) {

                        startActivity(sendIntent);
                    }
                }
                break;
            case 11: {
                if (playlist == null) {
                } else {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    if (currentItem == null || !currentItem.isRemote() || currentItem.type.isLiveStream()) {
                    } else {
                        Intent loadIntent;
                        Intent autoPlayIntent;

                        // Each of the two PendingIntents gets its own request code from
                        // RequestCodes.next.
                        int autoPlayRequest = RequestCodes.next();

                        Playlist currentList = playlist;

                        String title = currentItem.title;

                        autoPlayIntent = new Intent("com.mivorio.dev546104.app980555.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev546104.app980555.extra.TRACK_INDEX", itemIndex);
                        autoPlayIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYLIST_ID", currentList.id);
                        }

                        // The play intent carries the list id, the manager's action prefix, the
                        // title if there is one, and a PendingIntent for the manager's load
                        // intent; the whole intent is wrapped as a PendingIntent and given to the
                        // download with auto-play on.
                        autoPlayIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYLIST_MANAGER_PREFIX", Audio539250_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev546104.app980555.extra.TITLE", title);
                        }

                        loadIntent = Audio539250_PlaylistManager.createLoadIntent(this, "Audio539250_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev546104.app980555.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playbackIntent = PendingIntent.getService(this, autoPlayRequest, autoPlayIntent, 0);

                        if (playbackIntent != null) {
                            // A bound cache service takes the request directly. Otherwise the
                            // service is started with a DOWNLOAD intent carrying the same URI and
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(currentItem.uri, false, true, playbackIntent);
                            } else {
                                Intent cacheAdd = new Intent("com.mivorio.dev546104.app980555.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheAdd.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI", currentItem.uri);
                                cacheAdd.putExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY", true);
                                cacheAdd.putExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY_INTENT", playbackIntent);
                                startService(cacheAdd);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }


                break;
            }
            case 12: {
                if (playlist == null) {
                } else {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    if (currentItem == null || !currentItem.isRemote() || currentItem.type.isLiveStream()) {
                    } else {
                        if (audioCacheService == null) {
                            Intent cacheAdd = new Intent("com.mivorio.dev546104.app980555.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheAdd.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI", currentItem.uri);
                            cacheAdd.putExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY", false);
                            startService(cacheAdd);
                        } else {
                            audioCacheService.startDownload(currentItem.uri, false, false, null);
                        }
                    }
                }


                break;
            }
            case 13: {
                if (playlist == null || audioCacheService == null) {
                } else {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(itemIndex);
                trackEvent = true;

                break;
            }
            case 16: {

                Intent intent = null;
                if (audioService == null || playlist == null) {
                } else {
                    // Pause here, and stop below, act only on the track the service is currently
                    // on in this list; any other row does nothing.
                    boolean isCurrent = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (!isCurrent) {
                    } else {
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
                if (intent != null) {
                    startService(intent);
                }
                break;
            }
            case 17:{
                Intent intent = null;
                if (audioService == null || playlist == null) {
                } else {
                    boolean isCurrent = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (!isCurrent) {
                    } else {
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
                if (intent != null) {
                    startService(intent);
                }
                break;
            }
            case 18: {
                boolean itemAffected = false;
                if (audioService != null && playlist != null) {
                    // The current track is rewound both in the player and in the cache. Any other
                    // track only has its stored position zeroed, which needs the cache service.
                    boolean isCurrent = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (isCurrent) {
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getTrackUri(itemIndex), 0);
                        }
                        itemAffected = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getTrackUri(itemIndex), 0);
                        itemAffected = true;
                    }

                    if (itemAffected) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            case 19: {
                if (playlist == null) {
                } else {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    if (currentItem == null) {
                    } else {
                        // Without a bound cache service, the delete is sent as a DELETE intent
                        // instead.
                        if (audioCacheService == null) {
                            Intent cacheDelete = new Intent("com.mivorio.dev546104.app980555.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheDelete.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI", currentItem.uri);
                            startService(cacheDelete);
                        } else {
                            audioCacheService.deleteCached(currentItem.uri);
                        }
                    }

                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        if (trackEvent) {
            buildEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * TRACK_INFO keeps its inflated view in trackInfoView so that updateTrackInfoViews and
     * onSaveInstanceState can reach it; OK and cancel clear showingTrackInfo. GETTING_INFO is an
     * indeterminate progress dialog; cancelling it stops the running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_GETTING_INFO: {
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                return gettingInfoDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    private static final int DIALOG_GETTING_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Runs on each showDialog. For GETTING_INFO it starts the fetch for trackInfoItem: stream
     * metadata for live streams not recorded as bad, asset metadata for assets, and remote
     * metadata otherwise. The results go to callbacks built with this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            default:
                break;
            case DIALOG_GETTING_INFO:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadHtml skips the fetch and shows the
                        // dialog with empty metadata at once.
                        if (isDifferentFromLastBad(item.uri)) {
                            trackInfoItem = item;

                            StreamMetadataTask task = new StreamMetadataTask(new Audio539250LoadedItemCallback(this, item));
                            infoTask = task;
                            task.execute(item.uri);

                        } else {
                            showTrackInfo(item, LoadedItem.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        TrackInfoListener listener = new Audio539250TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            infoTask = task;

                            try {
                                AssetFileDescriptor afd;
                                String assetPath = item.uri;
                                // Assets may live in the playlist folder. For example, folder
                                // "music" and URI "a.mp3" open "music/a.mp3". Before a recreated
                                // screen has its list back, the folder is that of the list's id.
                                String folder = playlist != null ? playlist.folder : "Audio539250";
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                afd = this.getAssets().openFd(assetPath);
                                task.execute(afd);

                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending fetch is cleared
                                // and a runnable built with the item is posted instead.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio539250TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            infoTask = task;

                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to describe, the progress dialog removes itself and a toast says
                    // so. The removal is posted so it runs after the dialog has been shown.
                    if (handler != null) {
                        handler.post(new Audio539250UnableToGetInfoRunnable(this));
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // The views are filled only while the dialog is meant to be open; showTrackInfo
                // sets the flag before showing it.
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields. Nothing happens before the
     * dialog's view exists.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView textView;
            View heading;

            // The title always shows, using the track_has_no_title text when empty. Each section
            // below shows its heading, divider and text only when its value is non-empty.
            textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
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

                    // The saved scroll position is restored in a posted runnable, after layout,
                    // and only when there is a description to scroll.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    }

    /**
     * A new track info starts at the top of its text.
     */
    void resetTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Ends the progress of a finished fetch. Clearing both marks it as finished, as in
     * showTrackInfo, so a saved state no longer asks for it again.
     */
    void dismissTrackInfoProgress() {
        infoTask = null;
        trackInfoItem = null;
        removeDialog(DIALOG_GETTING_INFO);
    }

    /**
     * Stops any fetch and drops the item and service references before the superclass is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Puts a spinner in the refresh item if the menu exists; otherwise it records the request so
     * that onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and any recorded request for one.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. An empty list with the same
     * id, owner and current modes is set as the manager's current playlist before the service
     * starts. The service is asked to save after expanding, and PLAYLIST_EXPANDED or
     * ERROR_EXPANDING later hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio539250_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio539250/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist newList = builder.build();
        Audio539250_PlaylistManager.setCurrentPlaylist(newList);

        expandIntent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539250_track_files);
        expandIntent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539250_track_titles);
        expandIntent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539250_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539250_track_types);
        expandIntent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.FILENAME", "Audio539250_playlist.json");
        expandIntent.putExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshMenu();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the service's broadcasts to the controls, but only while the service plays this
     * screen's list; any other broadcast is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev546104.app980555.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app980555.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws for any other name
                // or for null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        } else {
                        }
                        // Preparing already shows the pause button and resets the position, so the
                        // controls change before playback begins.
                        updatePlayPauseButtons(true);

                        // Only the Paused state below starts blinking.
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
                        // On stop the title is blanked, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so that the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app980555.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app980555.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev546104.app980555.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatus = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty one is blanked while the service is
                // stopped and a real title is showing, matching the Stopped case above.
                if (newStatus == null || newStatus.length() == 0) {
                    newStatus = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newStatus = "";
                }
                setTrackTitle(newStatus);
            } else if ("com.mivorio.dev546104.app980555.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev546104.app980555.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces this screen's list, gets
     * the stored modes, is synced to the service and is shown. If no list could be loaded, an
     * expansion starts; an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the list is replaced, so it compares the service's list with the
                // old one.
                boolean affectsPlayerPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));

                // The modes are read before the swap and set on the new list, so the stored
                // choices override whatever the new list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio539250_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written back through savePlaylist; in the expanded case the
                    // save-after-expanding request does this instead.
                    savePlaylist();

                    // The service gets the new list if it had none or held the old one;
                    // syncServicePlaylist above may already have handed it over.
                    if (affectsPlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService == null) {
                    } else if (!isPlayingThisPlaylist()) {
                    } else {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        } else {
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean affectsPlayerPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio539250_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (affectsPlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                }

                // The spinner is hidden even when the manager had no list to hand over.
                hideRefreshMenu();

            } else if ("com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.mivorio.dev546104.app980555.PlaylistManager.extra.STATUS");
                if (statusString == null) {

                } else {
                    // The STATUS extra must name a PlaylistStatus; only ERROR_EXPANDING is acted
                    // on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
