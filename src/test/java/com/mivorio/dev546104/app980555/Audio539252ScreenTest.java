/*
 * Robolectric tests that open Audio539252 through the shared AudioScreenTesting base and drive it
 * with the real playlist manager, player and cache. setUp must run in this order: stub media and
 * tags, clear the static playlist, feed episodes, create the manager, then open. The screen can
 * only be opened once the manager exists. manage() hands every service intent the screen starts
 * straight to that manager, so the tests observe its effects synchronously. actions() turns the
 * started intents into a short word list, which the tests compare to show what the screen asked of
 * the services and in what order.
 */
package com.mivorio.dev546104.app980555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** What Audio539252 does, opened from the home, with the real services handed on. */
public class Audio539252ScreenTest extends AudioScreenTesting<Audio539252> {
    /**
     * The playlist manager service the screen's intents are handed to; it is created in setUp
     * before open() so the very first LOAD reaches it.
     */
    private Audio539252_PlaylistManager manager;

    public Audio539252ScreenTest() {
        // The 2 is the same number used below as the track info dialog id in onPrepareDialog and
        // as the storage permission request code.
        super(Audio539252.class, 2);
    }

    @Before
    public void setUp() {
        // Every source the shadow player opens reports a duration of 100000 ms with no preparation
        // delay, which the screen shows as "1:40".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(100000, 0));
        // The screen's asset tracks all read as one tagged source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Artist and year are keyed to the single "asset" source, so any asset's track info shows
        // them; no album is added, so album_text stays null.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Clears the playlist the manager class keeps statically, because static state outlives a
        // single test and would otherwise carry one test's list into the next.
        Audio539252_PlaylistManager.setCurrentPlaylist(null);
        // Two episodes are fed before opening, so the list opens with 5 rows: the three fixed
        // tracks plus "One" and "Two".
        feed("One", "Two");
        manager = service(Audio539252_PlaylistManager.class);
        open();
    }

    @After
    public void tearDown() {
        // Undoes the file descriptor transform set in setUp, so later tests read real sources
        // again.
        DataSource.reset();
    }

    /**
     * Runs each intent on the calling thread, so a test's assertions see the manager's result
     * without waiting on a worker.
     */
    @Override
    void manage(Intent intent) {
        manager.onHandleIntent(intent);
    }

    /** The actions of the service intents that the screen started (the cache's own loads aside), in order. */
    private String actions() {
        // Builds a space-separated list: an intent with action "...FileDownloader.action.CANCEL"
        // gives "CANCEL", and one with no action falls back to its short class name, cut after the
        // last dot.
        StringBuilder builder = new StringBuilder();
        for (Intent intent : started) {
            // Loads started by the cache itself are skipped, because their number and timing do
            // not depend on what the screen was asked to do.
            if (intent.getComponent().getClassName().equals(AudioCacheLoader.class.getName())) continue;
            String action = intent.getAction() == null ? intent.getComponent().getShortClassName() : intent.getAction();
            // The separator goes in front of every word except the first, so one intent gives
            // "LOAD" with no leading space.
            builder.append(builder.length() == 0 ? "" : " ").append(action.substring(action.lastIndexOf('.') + 1));
        }
        return builder.toString();
    }

    @Test
    public void opensFromTheHomeWithTheExpandedPlaylistAndTheRefreshItem() {
        // Opening sends LOAD and then EXPAND; no PLAY is sent until a row is tapped.
        assertEquals("LOAD EXPAND", actions());
        // 5 rows = 3 built-in tracks + 2 fed episodes, with the episodes last ("Two" at index 4).
        assertEquals(5, rows().getAdapter().getItemCount());
        assertEquals("Placeholder tone", text(row(0), R.id.title_text));
        assertEquals("Two", text(row(4), R.id.title_text));
        assertNotNull(toolbarMenu().findItem(R.id.refresh));
        assertEquals("Audio 539252", screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowTheService() {
        row(0).performClick();
        // The tapped row's PLAY is only asserted on once run() has let the pending work finish.
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Placeholder tone", text(R.id.track_title));
        assertEquals("1:40", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Advancing the clock 2000 ms moves the shown position to "0:02", which shows that the
        // time label is updated while playing.
        idle(2000);
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 30000 ms would (fromUser true); the position is
        // then read in whole seconds, so 30000 / 1000 = 30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30, audio.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // Two reads 500 ms apart must differ. Comparing them, rather than expecting a fixed value,
        // keeps the test independent of which blink phase the pause started in.
        idle(500);
        int first = time.getVisibility();
        idle(500);
        assertTrue(first != time.getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // Resuming makes the time visible again at once and keeps the 30 s position set by the
        // seek.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(30, audio.getCurrentPosition() / 1000);

        click(R.id.next);
        assertEquals("Remote track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Placeholder tone", audio.getCurrentItem().title);
        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        // Opening's "LOAD EXPAND " and every "PAUSE " are stripped; the two PLAYs come from the
        // row tap and from the play button.
        assertEquals("PLAY PLAY NEXT PREVIOUS STOP", actions().replace("LOAD EXPAND ", "").replace("PAUSE ", ""));
    }

    @Test
    public void shuffleAndRepeatButtonsAndSubmenusSetShowAndKeepTheModes() {
        // The shuffle button toggles on and says so in a toast; the repeat button cycles, first to
        // one track (repeat-one icon) and then to all tracks.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // Sets repeat and shuffle through the options submenus, then picks single repeat last, so
        // that value must survive the screen being destroyed and opened again.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        controller.pause().stop().destroy();
        open();
        // Menu checks are set in onPrepareOptionsMenu, so it is called before the submenu items
        // are read.
        screen.onPrepareOptionsMenu(toolbarMenu());
        assertTrue(toolbarMenu().findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(toolbarMenu().findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareFromTheOptionsAndARowSendsTheListeningToText() {
        row(0).performClick();
        run();
        shadowOf(screen).clickMenuItem(R.id.share);
        // The asset track's share text is the title alone; the remote track's text below ends with
        // its URL.
        assertEquals("Listening to Placeholder tone", shared());

        // Entry 4 of row 1's context menu shares that row's track, whatever is playing.
        contextMenu(1, 4);
        assertEquals("Listening to Remote track " + server.url("/Audio539252/track.mp3"), shared());
    }

    /** The track info dialog shown, prepared as the platform prepares it on each show (Robolectric's showDialog only when it creates it). */
    private Dialog infoDialog() {
        // With this Robolectric shadow, showDialog prepares a dialog only when it creates it, so
        // onPrepareDialog is called here by hand with id 2 to fill in the current track.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        screen.onPrepareDialog(2, dialog);
        return dialog;
    }

    @Test
    public void trackInfoShowsProgressThenTheTagsOrTheStreamStatusAndAnUnreadableStreamIsToldOnce() {
        // Picking the first context entry of row 0 first shows a progress dialog; idle() then lets
        // the tag read finish before the info dialog is examined.
        screen.onContextItemSelected(contextMenu(0).getItem(0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        idle();
        Dialog info = infoDialog();
        assertEquals("Placeholder tone", dialogText(info, R.id.title_text));
        assertEquals("The Band", dialogText(info, R.id.artist_text));
        assertEquals("1999", dialogText(info, R.id.year_text));
        assertNull(dialogText(info, R.id.album_text));
        info.dismiss();

        // The status page's last comma field ("Blue") is appended to the stream's title after a
        // blank line, and the page's fields fill shoutcast_text.
        server.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Blue</body></html>");
        contextMenu(2, 6);
        info = infoDialog();
        assertEquals("Live stream\n\nBlue", dialogText(info, R.id.title_text));
        assertTrue(dialogText(info, R.id.shoutcast_text).contains("128"));
        assertNull(dialogText(info, R.id.artist_text));
        info.dismiss();

        // A page that can't be read gives the toast, and the dialog still shows, without status
        // text.
        server.serve("/7.html", "text/html", "<html><body>Not a status page</body></html>");
        contextMenu(2, 6);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(dialogText(infoDialog(), R.id.shoutcast_text));
        // After clearing the server's record, a third request for the same stream does not fetch
        // the page again; the dialog keeps the bare title, and the toast count stays at 1.
        server.acceptHeaders.clear();
        contextMenu(2, 6);
        assertFalse(server.acceptHeaders.containsKey("/7.html"));
        assertEquals("Live stream", dialogText(infoDialog(), R.id.title_text));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void soundsAreSetWithThePermissionsHeldAskedForWithoutAndRefusedForALiveStream() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Records the broadcasts that SetRingtoneService sends, so that success and error can be
        // told apart by their action names.
        Broadcasts broadcasts = new Broadcasts(app, SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
        // Entry 1 sets the ringtone, which works at once because storage permission is held; entry
        // 3 on the live stream row is refused with a toast.
        contextMenu(0, 1);
        assertEquals("RINGTONE_SET", broadcasts.actions());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        contextMenu(2, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // With write settings denied and storage permission refused, entry 2 (notification sound)
        // first shows a rationale, and its positive button opens the system write-settings screen
        // for a result.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, 2);
        positive();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the setting now allowed makes the screen request storage
        // permission with code 2.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant result 0 is PERMISSION_GRANTED, so the delayed notification sound is set and a
        // second RINGTONE_SET follows.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        run();
        assertEquals("RINGTONE_SET RINGTONE_SET", broadcasts.actions());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refreshExpandsTheListAgainWithItsProgress() {
        // A third episode is fed before the refresh, so the list grows from 5 to 6 rows with
        // "Three" last.
        feed("One", "Two", "Three");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the refresh runs, the refresh item's action view is a spinner; it is removed once
        // run() completes the refresh.
        assertTrue(toolbarMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        run();
        assertEquals(6, rows().getAdapter().getItemCount());
        assertEquals("Three", text(row(5), R.id.title_text));
        assertNull(toolbarMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void stopAndGoToCurrentTrackFromTheOptions() {
        goToCurrentTrack();
    }

    @Test
    public void unofferedContextHandlersReachTheCacheAndThePlayer() throws Exception {
        // handler(id, row) reaches context handlers by item id, although the menu does not offer
        // them: 11 downloads with autoplay, 13 cancels, 12 queues a download, 14 to 18 work the
        // player, and 19 deletes the cached file.
        String remote = server.url("/Audio539252/track.mp3");
        handler(11, 1);
        Intent download = others.get(others.size() - 1);
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertTrue(download.getBooleanExtra(BASE + "extra.AUTOPLAY", false));
        ((PendingIntent) download.getParcelableExtra(BASE + "extra.AUTOPLAY_INTENT")).send();
        // Sending the autoplay PendingIntent that came with the download, and running what it
        // starts, plays the remote track.
        run();
        assertEquals("Remote track", audio.getCurrentItem().title);
        handler(13, 1);
        assertEquals(BASE + "FileDownloader.action.CANCEL", others.get(others.size() - 1).getAction());
        handler(12, 3);
        // Row 3 is the fed episode "One", whose URL is now queued in the cache.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(server.url("/One.mp3")).state);

        handler(14, 0);
        assertEquals("Placeholder tone", audio.getCurrentItem().title);
        handler(16, 0);
        assertTrue(audio.isPaused());
        // A stored position of 5000 ms is set first, so that handler 18 visibly resets it to 0.
        cache.setPlaybackPosition(remote, 5000);
        handler(18, 1);
        assertEquals(0, cache.getCacheItem(remote).playbackPosition);
        handler(15, 0);
        handler(17, 0);
        assertTrue(audio.isStopped());

        // downloaded() provides a file for the remote URL, so that handler 19 can be checked to
        // remove both the file and the cache entry.
        File file = downloaded(remote);
        handler(19, 1);
        assertFalse(file.exists());
        assertFalse(cache.hasCachedFile(remote));
    }

    @Test
    public void recreatedScreenKeepsItsTrackInfoDialogAndStatusText() {
        row(0).performClick();
        run();
        contextMenu(0, 6);
        Dialog old = ShadowDialog.getLatestDialog();
        assertEquals("The Band", dialogText(old, R.id.artist_text));
        // Recreating drops the shown dialog; showDialog(2) in the test below stands in for the
        // platform's re-show.
        recreate();
        // The platform shows again the managed dialog that was showing; Robolectric's showDialog keeps none, so the test does.
        screen.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        // The re-shown dialog is a new instance built by the recreated screen, yet it carries the
        // same asset tags.
        assertNotSame(old, info);
        assertEquals("Placeholder tone", dialogText(info, R.id.title_text));
        assertEquals("The Band", dialogText(info, R.id.artist_text));
        assertEquals("1999", dialogText(info, R.id.year_text));
        assertEquals("Placeholder tone", text(R.id.track_title));
    }

    @Test
    public void recreatedWhileAnAssetsInfoLoadsItShowsTheAssetsTags() throws Exception {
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
