/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with PACKAGE_PREFIX. Each
 * step records a PlaylistStatus in both the volatile status field and private SharedPreferences.
 * That lets other components poll it through getStatus and the isLoading, isExpanding and isSaving
 * helpers. A successful load or expand replaces the static currentPlaylist, which a later expand
 * or save then reads. Cancel requests arrive through onStartCommand on the main thread and flag
 * the running loader or expander while onHandleIntent is still busy.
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
public class Audio539260_PlaylistManager extends IntentService {
	
	private static final String PACKAGE_PREFIX = "com.mivorio.dev546104.app980555.Audio539260.PlaylistManager.";
	/**
	 * Drops the trailing dot, so the preferences file is named after the prefix itself.
	 */
	private static final String PREFS_NAME = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);

	public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	public static final String EXTRA_PREFIX = "com.mivorio.dev546104.app980555.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";	
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public static final long MILLISECS_PER_SEC = 1000L;
	public static final long SECS_PER_MIN = 60L;
	public static final long HOURS_PER_DAY = 24L;
	/**
	 * Multiplies 1000 by 60 twice, giving 3,600,000 ms per hour, so the load default of 24 hours
	 * is 86,400,000 ms.
	 */
	public static final long MILLISECS_PER_HOUR = MILLISECS_PER_SEC * SECS_PER_MIN * SECS_PER_MIN;

	/**
	 * Mirrors the last persisted status for this instance; volatile because onDestroy reads it on
	 * the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the reader for a load or the writer for a save, whichever ran last; the main thread
	 * sets its state to CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by ACTION_CANCEL and never reset, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue drains;
	 * other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}
	
	public Audio539260_PlaylistManager() {
		super("Audio539260_PlaylistManager");
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it too, matching the optional save
	 * after expanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age; without this extra the
	 * service would default to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(
				Audio539260_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Audio539260_PlaylistManager.class);
		result.putExtra(Audio539260_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(Audio539260_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Reads the persisted status, so it works from any component with a context even when the
	 * service is not running; with nothing saved it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load is only flagged
		// CANCELLED here rather than stopped.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
				(loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) &&
				(expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel reaches a load
			// or expand that onHandleIntent is still working on instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Every intent is still passed on, so the cancel intent is queued too, and onHandleIntent
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName =
						intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								HOURS_PER_DAY * MILLISECS_PER_HOUR);
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after the read returns, so a cancelled request
					// reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						// A null result covers STALE, NOT_FOUND, ERROR_LOADING, and a
						// cancelled-free failed read that leaves the status at LOADING; receivers
						// tell these apart by EXTRA_STATUS.
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before broadcasting, so receivers
								// that call getCurrentPlaylist see the new playlist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the save flag set the
					// later savePlaylist call reports ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(fileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion started skips building altogether.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						expandedPlaylist =
							expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs after EXPANDED has been broadcast, and moves the status on
						// through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist itself reports ERROR_SAVING when the playlist or the filename is
				// missing.
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);	    				
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader with a writer for this playlist; because the status is SAVING,
			// onDestroy leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
	    		try {
	    			loader.writeFile(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);	    				
				}
			}
		}		
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		long nowMillis = 0;
		long playlistAgeMillis = 0;
		if (loader != null) {
			try {
				nowMillis = System.currentTimeMillis();
				loader.readFile(this, fileName);
				// A cancelled or failed read leaves the status at LOADING and returns null, and
				// onHandleIntent then chooses between CANCELLED_LOADING and PLAYLIST_NOT_LOADED.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the 24-hour default, a file written two hours ago is 7,200,000
					// ms old and is accepted; a timestamp in the future gives a negative age and
					// counts as stale.
					playlistAgeMillis = nowMillis - loader.lastModified;
					// A non-positive maximum age accepts a playlist of any age
					if ((maxAgeMillis > 0) &&
							((playlistAgeMillis < 0) || (playlistAgeMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// its subclass; a missing file is reported as NOT_FOUND and not logged.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}

		return result;
	}
	
	private Playlist expandPlaylist(Playlist playlist,
			final int fileResId, final int titleResId, final int descriptionsResId,
			final int trackTypesResId) {
		Playlist result = null;
		Resources resources = (playlist != null) ? getResources() : null;
		if (resources != null) {
			// The builder keeps the source playlist's id and owner class and copies its info,
			// extras, details and options, so the tracks come only from the four resource arrays.
			expander = new Playlist.PlaylistBuilder(playlist.id, playlist.ownerClassName);
			if (expander != null) {
				String files[] = resources.getStringArray(fileResId);
				String titles[] = resources.getStringArray(titleResId);
				String descriptions[] = resources.getStringArray(descriptionsResId);
				String trackTypes[] = resources.getStringArray(trackTypesResId);
				expander.info = playlist.info;
				expander.extras = playlist.extras;
				expander.details = playlist.details;
				expander.options = playlist.options;
				result = expander.addTracks(files, titles, descriptions, trackTypes).build();
			}
		}
		return result;
	}
	
	/**
	 * The field is set before broadcastError reads it, so each error broadcast must follow its
	 * setStatus call to carry the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);			
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}			
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Receivers get a single ERROR action and learn the cause from EXTRA_STATUS; the filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PACKAGE_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
