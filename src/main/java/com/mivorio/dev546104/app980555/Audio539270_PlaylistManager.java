/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome to in-process receivers through
 * LocalBroadcastManager. LOAD reads a file through PlaylistLoader, rejects it if too old, and on
 * success stores the result in the static currentPlaylist. EXPAND rebuilds currentPlaylist with
 * tracks taken from string-array resources through PlaylistBuilder, and can save the result
 * afterwards. SAVE writes currentPlaylist to a file. Every phase change goes through setStatus,
 * which updates a volatile field and a private SharedPreferences entry that the static readStatus
 * helpers read. CANCEL is acted on in onStartCommand on the main thread, so it can stop the loader
 * or builder that is running.
 */
package com.mivorio.dev546104.app980555;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev546104.app980555.Playlist.PlaylistBuilder;
import com.mivorio.dev546104.app980555.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539270_PlaylistManager extends IntentService
{
    /**
     * Shared root for the action and broadcast names below; getPrefix exposes it to other classes.
     */
    private static final String PREFIX = "com.mivorio.dev546104.app980555.Audio539270.PlaylistManager.";

    /**
     * Preferences file that holds only the STATUS key, written by saveStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev546104.app980555.Audio539270.PlaylistManager";

    private static final String ACTION_LOAD = PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE = PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = PREFIX+"action.CANCEL";

    /**
     * Default age limit for LOAD when the intent has no EXTRA_MAX_AGE_MILLISECS: 1000*60*60*24 =
     * 86,400,000 ms.
     */
    public static final long MAX_FILE_AGE_MILLIS = 1000 * 60 * 60 * 24;     // 1 day

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing here sets it back to false, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Broadcasts read this field for EXTRA_STATUS; setStatus keeps it equal to the value in
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields, not locals, so that onStartCommand and onDestroy can cancel whichever loader
     * or builder is in progress.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder builder;

    private static final String STATUS = "STATUS";

    /**
     * Static, so it is kept across service instances and read by getCurrentPlaylist; only a
     * successful LOAD or EXPAND replaces it, and EXPAND and SAVE use it as input.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app980555.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = PREFIX+"broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

    public Audio539270_PlaylistManager()
    {
        super("Audio539270_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist given by filename, without an age limit.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio539270_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns off the freshness check, because loadPlaylist applies the limit only
        // when maxAgeMillis > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing or unreadable file, and also when the loader reports
     * cancelled or failed; in that last case no status is set here, so the status is still LOADING
     * when control returns.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if(loader!=null)
        {
            try
            {
                // The time is taken before the read starts. Example: limit 86,400,000 and file
                // modified 90,000,000 ms earlier gives age > limit, so STALE; a modification time
                // in the future gives a negative age and is also STALE.
                long currentTime = System.currentTimeMillis();
                loader.readFile(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = currentTime - loader.lastModified;
                    if(maxAgeMillis>0 && (age<0 || age>maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only a file that passes the age check is parsed, and AudioService is
                        // told before onHandleIntent sends the LOADED broadcast.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // first for a missing file to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * can reach the loader or builder while an earlier intent is still being handled on the worker
     * thread.
     */
    @Override
     public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(loader != null)
                {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if(builder != null)
                {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to super, which queues it for
        // onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Gives UNKNOWN when the key is absent; otherwise the stored string must be a PlaylistStatus
     * constant name, which saveStatus ensures by writing value.name().
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs!=null)
        {
            if(prefs.contains(STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Has to be set before onHandleIntent runs, because every branch there sends a broadcast
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING, the loader is the writer made by savePlaylist and is left alone;
     * otherwise a pending or running loader is marked CANCELLED. A pending or running builder is
     * cancelled whatever the status.
     */
    @Override
    public void onDestroy()
    {
        if(status != PlaylistStatus.SAVING)
        {
            if(loader!=null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(builder!=null)
        {
            if (builder.isPending() || builder.isRunning())
            {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * commit() writes the preferences synchronously, so after this returns, readStatus in another
     * component sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS, status);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent sets this extra to 0; without the extra, the one-day default
                // applies.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_FILE_AGE_MILLIS);
                if(filename!=null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // builder may still hold the one from an earlier EXPAND on this instance, so
                    // its cancelled flag also counts here alongside the service flag and the
                    // loader.
                    if(!cancelled && (loader==null || !loader.isCancelled()) && (builder==null || !builder.isCancelled()))
                    {
                        if(playlist!=null)
                        {
                            if(playlist != null)
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why there is no playlist: STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported a
                            // failure.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // Reached for a null or empty filename; the loader is never started.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = currentPlaylist;
                if(original!=null)
                {
                    Playlist playlist = null;
                    String playlistId = original.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so a save can still be attempted;
                    // savePlaylist then rejects it and sends ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // If cancel arrived before building, the method returns here and sends no
                    // EXPANDED or save broadcast.
                    if(!cancelled)
                    {
                        Resources res = getResources();
                        if(res!=null)
                        {
                            // The builder takes the original's id and owner class name, and the
                            // next lines copy its metadata, so the expanded playlist keeps the
                            // same id with the resource tracks added.
                            builder = new PlaylistBuilder(original.id, original.ownerClassName);
                            if(builder!=null)
                            {
                                // Each of the four arrays is looked up by the resource id passed
                                // in the intent, and they are handed to addTracks in this order.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                builder.imageUrl =original.imageUrl;
                                builder.subtitle =original.subtitle;
                                builder.description =original.description;
                                builder.category =original.category;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    // Checked before the null test, so a build that was cancelled is reported as
                    // cancelled whatever build returned.
                    if(builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The order is: AudioService is told, currentPlaylist is replaced,
                            // EXPANDED is sent, then the optional save runs, so receivers get
                            // EXPANDED before SAVED or ERROR.
                            AudioService.onPlaylistExpanded(playlist);
                            if(playlist != null)
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding)
                            {
                                savePlaylist(playlist, filename);
                            }
                        } else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand; the error broadcast
                    // carries only EXTRA_STATUS.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds, which may be null; savePlaylist handles
                // that and sets SAVING again itself.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Only a successful write returns early
     * with SAVED; every other path falls through to ERROR_SAVING. Example: a null filename sends
     * an error broadcast without EXTRA_FILENAME.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared field so that onDestroy's SAVING check covers this writer.
            loader = new PlaylistLoader(playlist);
            if(loader != null)
            {
                try
                {
                    loader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences preferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences!=null)
        {
            final SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null)
            {
                // The enum name is stored, which is the form that readStatus parses with valueOf.
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastSaved(String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the current status so receivers can tell which phase failed and how; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId!=null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
