/*
 * Drives the Audio539270 screen through the AudioScreenTesting helpers. Each test starts from a
 * screen opened over a feed with one episode. It acts through rows, toolbar buttons, menus and
 * context handlers, then checks the player, dialogs, toasts and the intents the screen sent.
 * Intents for the playlist manager go straight into its onHandleIntent on the test thread. All
 * other intents collect in others, where a test reads and removes them in order. Tests that need a
 * fresh screen first destroy the controller, run the pending work, and then call openAgain.
 */
package com.mivorio.dev546104.app980555;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The Audio539270 screen, opened from the home, on the real services. */
public class Audio539270ScreenTest extends AudioScreenTesting<Audio539270> {
    /**
     * The manager service instance that manage hands intents to, so the list is built in the same
     * call that asked for it.
     */
    private Audio539270_PlaylistManager manager;

    public Audio539270ScreenTest() {
        super(Audio539270.class, 5);
    }

    @Before
    public void setUp() {
        // The feed must hold "One" before open, because opening loads the list. The first test
        // expects that episode at row 3.
        feed("One");
        manager = service(Audio539270_PlaylistManager.class);
        open();
        // Intents sent while opening are dropped, so each test's others.remove(0) sees only the
        // intents that test caused.
        others.clear();
    }

    @Override
    void manage(Intent intent) {
        manager.onHandleIntent(intent);
    }

    /** Keeps the ringtone intents too, for the test to read. */
    @Override
    void other(Intent intent) {
        // The handler test also reads download and cancel intents from this list, not only
        // ringtone ones.
        others.add(intent);
    }

    private <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    private String infoText(int id) {
        // Checking that the latest dialog is showing makes a dismissed or replaced dialog fail the
        // test instead of yielding its old text.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return dialogText(id);
    }

    @Test
    public void opensFromTheHomeWithTheExpandedRowsAndTheRefreshItemThenLoadsTheSavedList() {
        assertEquals("Audio 539270", screen.getTitle().toString());
        // Four rows are the three fixed tracks plus the one feed episode, which lands at index 3.
        assertEquals(4, rows().getAdapter().getItemCount());
        assertEquals("Placeholder tone", text(row(0), R.id.title_text));
        assertEquals("One", ((PlaylistAdapter) rows().getAdapter()).getItem(3).title);
        assertTrue(toolbarMenu().findItem(R.id.refresh).isVisible());
        assertEquals(PlaylistStatus.SAVED, Audio539270_PlaylistManager.readStatus(screen));

        // Opened again, the screen takes the saved list from its manager.
        feed("One", "Two");
        // The feed now has two episodes, yet the reopened screen still shows 4 rows. It takes the
        // saved list and does not expand the feed again; only refresh gives 5.
        controller.pause().stop().destroy();
        run();
        openAgain();
        assertEquals(4, rows().getAdapter().getItemCount());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        // run() lets the playback the click started take place before the controls are read.
        row(0).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Placeholder tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertTrue(row(0).isActivated());

        SeekBar seekBar = view(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would. 30000 ms shows as
        // "0:30", and one more second of idle moves the bar past 30000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, audio.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
        idle(1000);
        assertTrue(seekBar.getProgress() > 30000);

        click(R.id.pause);
        assertTrue(audio.isPaused());
        int paused = audio.getCurrentPosition();
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // One blink interval after pausing hides the current time, and play shows it again. The
        // resumed position must lie within 100 ms of where it paused.
        idle(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        assertEquals("resumed where paused", paused, audio.getCurrentPosition(), 100);

        // Next moves to row 1, and prev comes back to row 0.
        click(R.id.next);
        assertEquals("Remote track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Placeholder tone", audio.getNowPlayingText());
        // Stop clears the title and puts the time back to "0:00".
        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndSubmenusSetShowAndKeepTheModes() {
        // Each indicator click shows a toast naming the new mode. Repeat goes from off to the
        // current song, then to all songs. Modes chosen before anything plays are in force once
        // row 0 plays.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        row(0).performClick();
        run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        option(R.id.shuffle_mode_off);
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

        // Both modes outlive destroy and reopen: the menu items come back checked. The repeat
        // button goes on from single, so one click gives all songs.
        controller.pause().stop().destroy();
        openAgain();
        screen.onPrepareOptionsMenu(toolbarMenu());
        assertTrue(toolbarMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(toolbarMenu().findItem(R.id.shuffle_mode_off).isChecked());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningToTextFromTheMenuAndFromARow() {
        // With nothing playing, the share text uses a fixed name. Once row 0 plays, it names that
        // track.
        option(R.id.share);
        assertEquals("Listening to Mivorio", shared());
        row(0).performClick();
        run();
        option(R.id.share);
        assertEquals("Listening to Placeholder tone", shared());

        // Sharing from the remote row's context menu adds the track's URL after its title.
        contextMenu(1, 4);
        assertEquals("Listening to Remote track " + server.url("/Audio539270/track.mp3"), shared());
    }

    @Test
    public void trackInfoShowsProgressThenTheTagsOrTheStreamStatusAndForgetsAnUnreadableStream() {
        // The retriever shadow returns this artist for the remote URL, so the info dialog has a
        // tag to show after its progress dialog.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(server.url("/Audio539270/track.mp3")),
                METADATA_KEY_ARTIST, "The Band");
        contextMenu(1, 6);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertEquals("Remote track", infoText(R.id.title_text));
        assertEquals("The Band", infoText(R.id.artist_text));
        assertEquals("An audio file on the audio server", infoText(R.id.description_text));

        // The stream row reads the status page at /7.html. From this body, 12 and 9 show up as
        // listeners and unique listeners, and the last field, "Song", is added under the title.
        server.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Song</body></html>");
        trackInfo(2);
        assertEquals("Live stream\n\nSong", infoText(R.id.title_text));
        assertTrue(infoText(R.id.shoutcast_text).startsWith("The stream is on air\nListeners: 12 (9 unique)"));

        // An unreadable status page leaves only the title. After that, a valid page is never
        // fetched again for this stream.
        server.serve("/7.html", "text/html", "<html><body>Not a status page</body></html>");
        trackInfo(2);
        assertEquals("Live stream", infoText(R.id.title_text));
        assertNull(infoText(R.id.shoutcast_text));
        server.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Song</body></html>");
        trackInfo(2);
        assertNull("not asked again", infoText(R.id.shoutcast_text));

        // The progress dialog with nothing to fetch gives way to the toast.
        screen.showDialog(3);
        idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheTrackItself() throws Exception {
        // The screen is closed before a saved playlist is written, so reopening reads the file
        // that holds one asset missing from the assets.
        controller.pause().stop().destroy();
        run();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio539270/playlist_5", Audio539270.class.getName());
        Playlist saved = builder.addTracks(new String[] {"missing.wav"}, new String[] {"Missing"},
                new String[] {"Not in the assets"}, new String[] {"ASSET"}).build();
        new Playlist.PlaylistLoader(saved).writeFile(app, "Audio539270_playlist.json");
        openAgain();
        trackInfo(0);
        // The asset can't be opened, so the dialog falls back to the track's own title and
        // description, with no artist.
        assertEquals("Missing", infoText(R.id.title_text));
        assertEquals("Not in the assets", infoText(R.id.description_text));
        assertNull(infoText(R.id.artist_text));
    }

    @Test
    public void soundsAreSetWithThePermissionsAskedForOnlyWhenMissingAndNeverForAStream() {
        // With both permissions held, the set goes straight to SetRingtoneService. The entry
        // number matches RINGTONE_TYPE here: entry 1 gives 1, and entry 2 gives 2 below.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, 1);
        run();
        Intent set = others.remove(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Placeholder tone", ((AudioItem) set.getParcelableExtra(BASE + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio539270", set.getStringExtra(BASE + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(1, set.getIntExtra(BASE + "SetRingtoneService.RINGTONE_TYPE", 0));

        // The stream row refuses the alarm entry with a toast and sends no intent.
        contextMenu(2, 3);
        run();
        assertTrue(others.isEmpty());
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // Without the permissions: the rationale dialog, the write-settings screen, then storage.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(1, 2);
        // The positive button of the rationale dialog opens the write-settings screen for a
        // result.
        positive();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Write settings is allowed before the result arrives, so the screen goes on to ask for
        // storage with request code 2 even with result code 0.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        set = others.remove(0);
        assertEquals("Remote track", ((AudioItem) set.getParcelableExtra(BASE + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(2, set.getIntExtra(BASE + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void refreshExpandsTheListAgainWithItsSpinner() {
        feed("One", "Two");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the refresh runs, its menu item shows a ProgressBar. When it ends, the ProgressBar
        // is removed and the list has both episodes, with "Two" at row 4.
        assertTrue(toolbarMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        run();
        assertNull(toolbarMenu().findItem(R.id.refresh).getActionView());
        assertEquals(5, rows().getAdapter().getItemCount());
        assertEquals("Two", ((PlaylistAdapter) rows().getAdapter()).getItem(4).title);
    }

    @Test
    public void stopAndGoToCurrentTrackFromTheOptionsMenu() {
        goToCurrentTrack();
    }

    @Test
    public void contextHandlersWithoutMenuEntriesReachTheCacheAndThePlayer() throws Exception {
        // Each handler call takes an id and a row. The results read below: 11 downloads row 1 with
        // autoplay, 12 queues the episode at row 3, and 13 sends the downloader's cancel.
        String remote = server.url("/Audio539270/track.mp3"), episode = server.url("/One.mp3");
        handler(11, 1);
        Intent download = others.remove(0);
        assertEquals(remote, download.getStringExtra(BASE + "extra.FROM_URI"));
        assertTrue(download.getBooleanExtra(BASE + "extra.AUTOPLAY", false));
        assertTrue(download.hasExtra(BASE + "extra.AUTOPLAY_INTENT"));
        handler(12, 3);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(episode).state);
        // The queue step may have sent intents of its own. Clearing them makes the cancel intent
        // the first one in the list.
        others.clear();
        handler(13, 3);
        assertEquals(BASE + "FileDownloader.action.CANCEL", others.remove(0).getAction());

        // As the checks show, 14 plays, 16 pauses, 18 rewinds both the player and the remote
        // track's saved position, and 17 stops.
        handler(14, 0);
        assertTrue(audio.isPlaying());
        handler(16, 0);
        assertTrue(audio.isPaused());
        audio.seekTo(500);
        cache.setPlaybackPosition(remote, 700);
        handler(18, 0);
        handler(18, 1);
        assertEquals(0, audio.getCurrentPosition());
        assertEquals(0, cache.getCacheItem(remote).playbackPosition);
        handler(17, 0);
        assertTrue(audio.isStopped());

        // After 19 on the remote row, the downloaded file is gone and the cache no longer counts
        // it as cached.
        File file = downloaded(remote);
        handler(19, 1);
        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(remote).cached);
    }

    @Test
    public void recreatedTheScreenKeepsItsTrackInfoDialogAndStatusText() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(server.url("/Audio539270/track.mp3")),
                METADATA_KEY_ARTIST, "The Band");
        row(0).performClick();
        run();
        contextMenu(1, 6);
        assertEquals("The Band", infoText(R.id.artist_text));

        // After recreating, the playing track's title comes back from the saved state.
        recreate();
        assertEquals("Placeholder tone", text(R.id.track_title));
        // The platform shows again the managed dialog it saved (Robolectric saves none); the restored fields fill it.
        screen.showDialog(2);
        assertSame(shadowOf(screen).getDialogById(2), ShadowDialog.getLatestDialog());
        assertEquals("Remote track", infoText(R.id.title_text));
        assertEquals("The Band", infoText(R.id.artist_text));
    }

    @Test
    public void recreatedWhileAnAssetsInfoLoadsItShowsTheAssetsTags() throws Exception {
        // The following three tests use scenarios from the shared base and only name them here.
        recreateWhileTheAssetsInfoLoads();
    }

    @Test
    public void aRefreshThatMovesThePlayingTrackMarksItsNewRowAndNextPlaysTheRowAfter() {
        refreshPuttingANewEpisodeFirst();
    }

    @Test
    public void leftWhilePausedTheTimeStopsBlinkingUntilTheScreenIsBack() {
        leaveWhilePaused();
    }
}
