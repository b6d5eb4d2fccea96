/*
 * Robolectric tests that open Audio539260 from the home through the AudioScreenTesting base, with
 * the real playlist manager, player and cache. setUp only feeds one episode and creates the
 * manager, so each test calls open() itself. This lets the first test reopen the screen after
 * changing the feed. manage() passes each service intent to the manager synchronously. The screen
 * saves its expanded playlist to Audio539260_playlist.json, and a later open reads that file
 * rather than the feed. The number 3 is used throughout as the track info dialog id and as the
 * storage permission request code.
 */
package com.mivorio.dev546104.app980555;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Audio539260, on the screen as the home opens it, with the real services handed on. */
public class Audio539260ScreenTest extends AudioScreenTesting<Audio539260> {
    /**
     * The manager that handles the screen's service intents, created before any test opens the
     * screen.
     */
    private Audio539260_PlaylistManager manager;

    public Audio539260ScreenTest() {
        // The 3 matches the dialog id passed to removeDialog below and the permission request code
        // checked in the sound test.
        super(Audio539260.class, 3);
    }

    @Before
    public void setUp() {
        // One fed episode makes 4 rows once opened: the three built-in tracks plus "One".
        feed("One");
        manager = service(Audio539260_PlaylistManager.class);
    }

    @Override
    void manage(Intent intent) {
        manager.onHandleIntent(intent);
    }

    /**
     * Lets queued work and looper tasks finish before taking the latest dialog, so a dialog shown
     * after a background load is the one returned.
     */
    private Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensFromTheHomeWithItsExpandedPlaylistThenTheSavedOneAndTheRefreshItem() {
        open();
        // The adapter's item 3 is the fed episode; rows 0 to 2 are the built-in tracks.
        assertEquals(4, rows().getAdapter().getItemCount());
        assertEquals("Remote track", text(row(1), R.id.title_text));
        assertEquals("One", ((PlaylistAdapter) rows().getAdapter()).getItem(3).title);
        assertTrue(toolbarMenu().findItem(R.id.refresh).isVisible());
        // The expanded list is written to the app's files directory as soon as it is first loaded.
        assertTrue(app.getFileStreamPath("Audio539260_playlist.json").isFile());

        // The next time the saved list loads: the feed isn't read again.
        feed("One", "Two");
        // Destroying the activity forces open() to build a new screen, which loads from the saved
        // file; the row count stays 4 although two episodes are now fed.
        controller.pause().stop().destroy();
        open();
        assertEquals(4, rows().getAdapter().getItemCount());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        open();
        // Row 1 is the remote track; its duration in ms becomes the seek bar's maximum, so 60000
        // shows as "1:00".
        row(1).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Remote track", text(R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        idle(2000);
        assertEquals("0:02", text(R.id.time_current));
        // Feeds a user drag to 30000 ms; after idle() the player is exactly at 30000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, audio.getCurrentPosition());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // One blink interval after pausing, the time label is hidden; pressing play shows it again
        // at once.
        idle(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Next from the remote track (row 1) goes to the live stream (row 2), and two steps back
        // reach the placeholder tone at row 0.
        click(R.id.next);
        assertEquals("Live stream", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Placeholder tone", text(R.id.track_title));
        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndSubmenusSetShowAndKeepTheModes() {
        open();
        // Shuffle is toggled on, and repeat is clicked twice (one track, then all tracks), with a
        // toast at each step.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // onPrepareOptionsMenu sets the check marks, so it must be called before they are read.
        screen.onPrepareOptionsMenu(toolbarMenu());
        assertTrue(toolbarMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(toolbarMenu().findItem(R.id.shuffle_mode_on).isChecked());

        // Single repeat and shuffle off are chosen from the menu and must still be checked after
        // the screen is destroyed and opened again.
        option(R.id.repeat_mode_single);
        option(R.id.shuffle_mode_off);
        controller.pause().stop().destroy();
        open();
        screen.onPrepareOptionsMenu(toolbarMenu());
        assertTrue(toolbarMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(toolbarMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromTheOptionsMenuAndFromARowsContextMenu() {
        open();
        row(1).performClick();
        run();
        option(R.id.share);
        // The remote track's share text ends with its URL; the asset track's text below is the
        // title alone.
        assertEquals("Listening to Remote track " + server.url("/Audio539260/track.mp3"), shared());

        contextMenu(0, 4);
        assertEquals("Listening to Placeholder tone", shared());
    }

    @Test
    public void trackInfoShowsTagsOrStreamStatusAndAnUnreadableStreamsToastOnce() {
        open();
        // Tags are registered under the remote track's URL, which is the source its info is read
        // from.
        DataSource remote = DataSource.toDataSource(server.url("/Audio539260/track.mp3"));
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ALBUM, "Colours");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_YEAR, "1999");
        // A no-op executor means the info task never runs, so the progress dialog stays; the
        // executor is then made synchronous, and dialog 3 is removed so the next request builds
        // the dialog again.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        trackInfo(1);
        assertTrue(dialog() instanceof ProgressDialog);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen.removeDialog(3);
        trackInfo(1);
        assertEquals("Remote track", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("Colours", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.shoutcast_text));

        // The title gains the status page's last field after two line separators, and the status
        // text starts with the on-air line.
        server.serve("/7.html", "text/html", "<body>12,1,30,100,9,128,Song</body>");
        trackInfo(2);
        assertEquals("Live stream" + System.lineSeparator() + System.lineSeparator() + "Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is on air"));

        // A 404 for the status page gives the toast once.
        server.serve("/7.html", 404, "text/html", new byte[0]);
        trackInfo(2);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // Not asked again: the dialog shows the title alone, although the page would now answer.
        server.serve("/7.html", "text/html", "<body>12,1,30,100,9,128,Song</body>");
        trackInfo(2);
        assertEquals("Live stream", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));

        // An asset that can't be opened gives the title and description alone.
        ((PlaylistAdapter) rows().getAdapter()).getItem(0).uri = "missing.wav";
        // The unopenable asset still gets a dialog, showing only what the playlist item holds: its
        // title and description.
        trackInfo(0);
        assertEquals("Placeholder tone", dialogText(R.id.title_text));
        assertEquals("A short tone from the app's assets", dialogText(R.id.description_text));
    }

    @Test
    public void soundsAreSetWithThePermissionsHeldOrAfterAskingButNotFromALiveStream() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // Records RINGTONE_SET broadcasts; it is unregistered from the local broadcast manager
        // after use, so the later recorder is the only one that sees the second set.
        Broadcasts set = new Broadcasts(app, SetRingtoneService.RINGTONE_SET);
        // Entry 2 of row 0 sets the ringtone directly because storage permission is held; entry 3
        // on the live stream row is refused with a toast.
        contextMenu(0, 2);
        set.await(SetRingtoneService.RINGTONE_SET);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(set);

        contextMenu(2, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // With write settings denied and storage refused, entry 3 shows a rationale whose positive
        // button opens the write-settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, 3);
        positive();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Coming back with the setting allowed makes the screen ask for storage permission with
        // code 3, and granting it completes the pending set.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        set = new Broadcasts(app, SetRingtoneService.RINGTONE_SET);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        set.await(SetRingtoneService.RINGTONE_SET);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(set);
    }

    @Test
    public void refreshExpandsTheListAgainWithItsSpinner() {
        open();
        // Feeding two episodes after opening and then refreshing takes the list from 4 to 5 rows,
        // with "Two" last.
        feed("One", "Two");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinner action view is there while the refresh runs and is gone after run().
        assertNotNull(toolbarMenu().findItem(R.id.refresh).getActionView());
        run();
        assertEquals(5, rows().getAdapter().getItemCount());
        assertEquals("Two", ((PlaylistAdapter) rows().getAdapter()).getItem(4).title);
        assertNull(toolbarMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void stopAndGoToCurrentTrackFromTheOptionsMenu() {
        open();
        goToCurrentTrack();
    }

    @Test
    public void contextHandlersWithoutMenuEntriesReachTheCacheAndThePlayer() throws Exception {
        open();
        String remote = server.url("/Audio539260/track.mp3");
        // Handler 11 starts a download of the remote URL with autoplay and an autoplay
        // PendingIntent, and marks it QUEUED in the cache.
        handler(11, 1);
        Intent download = others.get(others.size() - 1);
        assertEquals(remote, download.getStringExtra(BASE + "extra.FROM_URI"));
        assertTrue(download.getBooleanExtra(BASE + "extra.AUTOPLAY", false));
        assertNotNull(download.getParcelableExtra(BASE + "extra.AUTOPLAY_INTENT"));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(remote).state);
        handler(13, 1);
        assertEquals(FileDownloader.ACTION_CANCEL, others.get(others.size() - 1).getAction());

        String episode = server.url("/One.mp3");
        // Handler 12 on the live stream row leaves its cache state at NONE; on the episode row it
        // queues the episode, without autoplay.
        handler(12, 2);
        assertEquals(CacheItem.CacheState.NONE, cache.getCacheItem(server.url("/Audio539260/live")).state);
        handler(12, 3);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(episode).state);
        assertFalse(others.get(others.size() - 1).getBooleanExtra(BASE + "extra.AUTOPLAY", true));

        handler(14, 1);
        assertTrue(audio.isPlaying());
        handler(16, 1);
        assertTrue(audio.isPaused());
        handler(15, 1);
        // The clock advances 3 s before handler 18, which must bring the position back under 1000
        // ms.
        idle(3000);
        handler(18, 1);
        assertTrue(audio.getCurrentPosition() < 1000);
        // The asset's cache entry is keyed by its file name "tone.wav", so handler 18 on row 0
        // clears that stored position.
        cache.setPlaybackPosition("tone.wav", 5000);
        handler(18, 0);
        assertEquals(0, cache.getCacheItem("tone.wav").playbackPosition);
        handler(17, 1);
        assertTrue(audio.isStopped());

        // Handler 19 on the episode row deletes the file that downloaded() put in place for its
        // URL.
        File file = downloaded(episode);
        handler(19, 3);
        assertFalse(file.exists());
    }

    @Test
    public void recreatedTheScreenKeepsItsTrackInfoDialogAndStatusText() {
        open();
        row(1).performClick();
        run();
        trackInfo(0);
        assertEquals("Placeholder tone", dialogText(R.id.title_text));
        // After recreation, the track info dialog is showing again with the same title, and the
        // status bar still names the playing remote track.
        recreate();
        assertTrue(dialog().isShowing());
        assertEquals("Placeholder tone", dialogText(R.id.title_text));
        assertEquals("Remote track", text(R.id.track_title));
    }

    @Test
    public void recreatedWhileAnAssetsInfoLoadsItShowsTheAssetsTags() throws Exception {
        open();
        recreateWhileTheAssetsInfoLoads();
    }

    @Test
    public void aRefreshThatMovesThePlayingTrackMarksItsNewRowAndNextPlaysTheRowAfter() {
        open();
        refreshPuttingANewEpisodeFirst();
    }

    @Test
    public void leftWhilePausedTheTimeStopsBlinkingUntilTheScreenIsBack() {
        open();
        leaveWhilePaused();
    }
}
