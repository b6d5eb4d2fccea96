/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one request at a
 * time, and announces each outcome through local broadcasts. Each step goes through setStatus,
 * which stores the status in a field and also in SharedPreferences, so the static readStatus,
 * isLoading, isSaving and isExpanding helpers can query it without a service instance. The static
 * currentPlaylist is the shared hand-off: LOAD sets it, EXPAND reads and replaces it, and SAVE
 * writes it to a file. CANCEL is caught in onStartCommand on the main thread and sets volatile
 * fields that the worker checks.
 */
package com.mivorio.dev546104.app980555;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio539252_PlaylistManager extends IntentService {

    /**
     * Request actions that onHandleIntent dispatches on; CANCEL is acted on earlier, in
     * onStartCommand, and reaches onHandleIntent only as a no-op.
     */
    private static final String ACTION_LOAD_PLAYLIST =
            "com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            "com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers in this process get
     * them; every one is sent with CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_FAILED =
            "com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without the Audio539252 segment, so unlike the action strings they
     * do not start with getActionPrefix().
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev546104.app980555.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev546104.app980555.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev546104.app980555.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev546104.app980555.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev546104.app980555.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev546104.app980555.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev546104.app980555.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev546104.app980555.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev546104.app980555.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used only when a LOAD intent has no max-age extra; 86400000 ms is 24 hours. createLoadIntent
     * always puts 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Preferences file holding the status under PREF_STATUS; it outlives the service, so it
     * reports the last state written.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev546104.app980555.Audio539252.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set in onCreate; every broadcast helper uses it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The current status of the playlist manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The PlaylistLoader used to load or save a {@link Playlist}
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The PlaylistBuilder used to expand the current {@link Playlist}
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set to <code>true</code> to indicate that the operation was cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it survives after the IntentService stops itself and is shared through
     * getCurrentPlaylist and setCurrentPlaylist; it is neither volatile nor synchronized.
     */
    private static Playlist currentPlaylist;

    public Audio539252_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audio539252_PlaylistManager");
    }

    /**
     * Because the max age is 0, loadPlaylist skips the staleness test and loads a file of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio539252_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
     * failed; callers tell these cases apart by status and loader state. The loader is kept in a
     * field so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before reading, so a slow read does not add to the measured age.
            final long now = System.currentTimeMillis();
            loader.readFile(this, filename);
            // On a cancelled or failed read no status is set here, so it stays LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long age = now - loader.lastModified;
                // A max age of 0 or less disables the test. Example: max age 86400000 and
                // lastModified 90000000 ms before now gives age 90000000, which is over the limit,
                // so the status is STALE and null is returned. A negative age, meaning a timestamp
                // after now, is also STALE.
                if (maxAgeInMillisecs > 0L && (age < 0L || age > maxAgeInMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Status becomes FRESH and AudioService is told before onHandleIntent sends
                // PLAYLIST_LOADED.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. writeStatusPref stores name(), and valueOf needs
     * such a constant name; any other string makes it throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus
                    .valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The shared leading part of the action and broadcast strings.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev546104.app980555.Audio539252.PlaylistManager.";
    }

    /**
     * Sets the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename or a null playlist yields ERROR_SAVING and an error broadcast
        // without touching any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Nothing valid to save
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the loader running so the write can finish.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader in the field, which is what onStartCommand will cancel.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.writeFile(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // The broadcast goes out only after SAVED is committed, so a receiver calling
            // readStatus sees SAVED.
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of the playlist manager and persists it to shared preferences.
     *
     * @param newStatus The new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is volatile so the main thread (onDestroy, onStartCommand) sees the newest
        // value; the preference is then written synchronously.
        status = newStatus;
        writeStatusPref(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes before it returns, so readStatus from any component sees the new status as
     * soon as setStatus ends.
     */
    private void writeStatusPref(final String pref, final PlaylistStatus newStatus) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS takes the current status, so callers set the status first, as every call here
     * does; filename and playlist id are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_FAILED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Based only on the stored status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well as saving, because an expand may end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; any other loader work is marked CANCELLED, and a
        // pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other
     * requests to the same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you should not call {@link
     * #stopSelf}.
     *
     * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread, one queued intent at a time, in the order the intents were
        // started.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before validation, so isLoading is true throughout the
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename is reported as ERROR_LOADING without reading
                // anything.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist leaves its loader in the field, so its cancel state can be read in
                // the check below.
                final Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                // If cancelled, or the loader or expander was cancelled, loading has failed
                if (cancelled || loader != null && loader.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Null without cancellation means STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                    // after a failed read; EXTRA_STATUS tells receivers which.
                    if (playlist == null) {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast, so receivers calling getCurrentPlaylist
                        // get this playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Stored first, so isLoading and isSaving both return true while expanding.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;

                    // Each id defaults to 0 when the extra is absent and must name a string-array
                    // resource for getStringArray.
                    final int filesId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is set and the filename is not empty; a
                    // null filename passes this test and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    if (!cancelled) {
                        final Resources res = getResources();
                        if (playlist != null && res != null) {
                            // The builder takes the current playlist's id and owner class and
                            // copies its index, repeat mode, shuffle mode and lastUpdated, so the
                            // expanded playlist keeps those values.
                            expander = new Playlist.PlaylistBuilder(
                                    playlist.id, playlist.ownerClassName);
                            if (expander != null) {
                                final String[] files = res
                                        .getStringArray(filesId);
                                final String[] titles = res.getStringArray(
                                        titlesId);
                                final String[] descriptions = res.getStringArray(
                                        descriptionsId);
                                final String[] trackTypes = res.getStringArray(
                                        trackTypesId);

                                expander.currentIndex = playlist.currentIndex;
                                expander.repeatMode = playlist.repeatMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.lastUpdated = playlist.lastUpdated;
                                expandedPlaylist = expander.addTracks(files, titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    // Checked after build because onStartCommand may cancel the expander from the
                    // main thread while tracks are being added.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Null here means getResources() returned null or the build produced no
                    // playlist.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told and currentPlaylist replaced before
                        // PLAYLIST_EXPANDED is sent; the optional save runs after, so
                        // PLAYLIST_SAVED or an error follows the expanded broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);

                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again; with no current playlist it reports ERROR_SAVING
                // instead.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each startService call, before the intent is queued, so CANCEL
     * takes effect at once and is not stuck behind queued work. The cancel intent is still passed
     * to super and queued, and stopSelf leads to onDestroy, which cancels again.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
