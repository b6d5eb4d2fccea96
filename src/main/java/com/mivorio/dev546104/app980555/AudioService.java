/*
 * Plays the held playlist's current track with a single MediaPlayer, driven by the start commands
 * routed through onStartCommand. Every track change goes through startTrack, which prepares
 * asynchronously; playback begins in onPrepared, and onCompletion or onError then either moves on
 * or stops. Each change is pushed to the screens as a local broadcast, while bound screens read
 * the same fields through the getters. The commands, player callbacks and receiver all run on the
 * main thread, so the fields are shared without locking.
 */
package com.mivorio.dev546104.app980555;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The audio player service. The screens bind it with the START action and drive it with the play,
 * pause, stop, next and previous actions; it plays the current track of its playlist with a
 * MediaPlayer (an asset in the playlist's folder under assets/, or an http(s) file or stream) and
 * tells the screens of each change by local broadcasts. It runs in the foreground while it plays.
 * The playlist managers hand it the playlist they last loaded or expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * name() of these constants is what STATE_CHANGED carries, so renaming one changes what the
	 * screens receive.
	 */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String BASE = "com.mivorio.dev546104.app980555.";
	static final String ACTION_START = BASE + "audio.action.START";
	static final String ACTION_PLAY = BASE + "audio.action.PLAY";
	static final String ACTION_PAUSE = BASE + "audio.action.PAUSE";
	static final String ACTION_STOP = BASE + "audio.action.STOP";
	static final String ACTION_NEXT = BASE + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = BASE + "audio.action.PREVIOUS";
	static final String STATE_CHANGED = BASE + "broadcast.STATE_CHANGED";
	static final String POSITION_CHANGED = BASE + "broadcast.POSITION_CHANGED";
	static final String NOW_PLAYING_TEXT_CHANGED = BASE + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String TRACK_CHANGED = BASE + "broadcast.TRACK_CHANGED";
	static final String ERROR = BASE + "broadcast.ERROR";
	static final String EXTRA_TRACK_INDEX = BASE + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = BASE + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = BASE + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = BASE + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_TITLE = BASE + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = BASE + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = BASE + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = BASE + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = BASE + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = BASE + "extra.ERROR_MESSAGE";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/** The playlist a playlist manager last loaded or expanded. */
	static volatile Playlist managerPlaylist;

	/**
	 * Both hooks only replace the shared reference; play() reads it when an intent names a list
	 * other than the one held.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		managerPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		managerPlaylist = playlist;
	}

	/** Where the next track that starts afresh begins, in milliseconds. */
	public int startPosition;
	/** The errors since a screen last set it to 0. */
	public int errorCount;

	private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private boolean resumeEnabled = true;
	/**
	 * Taken from any start intent that carries PLAYER_TYPE and kept otherwise, then echoed on
	 * every STATE_CHANGED so a screen can tell which player the state belongs to.
	 */
	private int playerType;
	/** Waits for the manager's PLAYLIST_LOADED broadcast of an autoplay that names another list. */
	private BroadcastReceiver playlistLoadedReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or one without an action is ignored, and START_NOT_STICKY keeps the system
		// from restarting the service with one.
		String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (action.equals(ACTION_PLAY)) {
			play(intent);
		} else if (action.equals(ACTION_PAUSE) && state == PlaybackState.Playing) {
			// Pause is honoured only while Playing; a pause during Preparing is dropped, so that
			// track still starts once prepared.
			player.pause();
			// Removes the notification; it returns when a play resumes or a new track is prepared.
			stopForeground(true);
			setState(PlaybackState.Paused);
		} else if (action.equals(ACTION_STOP)) {
			stop();
		} else if ((action.equals(ACTION_NEXT) || action.equals(ACTION_PREVIOUS)) && playlist != null && playlist.size() > 0) {
			if (action.equals(ACTION_NEXT)) {
				// The list moves its own index by its repeat and shuffle modes; the track at the
				// resulting index then restarts from scratch, even when the index did not change.
				playlist.next(Playlist.AdvanceReason.MANUAL);
			} else {
				playlist.previous();
			}
			startTrack(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays TRACK_INDEX (the current track when absent). An intent that names a list other than
	 * the one held (a download's autoplay) takes the managers' list of that id, or has the manager
	 * load it first; TITLE then finds the track should the index have moved.
	 */
	private void play(final Intent intent) {
		final String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Only a named id that differs from the held list triggers the lookup; an intent without
		// an id plays from whatever list is held.
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			Playlist named = managerPlaylist;
			if (named == null || !id.equals(named.id)) {
				PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
				if (load != null && prefix != null) {
					awaitPlaylist(prefix, load, intent);
				}
				// With no load intent or prefix the request is dropped. Otherwise it is replayed
				// once the manager reports back.
				return;
			}
			playlist = named;
		}
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// The index defaults to the list's current one.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		String title = intent.getStringExtra(EXTRA_TITLE);
		// Ends as soon as the index holds the title. For example, with index 3 and the title at
		// position 1, i=0 fails, i=1 sets index to 1, and the loop then stops.
		for (int i = 0; title != null && !isTitleAt(title, index) && i < playlist.size(); i++) {
			if (isTitleAt(title, i)) {
				index = i;
			}
		}
		// An index left out of range, such as -1, falls back to the first track.
		index = playlist.isValidIndex(index) ? index : 0;
		// Only a track still in the player (Preparing, Playing or Paused) can resume; after a stop
		// the same entry starts afresh.
		boolean sameTrack = state != PlaybackState.Stopped && AudioItem.areSameTrack(currentItem, playlist.getItem(index));
		if (sameTrack && resumeEnabled) {
			playlist.setCurrentIndex(index);
			// A Playing track is left running, and a Preparing one starts by itself in onPrepared.
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
				showNotification();
			}
		} else {
			startTrack(index);
		}
		// Reset only on a path that reached a list with tracks. The early returns above leave the
		// flag as it was.
		resumeEnabled = true;
	}

	private boolean isTitleAt(String title, int index) {
		AudioItem item = playlist.getItem(index);
		return item != null && title.equals(item.title);
	}

	private void awaitPlaylist(final String prefix, PendingIntent load, final Intent playIntent) {
		// Only the latest autoplay waits: a receiver still pending from an earlier one is
		// replaced.
		if (playlistLoadedReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistLoadedReceiver);
		}
		playlistLoadedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// One-shot: the receiver is removed on either broadcast, and a NOT_LOADED reply
				// ends the wait silently.
				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
				playlistLoadedReceiver = null;
				if (intent.getAction().endsWith("PLAYLIST_LOADED")) {
					Playlist named = managerPlaylist;
					// The id is checked again because the manager may have loaded a different list
					// in the meantime.
					if (named != null && named.id != null && named.id.equals(playIntent.getStringExtra(EXTRA_PLAYLIST_ID))) {
						// This call now finds the list in managerPlaylist and plays it.
						play(playIntent);
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load is sent, so a quick reply is not lost.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistLoadedReceiver, filter);
		try {
			load.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled load intent will never be answered, so the receiver is dropped at once.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistLoadedReceiver);
			playlistLoadedReceiver = null;
		}
	}

	/** Makes the track current and prepares it; it starts once prepared. */
	private void startTrack(int index) {
		// The old player is released first, so at most one MediaPlayer exists.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		nowPlayingText = currentItem.title;
		send(new Intent(TRACK_CHANGED));
		send(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		// The screens get the track, its title and Preparing before any audio, so a failing source
		// still shows which track it was.
		setState(PlaybackState.Preparing);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// For example, folder "music" and uri "a.mp3" give "music/a.mp3"; with no folder
				// the uri is the whole asset path.
				String path = playlist.folder != null ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
				try (AssetFileDescriptor asset = getAssets().openFd(path)) {
					player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				}
			} else {
				player.setDataSource(currentItem.uri);
			}
			// Returns at once; onPrepared or onError follows on the main thread.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// startPosition is not cleared here, so every track that starts afresh seeks to it; a live
		// stream always begins where it is.
		if (startPosition > 0 && !currentItem.type.isLiveStream()) {
			mediaPlayer.seekTo(startPosition);
		}
		mediaPlayer.start();
		setState(PlaybackState.Playing);
		showNotification();
	}

	/** At the end of a track the playlist's repeat and shuffle modes choose the next one, if any. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// next(AUTOMATIC) returns false when the modes leave nothing to play, which stops the
		// service.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
			startTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion as well.
		return true;
	}

	private void fail() {
		errorCount++;
		stop();
		// The message names currentItem, the track that just failed.
		send(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, currentItem.title)));
	}

	private void stop() {
		releasePlayer();
		stopForeground(true);
		// No STATE_CHANGED is sent when already Stopped, so repeated stops stay silent.
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
		// While screens remain bound the service stays alive; it ends after they unbind.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void showNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOngoing(true)
				.setShowWhen(false);
		// Without an owner screen the notification opens nothing when tapped.
		if (playlist != null && playlist.ownerClassName != null) {
			Intent screen = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
			// Request code 0 with UPDATE_CURRENT reuses a single PendingIntent, its extras
			// replaced each time.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		// Each call refreshes the same notification, so the shown title follows nowPlayingText.
		startForeground(NOTIFICATION_ID, builder.build());
	}

	private void setState(PlaybackState newState) {
		state = newState;
		send(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// A wait still pending when the service ends is abandoned.
		if (playlistLoadedReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistLoadedReceiver);
		}
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The list that play, next, previous and the end of a track work on; the playing track goes on. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** The track last started, or null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	/** A track is prepared in the player, so position and duration are its own. */
	public boolean hasCurrentTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The current track comes over the network. */
	public boolean isStreaming() {
		// A stopped service reports false even though currentItem keeps the last track.
		return state != PlaybackState.Stopped && currentItem != null && currentItem.isRemote();
	}

	/** In milliseconds; 0 without a prepared track. */
	public int getCurrentPosition() {
		// The state check keeps the player from being read while it is preparing or released.
		return hasCurrentTrack() ? player.getCurrentPosition() : 0;
	}

	/** In milliseconds; -1 without a prepared track or for a stream of no length. */
	public int getDuration() {
		return hasCurrentTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (hasCurrentTrack()) {
			player.seekTo(position);
			// The broadcast carries the requested position, not one read back from the player.
			send(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	/**
	 * Whether the next play of the track that is paused or playing goes on from where it is (the
	 * default) rather than start again at startPosition. A play sets it back to true.
	 */
	public void setResumeEnabled(boolean enabled) {
		resumeEnabled = enabled;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// With no list held, the mode last set is kept here and reported.
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Stored on both, so the mode survives until a list is held; a list set later is not given
		// it.
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
