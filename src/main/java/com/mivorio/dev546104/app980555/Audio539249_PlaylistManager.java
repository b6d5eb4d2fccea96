/*
 * Loads, expands and saves a single shared playlist on the IntentService worker thread and reports
 * each outcome through local broadcasts. Cancel intents take effect at once in onStartCommand on
 * the main thread, while load, expand and save intents are queued and handled one at a time by
 * onHandleIntent. Load reads a file through a PlaylistLoader and checks its age. Expand adds
 * entries from string-array resources to the playlist through a PlaylistBuilder and can then save
 * it. Each step stores a PlaylistStatus both in a field and in SharedPreferences, so the static
 * helpers can read it outside the service.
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

public class Audio539249_PlaylistManager
		extends IntentService {

	//// INTENT COMMANDS ////	

	public static final String BROADCAST_BASE="com.mivorio.dev546104.app980555.Audio539249.PlaylistManager.broadcast.";
	/**
	 * Broadcast actions sent to local receivers; each carries EXTRA_STATUS, EXTRA_FILENAME or
	 * EXTRA_PLAYLIST_ID as noted at the send sites.
	 */
	public static final String PLAYLIST_LOADED=BROADCAST_BASE+"PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED=BROADCAST_BASE+"PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED=BROADCAST_BASE+"PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED=BROADCAST_BASE+"PLAYLIST_EXPANDED";
	public static final String ERROR=BROADCAST_BASE+"ERROR";
	
	private static final String ACTION_BASE="com.mivorio.dev546104.app980555.Audio539249.PlaylistManager.action.";
	/**
	 * Request actions; only LOAD, EXPAND and SAVE do work in onHandleIntent, while CANCEL acts in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD=ACTION_BASE+"LOAD";
	public static final String ACTION_SAVE=ACTION_BASE+"SAVE";
	public static final String ACTION_EXPAND=ACTION_BASE+"EXPAND";
	public static final String ACTION_CANCEL=ACTION_BASE+"CANCEL";

	/**
	 * Extras use a prefix without the Audio539249 segment that the action and broadcast prefixes
	 * carry, so keys should always come from these constants.
	 */
	public static final String EXTRA_BASE	="com.mivorio.dev546104.app980555.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME=EXTRA_BASE+"FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_BASE+"MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID=EXTRA_BASE+"FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID=EXTRA_BASE+"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_BASE+"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_BASE+"TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_BASE+"SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID=EXTRA_BASE+"PLAYLIST_ID";
	public static final String EXTRA_STATUS=EXTRA_BASE+"STATUS";

	//// STATUS RELATED ////
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread cancel the loader and
	 * expander while onHandleIntent may still be using them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts send status.name() from here.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel request and not cleared anywhere in this class, so it stays true for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	//// LOCAL BROADCAST MANAGER ////
	
	private LocalBroadcastManager broadcastManager;

	//// SHARED PLAYLIST ////
	

	private static Playlist sharedPlaylist;
	
	/**
	 * Common prefix of ACTION_BASE and BROADCAST_BASE, which add "action." and "broadcast." to it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app980555.Audio539249.PlaylistManager.";
	}
	
	/**
	 * Static so it outlives the service instance; load and expand replace it, while expand and
	 * save read it.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}	

	static void setSharedPlaylist(Playlist playlist) {
		Audio539249_PlaylistManager.sharedPlaylist=playlist;
	}	
	

	public Audio539249_PlaylistManager() {
		super("Audio539249_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast below goes through it.
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * When this extra is left out, onHandleIntent applies a default of 86400000 ms, which is one
	 * day.
	 */
	static Intent createLoadIntent(Context context,String fileName) {
		Intent intent=new Intent(ACTION_LOAD,null,context,Audio539249_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // zero disables the age check
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action=intent.getAction();
			if (ACTION_LOAD.equals(action)) {  
				setStatus(PlaylistStatus.LOADING);
				final String fileName=intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty file name skips loading and reports ERROR_LOADING.
				if(fileName!=null && !"".equals(fileName)){
					Playlist playlist=loadPlaylist(fileName,maxAgeMillis);
					// Checked after the read because a cancel can arrive mid-load; any cancel flag
					// wins even when a playlist was returned.
					if(cancelled || (this.playlistLoader!=null && this.playlistLoader.isCancelled())
							|| (this.playlistExpander!=null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName,null);
					} else if(playlist!=null) {
						if(playlist!=null){ 
							Intent loadedIntent=new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch it with
							// getSharedPlaylist.
							sharedPlaylist=playlist;
							loadedIntent.putExtra(EXTRA_FILENAME,fileName);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}  else {
						// The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING,
						// or still LOADING when the loader reports failure without throwing.
						Intent notLoadedIntent=new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS,status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME,fileName);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else { 
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName,null);
				}
			} else if (ACTION_EXPAND.equals(action)) {	
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a later replacement of sharedPlaylist cannot change the
				// playlist partway through expansion.
				final Playlist playlist=sharedPlaylist;
				if(playlist!=null) {
					final String playlistId=playlist.id;
					// All four ids go to getStringArray below, so each must name a string-array
					// resource.
					final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFileName=intent.getStringExtra(EXTRA_FILENAME);
					// True only if the flag is set and the name is not empty. A null name passes
					// this test, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding=!"".equals(saveFileName)?intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false):false;
					Playlist expandedPlaylist=null;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
						return;
					} else {
						final Resources resources = getResources();
						if(resources!=null) {
							// The builder starts with the current playlist's id, owner and arrays;
							// setEntries then gets the resource arrays, and build yields the
							// expanded playlist.
							this.playlistExpander=new Playlist.PlaylistBuilder(playlist.id,playlist.ownerClassName);
							if(this.playlistExpander!=null) {
								final String[] files=resources.getStringArray(filesResId);
								final String[] titles=resources.getStringArray(titlesResId);
								final String[] descriptions=resources.getStringArray(descriptionsResId);
								final String[] trackTypes=resources.getStringArray(trackTypesResId);
								this.playlistExpander.files=playlist.files;
								this.playlistExpander.titles=playlist.titles;
								this.playlistExpander.descriptions=playlist.descriptions;
								this.playlistExpander.trackTypes=playlist.trackTypes;
								expandedPlaylist=this.playlistExpander.setEntries(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Builder cancellation is checked first, because a cancel can land during
					// build and still leave a result.
					if(this.playlistExpander!=null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if(expandedPlaylist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before sharedPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist!=null){ 
							Intent expandedIntent=new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist=expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving sets SAVING and then SAVED or ERROR_SAVING, which replaces the
						// EXPANDED status just broadcast.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever sharedPlaylist holds now; a null playlist or file name ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist=sharedPlaylist;
				final String saveFileName=intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, saveFileName);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				//// Cancel requests are handled immediately in onStartCommand(), outside the call queue
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here so it acts before queued work. The intent is still passed to super and
		// reaches the empty branch in onHandleIntent, and stopSelf leads to onDestroy.
		if(intent!=null && ACTION_CANCEL.equals(intent.getAction())){
			cancelled=true;
			if(this.playlistLoader!=null) {
				// The loader is cancelled by setting its state directly; the expander through
				// cancel().
				this.playlistLoader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(this.playlistExpander!=null) {
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Age is the start time minus the file's lastModified. For example, with a maximum of 86400000
	 * and a file written 90000000 ms earlier, the age exceeds the limit, the status is STALE and
	 * null is returned. A negative age is also STALE, and a maximum of 0 skips the check.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		this.playlistLoader=new Playlist.PlaylistLoader();
		Playlist playlist=null;
		if(this.playlistLoader!=null) {
			try {
				final long preloadMillis=System.currentTimeMillis();
				playlistLoader.readFile(this, fileName);
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// failure - playlist is already null
				} else {
					final long ageMillis=maxAgeMillis>0? preloadMillis-playlistLoader.lastModified : 0;
					if(maxAgeMillis>0 && (ageMillis<0 || ageMillis>maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh file is parsed, and AudioService is told about it before
						// the caller broadcasts.
						playlist=playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the field and the shared preferences; commit is synchronous, so readStatus in other
	 * components sees the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * The current status name is always included; the file name and playlist id are added only
	 * when known.
	 */
	private void broadcastError(String fileName,String playlistId) {
 		Intent errorIntent=new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS,status.name());
		if(fileName!=null)errorIntent.putExtra(EXTRA_FILENAME,fileName);
		if(playlistId!=null)errorIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent=new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise it turns the stored enum name back
	 * with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper){
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = wrapper.getSharedPreferences("com.mivorio.dev546104.app980555.Audio539249.PlaylistManager",Context.MODE_PRIVATE);
		if(settings!=null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Used for tracking the general PlaylistStatus across runs. 
	 */
	private void saveStatus(String name,PlaylistStatus status) {
		// Must match the preference file name used in readStatus.
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev546104.app980555.Audio539249.PlaylistManager",Context.MODE_PRIVATE);
		if(settings!=null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor!=null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Replaces playlistLoader with one that wraps the playlist, and sets SAVING first so onDestroy
	 * leaves it running.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.writeFile(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist or file name, an empty name, or a write that threw
		// IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName,null);
	}
	
	@Override
	public void onDestroy() {
		// a loader that is saving is left to finish
		if(status!=PlaylistStatus.SAVING && this.playlistLoader!=null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
			this.playlistLoader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if(this.playlistExpander!=null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last value written by any
	 * instance, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status=Audio539249_PlaylistManager.readStatus(wrapper);
		return status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status=Audio539249_PlaylistManager.readStatus(wrapper);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Also true while EXPANDING.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status=Audio539249_PlaylistManager.readStatus(wrapper);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
}
