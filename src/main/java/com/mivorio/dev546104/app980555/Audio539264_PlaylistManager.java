/*
 * IntentService that loads, expands and saves a playlist on its worker thread, one queued intent
 * at a time, and reports each outcome through LocalBroadcastManager. Every status change is also
 * committed to SharedPreferences, so the static query helpers can read progress from any
 * ContextWrapper without binding to the service. The current playlist lives in a static field that
 * loading sets and expanding replaces, so an expand only works after a successful load or
 * setCurrentPlaylist. Cancel intents are acted on in onStartCommand on the main thread, by
 * flagging the service and the in-flight loader or builder that the worker polls.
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

public class Audio539264_PlaylistManager extends IntentService {

	/**
	 * Written on the main thread by onStartCommand and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each load or save, and kept in a field so onStartCommand and onDestroy can
	 * cancel the one in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
	 * for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_LOAD = "com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.action.CANCEL";
	
	public static final String STATUS_CHANNEL_ACTION_PLAYLIST_LOADED = "com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String STATUS_CHANNEL_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String STATUS_CHANNEL_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String STATUS_CHANNEL_ACTION_ERROR = "com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.broadcast.ERROR";
	public static final String STATUS_CHANNEL_ACTION_PLAYLIST_SAVED = "com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.broadcast.PLAYLIST_SAVED";
		
	public static final String EXTRA_FILENAME = "com.mivorio.dev546104.app980555.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app980555.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app980555.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app980555.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app980555.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app980555.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app980555.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app980555.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev546104.app980555.PlaylistManager.extra.STATUS";
	public static final String PREFS_NAME = "com.mivorio.dev546104.app980555.Audio539264.PlaylistManager";

	public static final String STATUS_PREF_NAME = "STATUS";

	/**
	 * Static, so it outlives each service instance, which IntentService stops once its queue
	 * empties.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Matches the prefix of the action and broadcast names but not the extras, whose names lack
	 * the Audio539264 segment.
	 */
	public static String getPackagePrefix() {
		return "com.mivorio.dev546104.app980555.Audio539264.PlaylistManager.";
	}
	
	public Audio539264_PlaylistManager() {
		super("Audio539264_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio539264_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any cached file is
		// loaded whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null without changing status when the loader is cancelled or fails, so status stays
	 * LOADING. Age counts from just before the read: with maxAge 86400000 and a file last modified
	 * two days earlier, age is 172800000, which exceeds maxAge, so status becomes STALE and null
	 * is returned. A negative age, from a timestamp in the future, also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.lastModified;
					boolean cachedFileStale = (age < 0) || (age > maxAge);
					// A maxAge of zero or less disables the staleness check
					if ((maxAge <= 0L) || !cachedFileStale) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if ((prefs != null) && prefs.contains(STATUS_PREF_NAME)) {
    		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
    		// constant name.
    		status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {

	    currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and ends as ERROR_SAVING with
	 * an error broadcast. The early return on success is what keeps the error path from also
	 * running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist != null) && (filename != null) && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		// commit writes synchronously, so a readStatus call from another component sees the new
		// value once this returns.
		putStatusPreference(STATUS_PREF_NAME, status);
	}

	private void putStatusPreference(String pref, PlaylistStatus newValue) {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, newValue.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {

		Intent broadcast = new Intent();
		broadcast.setAction(STATUS_CHANNEL_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent broadcast = new Intent();
		broadcast.setAction(STATUS_CHANNEL_ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		
	    return currentPlaylist;
	}

	/**
	 * These helpers see only the last persisted status, which stays as written, LOADING for
	 * example, until another status replaces it.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {

		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// A save already under way is left to finish; only other loader reads or writes and any
		// pending or running expansion are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isReading() || loader.isWriting()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over any result, including a flag set by a cancel intent
					// or a builder left cancelled by an earlier expand.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						
						if (playlist != null) {
							
							Intent broadcast = new Intent();
							broadcast.setAction(STATUS_CHANNEL_ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {

						Intent broadcast = new Intent();
						broadcast.setAction(STATUS_CHANNEL_ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here may be STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
						// loader failed.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String currentPlaylistId = playlist.id;
					// A missing extra leaves 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					Resources resources;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if ((playlist != null) && ((resources = getResources()) != null)) {
						// Keeps the current playlist's id and owner class, copies its metadata,
						// then appends tracks from four parallel string arrays.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.ownerClassName);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.link = playlist.link;
							expander.imageUrl = playlist.imageUrl;
					        expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
					// Checked after build so a cancel that arrived during expansion discards the
					// result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
	
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(STATUS_CHANNEL_ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the expanded broadcast, so status goes EXPANDED, then SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work the worker
	 * thread is busy with. The cancel intent still goes to super, which queues it, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {		
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
