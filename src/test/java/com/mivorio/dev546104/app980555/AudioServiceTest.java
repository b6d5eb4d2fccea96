/*
 * Drives AudioService under Robolectric the way the screens do, and checks its state, broadcasts
 * and foreground notification. setUp resets the process-wide shadow media info and the static
 * playlist, binds the service, and registers a Broadcasts recorder. Each test then feeds action
 * intents through send, which calls onStartCommand directly and drains the main looper. Playback
 * time moves only when idle advances that looper, so a one-second shadow track ends exactly when a
 * test idles 1000 ms. Tests that clear broadcasts.received do so to check only the broadcasts of
 * the steps that follow.
 */
package com.mivorio.dev546104.app980555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.mivorio.dev546104.app980555.Playlist.RepeatMode;
import com.mivorio.dev546104.app980555.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven as the screens drive it: bound with START, then play, pause, stop, next, previous intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action, extra and broadcast name the service uses; the tests spell the names
     * out as strings rather than reading constants.
     */
    private static final String BASE = "com.mivorio.dev546104.app980555.";
    private final Context context = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        // Every data source plays for a second; the shadow player needs to be told so.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        // Static state outlives a single test, so the playlist is cleared before the service is
        // created.
        AudioService.managerPlaylist = null;
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // The binder returned for START carries a reference to the service, and the tests keep
        // that instance rather than the one create() returned.
        service = (AudioService) ((ServiceBinder<?>) created.onBind(new Intent(BASE + "audio.action.START"))).serviceReference.get();
        // Registers for every broadcast the tests inspect, so that actions() lists them in the
        // order they were sent.
        broadcasts = new Broadcasts(context, BASE + "broadcast.STATE_CHANGED", BASE + "broadcast.POSITION_CHANGED",
                BASE + "broadcast.NOW_PLAYING_TEXT_CHANGED", BASE + "broadcast.TRACK_CHANGED", BASE + "broadcast.ERROR");
    }

    /** An asset of the list's folder, then remote files. */
    private static Playlist list(String... titles) {
        String[] files = new String[titles.length], types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = i == 0 ? "tone.wav" : "http://127.0.0.1/" + titles[i] + ".mp3";
            types[i] = i == 0 ? "ASSET" : "FILE";
        }
        return new Playlist.PlaylistBuilder("Audio539249/playlist", BASE + "Audio539249")
                .addTracks(files, titles, titles, types).build();
    }

    /**
     * An index below zero leaves TRACK_INDEX out, which is how pause, stop, next and previous are
     * sent.
     */
    private void send(String action, int index) {
        // The player type 0 set here comes back in the state broadcasts, as the first test checks.
        Intent intent = new Intent(action, null, context, AudioService.class).putExtra(BASE + "extra.PLAYER_TYPE", 0);
        if (index >= 0) intent.putExtra(BASE + "extra.TRACK_INDEX", index);
        // Calling onStartCommand directly runs the command synchronously on the test thread.
        service.onStartCommand(intent, 0, 1);
        // Zero milliseconds runs only the tasks already due, so broadcasts arrive but playback
        // time does not move.
        idle(0);
    }

    private void play(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        // Each play begins at position 0 with resume off; the pause test later sets these itself
        // to reach the restart case.
        service.startPosition = 0;
        service.setResumeEnabled(false);
        send(service.getPlayAction(), index);
    }

    private static void idle(long millis) {
        // Advancing the paused main looper also advances the clock the shadow player reads its
        // position from, so idle(400) means 400 ms of playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String title() {
        // Null before any track is chosen, and after a failure clears the current track.
        return service.getCurrentItem() == null ? null : service.getCurrentItem().title;
    }

    @Test
    public void playStartsTheTrackInTheForegroundAndTellsTheScreens() {
        play(list("Tone", "Remote"), 0);

        // One play sends four broadcasts in this order, and the index lookups below rely on it.
        assertEquals("TRACK_CHANGED NOW_PLAYING_TEXT_CHANGED STATE_CHANGED STATE_CHANGED", broadcasts.actions());
        assertEquals("Tone", broadcasts.received.get(1).getStringExtra(BASE + "extra.NOW_PLAYING_TEXT"));
        assertEquals("Preparing", broadcasts.received.get(2).getStringExtra(BASE + "extra.STATE"));
        assertEquals("Playing", broadcasts.received.get(3).getStringExtra(BASE + "extra.STATE"));
        assertEquals(0, broadcasts.received.get(3).getIntExtra(BASE + "extra.PLAYER_TYPE", -1));
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals("Tone", service.getNowPlayingText());
        // The 1000 comes from the media info provider set in setUp.
        assertEquals(1000, service.getDuration());
        // A foreground notification titled with the track shows that play moved the service into
        // the foreground.
        assertEquals("Tone", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());

        // Index 1 is the http track, so it counts as streaming where the asset did not.
        play(service.getPlaylist(), 1);
        assertTrue(service.isStreaming());
        assertEquals("Remote", title());
    }

    @Test
    public void pauseThenPlayResumesStopRewindsAndTheResumeSwitchRestarts() {
        play(list("Tone"), 0);
        // After 400 ms the pause must hold the position at 400.
        idle(400);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals(400, service.getCurrentPosition());
        // Time spent paused must not move the position, so play continues from 400.
        idle(300);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(400, service.getCurrentPosition());

        // Stop rewinds to 0 and leaves the foreground.
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(0, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The list is played again from the start, so the next pause again lands at 400.
        play(service.getPlaylist(), 0);
        idle(400);
        send(service.getPauseAction(), -1);
        // Turning resume off while paused makes the next play start the track over at
        // startPosition, here 200, with the full four-broadcast sequence.
        service.startPosition = 200;
        service.setResumeEnabled(false);
        broadcasts.received.clear();
        send(service.getPlayAction(), 0);
        assertEquals("TRACK_CHANGED NOW_PLAYING_TEXT_CHANGED STATE_CHANGED STATE_CHANGED", broadcasts.actions());
        assertEquals(200, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousMoveThroughTheListBothWays() {
        // With A, B, C, next from A gives B.
        play(list("A", "B", "C"), 0);
        send(service.getNextAction(), -1);
        assertEquals("B", title());
        assertTrue(service.isPlaying());
        // Two previous steps from B go to A and then wrap to C.
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals("C", title());
        // Next from the last track wraps back to index 0.
        send(service.getNextAction(), -1);
        assertEquals("A", title());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatAndShuffleModes() {
        // Playback starts on the last track; with repeat OFF, the end of that track after 1000 ms
        // stops the service.
        play(list("A", "B"), 1);
        idle(1000);
        assertTrue("OFF stops after the last track", service.isStopped());

        // With ALL_TRACKS, the end of B wraps to A and playback goes on.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        play(service.getPlaylist(), 1);
        idle(1000);
        assertEquals("A", title());
        assertTrue(service.isPlaying());

        // ONE_TRACK replays A at its end, sending the same broadcasts as a fresh play.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        broadcasts.received.clear();
        idle(1000);
        assertEquals("A", title());
        assertEquals("TRACK_CHANGED NOW_PLAYING_TEXT_CHANGED STATE_CHANGED STATE_CHANGED", broadcasts.actions());
        // Setting the mode on the service is expected to write it through to the playlist.
        assertEquals(RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);

        // Reads the shuffled order by stepping manual next once per track from index 0; the loop's
        // update clause advances after each title is read.
        Playlist shuffled = list("0", "1", "2", "3", "4", "5");
        shuffled.shuffleMode = ShuffleMode.SHUFFLE;
        shuffled.setCurrentIndex(0);
        shuffled.shuffle();
        List<String> order = new ArrayList<>();
        for (int i = 0; i < shuffled.size(); i++, shuffled.next(Playlist.AdvanceReason.MANUAL)) {
            order.add(shuffled.getCurrentItem().title);
        }
        shuffled.repeatMode = RepeatMode.OFF;
        // Playing from index 0 again is expected to keep the order that was just read.
        play(shuffled, 0);
        List<String> heard = new ArrayList<>();
        // Each idle(1000) ends exactly one track, so heard gets one title per track; the loop ends
        // only when repeat OFF stops the service after the last shuffled track.
        while (!service.isStopped()) {
            heard.add(title());
            idle(1000);
        }
        assertEquals(order, heard);
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void seekToMovesThePositionAndTellsTheScreens() {
        play(list("Tone"), 0);
        broadcasts.received.clear();
        // A seek sends only a POSITION_CHANGED broadcast, and no state change.
        service.seekTo(600);
        assertEquals("POSITION_CHANGED", broadcasts.actions());
        assertEquals(600, broadcasts.received.get(0).getIntExtra(BASE + "extra.SEEK_POSITION", 0));
        assertEquals(600, service.getCurrentPosition());
    }

    @Test
    public void aTrackThatFailsBroadcastsAnErrorAndStops() {
        Playlist playlist = list("Missing", "Broken");
        // The asset track is pointed at a file the tests never provide, so it cannot be played.
        playlist.getItem(0).uri = "missing.wav";
        play(playlist, 0);
        // The error message names the track by its title.
        Intent error = broadcasts.await(BASE + "broadcast.ERROR");
        assertEquals("Unable to play Missing", error.getStringExtra(BASE + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());

        // The remote track takes a while to prepare and fails on the way, as a bad address would.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 500));
        // The provider just set delays preparation by 500 ms, which keeps the service in Preparing
        // while the test raises an error on the player it created.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each new MediaPlayer so the error can be raised on the player the
        // service made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        broadcasts.received.clear();
        play(playlist, 1);
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals("Unable to play Broken", broadcasts.await(BASE + "broadcast.ERROR").getStringExtra(BASE + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        // After a failure the service keeps no current track.
        assertFalse(service.hasCurrentTrack());
        // Both failures in this test count.
        assertEquals(2, service.errorCount);
    }

    @Test
    public void aDownloadsAutoplayIntentLoadsTheListItNamesAndPlaysTheTrack() throws Exception {
        // The screen's list had "Remote" at 1 when the download began; the saved list has it at 2.
        Playlist saved = list("Tone", "New", "Remote");
        // Saves the list under the file name that the load intent below reads.
        new Playlist.PlaylistLoader(saved).writeFile(context, "Audio539249_playlist.json");
        // TRACK_INDEX 1 is out of date, since the saved list has New at 1; the test expects the
        // service to find the track by TITLE.
        Intent playIntent = new Intent(BASE + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(BASE + "extra.TRACK_INDEX", 1).putExtra(BASE + "extra.PLAYER_TYPE", 0)
                .putExtra(BASE + "extra.PLAYLIST_ID", saved.id)
                .putExtra(BASE + "extra.PLAYLIST_MANAGER_PREFIX", BASE + "Audio539249.PlaylistManager.")
                .putExtra(BASE + "extra.TITLE", "Remote")
                .putExtra(BASE + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Audio539249_PlaylistManager.createLoadIntent(context, "Audio539249_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        // Sending the PendingIntent only queues the start in the shadow application, and it is not
        // run yet.
        PendingIntent.getService(context, 2, playIntent, PendingIntent.FLAG_IMMUTABLE).send();

        // With no playlist the service does not play; the next started service is then the load
        // intent the service sent, which the manager handles directly.
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        assertNull(service.getPlaylist());
        Audio539249_PlaylistManager manager = Robolectric.buildService(Audio539249_PlaylistManager.class).create().get();
        manager.onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Drains the looper so the loaded list reaches the service and playback starts.
        idle(0);

        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("Remote", title());
        assertTrue(service.isPlaying());
        assertEquals("Remote", broadcasts.await(BASE + "broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(BASE + "extra.NOW_PLAYING_TEXT"));
    }
}
