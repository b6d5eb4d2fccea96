/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Progress is kept in a status field that
 * setStatus also writes to shared preferences, so the static isLoading, isExpanding and isSaving
 * checks can read it from any component. A load reads a file through PlaylistLoader, checks its
 * age and stores the result in the static currentPlaylist. Expand and save both start from
 * currentPlaylist, so a load or setCurrentPlaylist must come first. Cancel intents are caught in
 * onStartCommand on the main thread, which sets flags that onHandleIntent checks after its slow
 * steps.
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

public class Audio539250_PlaylistManager extends IntentService {
	public static final String ACTION_CANCEL =
		"com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND =
		"com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD =
		"com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE =
		"com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.action.SAVE";
	public static final String BROADCAST_ERROR =
		"com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev546104.app980555.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev546104.app980555.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev546104.app980555.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev546104.app980555.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev546104.app980555.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev546104.app980555.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
		"com.mivorio.dev546104.app980555.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev546104.app980555.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev546104.app980555.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PREFS_NAME =
		"com.mivorio.dev546104.app980555.Audio539250.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
	 * and cancel them from the main thread.
	 */
	private volatile PlaylistBuilder expander = null;
	private volatile PlaylistLoader loader = null;
	/**
	 * Static, so the playlist stays available to other components and to later instances of the
	 * service while the process lives.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Only ever set to true, in onStartCommand on a cancel intent; a new service instance starts
	 * again from false.
	 */
	private volatile boolean cancelled = false;

	/**
	 * In-memory copy of the persisted status, used for the STATUS extra in broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate, which the framework runs before any intent is handled, so every
	 * broadcast helper relies on it.
	 */
	private LocalBroadcastManager broadcastManager = null;
	
	public Audio539250_PlaylistManager() {
		super("Audio539250_PlaylistManager");
	}
	
	/**
	 * Create an intent to load a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audio539250_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
		// onHandleIntent would default to 24 hours.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Load a playlist. Operates synchronously.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if(loader == null){ return playlist; }
			
		try {
			// Taken before the read, so the age is measured from when loading started.
			long now = System.currentTimeMillis();
			loader.readFile(this, filename);
			
			// On a cancelled or failed read, the status stays as the caller set it and null is
			// returned.
			if(!(loader.isCancelled() || loader.hasFailed())) {
				// Example: with lastModified 5,000 ms before now and a max of 86,400,000, the age
				// is 5,000 and the file is FRESH; a file time in the future gives a negative age
				// and counts as STALE unless the max is 0 or less.
				long ageMilliseconds = now - loader.lastModified;
				
				if(maxAgeMilliseconds <= 0L
						|| (ageMilliseconds >= 0L && ageMilliseconds <= maxAgeMilliseconds)) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before onHandleIntent stores the playlist and
					// broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			
		} catch (FileNotFoundException e) {
			// Must stay ahead of the IOException catch, since FileNotFoundException is a subclass
			// of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Get the current status
	 * @return the status, otherwise PlaylistStatus.UNKNOWN
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// The stored string is an enum name written by saveStatus, so valueOf maps it back
				// to the constant.
				status = PlaylistStatus.valueOf(
						prefs.getString(PREF_STATUS,
								          PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Shared by the ACTION_ and BROADCAST_ constants only; the EXTRA_ names lack the Audio539250
	 * segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app980555.Audio539250.PlaylistManager.";
	}
	
	/**
	 * Set the current playlist in memory
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio539250_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Save the playlist to a file
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename falls through to ERROR_SAVING, as
		// does a failed write.
		if(!(playlist == null || filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			
			if(loader == null) { return; }
			try {
				loader.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returns early so the error status and error broadcast below are skipped.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Set the persistent current status
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change is written at once, so static readers in other components see it.
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * Broadcast that the playlist has been saved
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
	    intent.setAction(Audio539250_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(Audio539250_PlaylistManager.EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}

		editor.putString(key, status.name());
		// commit writes synchronously on the worker thread, so the value is stored before
		// setStatus returns.
		editor.commit();
	}

	/**
	 * Broadcast an error
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
	    intent.setAction(Audio539250_PlaylistManager.BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Reads the status field, so callers set the error status before calling this.
	    intent.putExtra(Audio539250_PlaylistManager.EXTRA_STATUS, status.name());
	    if(filename != null){
	    	intent.putExtra(Audio539250_PlaylistManager.EXTRA_FILENAME, filename);
	    }
	    if(playlistId != null){
	    	intent.putExtra(Audio539250_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Retrieve the current playlist from memory
	 */
	static Playlist getCurrentPlaylist() {
		return Audio539250_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Check whether the playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check whether the playlist is being loaded (or expanded, in which case it is loaded)
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading and, in isSaving, as saving.
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check whether the playlist is being saved (or expanded, in which case it is saved)
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left to finish so that a file write is not cut short.
		if(!(status == PlaylistStatus.SAVING)) {
			if(!(loader == null)) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(!(expander == null)) {
			// The expander is cancelled whatever the status is.
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				//default to a 24 hour refresh interval;
				long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, (24L * 60L * 60L * 1000L));
				
				// Status goes from LOADING to ERROR_LOADING before the broadcast, so the error
				// carries the right status.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				
				// A cancel takes precedence over a loaded playlist, which is then dropped; it can
				// come from the flag, the loader's state or an expander left over from an earlier
				// intent.
				if(cancelled
					|| !(loader == null || !loader.isCancelled())
					|| !(expander == null || !expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else
				if(playlist != null) {
					if(playlist != null){
						Intent loadedIntent = new Intent();
					    loadedIntent.setAction(Audio539250_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // currentPlaylist is updated before the broadcast, so receivers can call
					    // getCurrentPlaylist.
					    Audio539250_PlaylistManager.currentPlaylist = playlist;
					    loadedIntent.putExtra(Audio539250_PlaylistManager.EXTRA_FILENAME, filename);
					    loadedIntent.putExtra(Audio539250_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					    broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
				    
				    Intent notLoadedIntent = new Intent();
				    notLoadedIntent.setAction(Audio539250_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
				    // ERROR_LOADING, or LOADING when the loader reported failure.
				    notLoadedIntent.putExtra(Audio539250_PlaylistManager.EXTRA_STATUS, status.name());
				    notLoadedIntent.putExtra(Audio539250_PlaylistManager.EXTRA_FILENAME, filename);
				    broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The id is kept apart so later error broadcasts can name the playlist.
				String playlistId = null;//save for broadcast
				Playlist playlist = Audio539250_PlaylistManager.getCurrentPlaylist();
				
				if(playlist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					playlistId = playlist.id;
				}

				int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// Used only when saveAfterExpand is set.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpand =
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// An empty filename turns off saving; a null filename still reaches savePlaylist,
				// which then reports ERROR_SAVING.
				if("".equals(filename)){
					saveAfterExpand = false;
				}
				
				Playlist expandedPlaylist = null;
				if(cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistBuilder(
									playlist.id, playlist.ownerClassName);
							if (expander != null) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The session fields are copied so the expanded playlist keeps the
								// same session data as the one it replaces.
								expander.sessionInfo = playlist.sessionInfo;
								expander.sessionOptKey1 = playlist.sessionOptKey1;
								expander.sessionOptKey2 = playlist.sessionOptKey2;
								expander.sessionOptKey3 = playlist.sessionOptKey3;
								// The four resource arrays go to addTracks together, and build
								// produces the new playlist.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// The expander may have been cancelled from the main thread while addTracks ran,
				// so its state is checked again here.
				if (expander == null || !expander.isCancelled()) {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null){
							Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction(Audio539250_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // The expanded playlist replaces currentPlaylist, so a later
						    // ACTION_SAVE writes this version.
						    Audio539250_PlaylistManager.currentPlaylist = expandedPlaylist;
						    broadcastIntent.putExtra(Audio539250_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						    broadcastManager.sendBroadcast(broadcastIntent);
						}
						if(saveAfterExpand){
							// savePlaylist moves the status on from EXPANDED to SAVING and then to
							// SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else
			if (ACTION_SAVE.equals(action)) {
				// The status is set here so isSaving reports true at once; savePlaylist sets it
				// again only when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is in memory, so a load, an expand or setCurrentPlaylist must
				// have run first.
				Playlist playlist = Audio539250_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else
			if(ACTION_CANCEL.equals(action)) {
			//Processed in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//Cancel onHandleIntent() asap
		if (intent != null){
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)){
				// This runs on the main thread while onHandleIntent may still be working; the
				// volatile flag lets the worker see it.
				cancelled = true;
				if(!(loader == null)){
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if(!(expander == null)){
					expander.cancel();
				}
				// Stops the service, which runs onDestroy and cancels the loader and expander once
				// more.
				stopSelf();
			}
		}
		// super still queues the intent, so a cancel also reaches onHandleIntent, where nothing is
		// done with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
