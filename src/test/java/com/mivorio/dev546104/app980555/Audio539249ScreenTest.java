/*
 * Drives the Audio539249 screen through Robolectric with its real playlist manager, downloader,
 * cache and player services, checking what the user sees after each action. setUp feeds two
 * episodes, handles the manager's and downloader's intents synchronously, and then opens the
 * screen. Each test clicks rows, buttons or menu entries and advances the main looper with run or
 * idle before asserting. Background tasks run on real threads here, so waits for their results go
 * through await, which keeps the looper idling until a condition holds. The last three tests call
 * scenarios shared with the other screen's test.
 */
package com.mivorio.dev546104.app980555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** What the Audio539249 screen does, opened from the home, on the real services. */
public class Audio539249ScreenTest extends AudioScreenTesting<Audio539249> {
    /**
     * The screen's playlist manager; manage calls its onHandleIntent so that playlist work
     * finishes within the step that sent it.
     */
    private Audio539249_PlaylistManager manager;
    /**
     * Runs download intents in place, so a cached file exists as soon as the handler that queued
     * it returns.
     */
    private FileDownloader downloader;

    public Audio539249ScreenTest() {
        super(Audio539249.class, 0);
    }

    @Before
    public void setUp() {
        // Every source reports 120000 ms, which is why the total time reads 2:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(120000, 0));
        // This screen's tasks run on their own threads, as on a device.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The tests below expect these episodes among five rows, with One at index 3.
        feed("One", "Two");
        manager = service(Audio539249_PlaylistManager.class);
        downloader = service(FileDownloader.class);
        // Opened only after the services are held, so manage and other have them for the screen's
        // first intents.
        open();
    }

    @Override
    void manage(Intent intent) {
        // Handles the manager's intents on the test thread, in the order the screen sends them.
        manager.onHandleIntent(intent);
    }

    /** Runs the downloads; keeps the other intents (ringtone, downloader cancels, cache loader...) in others. */
    @Override
    void other(Intent intent) {
        // Only the plain download intent has no action. Cancels carry FileDownloader.action.CANCEL
        // and so land in others, where the cache test reads them.
        if (intent.getComponent().getClassName().equals(FileDownloader.class.getName()) && intent.getAction() == null) downloader.onHandleIntent(intent);
        else others.add(intent);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 10 s. Idling in each round lets results posted from the
        // task threads reach the screen, where the condition can see them.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    private void context(int position, int titleRes) {
        ContextMenuBuilder menu = contextMenu(position);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their shown title against the string resource, not by id;
            // when several match, the loop keeps the last one.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) picked = menu.getItem(i);
        }
        pick(picked);
    }

    private String uri(int position) {
        // The address the playlist holds for that row, which the screen shares, caches and
        // fetches.
        return audio.getPlaylist().getTrackUri(position);
    }

    @Test
    public void opensFromTheHomeWithTheExpandedPlaylistsRowsAndTheRefreshItem() {
        assertEquals("Audio 539249", screen.getTitle().toString());
        RecyclerView list = rows();
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Placeholder tone", text(row(0), R.id.title_text));
        assertEquals("An audio file on the audio server", text(row(1), R.id.description_text));
        assertEquals("One", ((PlaylistAdapter) list.getAdapter()).getItem(3).title);
        // The manager has already saved the expanded playlist by the time the screen shows it.
        assertEquals("SAVED", Audio539249_PlaylistManager.readStatus(screen).name());
        assertEquals("Audio539249/playlist_0", audio.getPlaylist().id);
        assertNotNull(toolbarMenu().findItem(R.id.refresh));
        // Nothing plays yet, so the title shows the no-track text.
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        row(0).performClick();
        // run lets the service start the track and the screen take up its state before the
        // asserts.
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Placeholder tone", text(R.id.track_title));
        assertEquals("2:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Seeking to 65000 ms: 65 s formats as 1:05, and the seek bar counts in milliseconds.
        audio.seekTo(65000);
        idle();
        assertEquals("1:05", text(R.id.time_current));
        assertEquals(65000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After one blink interval in pause the current time is hidden; resuming shows it again.
        idle(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // Resuming keeps the paused position: 65000 ms divides to 65.
        assertEquals(65, audio.getCurrentPosition() / 1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Remote track", text(R.id.track_title));
        click(R.id.prev);
        // From row 1, prev goes to row 0, and prev again wraps to the last row, the fed episode
        // Two.
        click(R.id.prev);
        assertEquals("Two", audio.getNowPlayingText());
        click(R.id.stop);
        assertTrue(audio.isStopped());
        // Stopping clears the title and resets the current time to 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsIndicatorsAndMenusAndPersist() {
        // Shuffle toggles on. Repeat then steps from off to one track, to all tracks and back to
        // off, each step with its own toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The repeat indicator's drawable follows the mode; repeat-one has its own icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // The options menu sets the modes directly, whatever the buttons left.
        option(R.id.repeat_mode_single);
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // Destroying and reopening shows the modes were stored, read back through the checked menu
        // items and the playlist's repeatMode.
        controller.pause().stop().destroy();
        openAgain();
        // The menu is rebuilt so that its check states come from the stored modes.
        screen.invalidateOptionsMenu();
        idle();
        Menu menu = toolbarMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
    }

    @Test
    public void shareFromTheOptionsMenuAndFromARowSendsTheListeningToText() {
        option(R.id.share);
        // With nothing playing, the text names the app.
        assertEquals("Listening to " + screen.getString(R.string.app_name), shared());
        row(1).performClick();
        run();
        option(R.id.share);
        // A playing remote track adds its title and its address.
        assertEquals("Listening to Remote track " + uri(1), shared());
        // From a row's context menu the share starts an ACTION_SEND of plain text; the asset row's
        // text carries only its title.
        context(0, R.string.audio_context_menu_share);
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Placeholder tone", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsProgressThenTheTagsOrTheStreamStatus() throws Exception {
        DataSource remote = DataSource.toDataSource(uri(1));
        // The shadow retriever returns tags keyed by data source, so the remote row reports an
        // artist and a year and nothing else.
        ShadowMediaMetadataRetriever.addMetadata(remote, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        context(1, R.string.audio_context_menu_track_info);
        // The progress dialog shows while the task reads the tags on its own thread.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        Dialog info = awaitInfo("Remote track");
        assertEquals("The Band", dialogText(info, R.id.artist_text));
        assertEquals("1999", dialogText(info, R.id.year_text));
        // No album was set, so its line is hidden; the row is not a stream, so it has no status
        // line.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("An audio file on the audio server", dialogText(info, R.id.description_text));

        // Row 2 is a stream whose status page is /7.html. The test expects the last field appended
        // to the title, and the first and fifth fields shown as listeners and unique listeners.
        server.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Blue</body></html>");
        context(2, R.string.audio_context_menu_track_info);
        info = awaitInfo("Live stream\n\nBlue");
        assertTrue(dialogText(info, R.id.shoutcast_text).startsWith("The stream is on air\nListeners: 12 (9 unique)\n"));

        // A stream with no status page shows none and is remembered: a server that would hold the answer is not asked.
        server.serve("/7.html", 404, "text/html", new byte[0]);
        context(2, R.string.audio_context_menu_track_info);
        assertEquals(View.GONE, awaitInfo("Live stream").findViewById(R.id.shoutcast_text).getVisibility());
        // The latch holds the server's answers. A null metadataTask shows that the screen started
        // no fetch, so the dialog opens with the remembered result.
        server.hold = new CountDownLatch(1);
        context(2, R.string.audio_context_menu_track_info);
        assertNull(screen.metadataTask);
        awaitInfo("Live stream");
        // Released so the held server no longer blocks later requests.
        server.hold.countDown();

        // An asset that can't be opened shows what the row has; a progress dialog with nothing to fetch says so.
        ((PlaylistAdapter) rows().getAdapter()).getItem(0).uri = "missing.wav";
        context(0, R.string.audio_context_menu_track_info);
        assertEquals("Placeholder tone", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
        // Asked directly with no fetch running, the screen answers with a toast instead of a
        // dialog.
        screen.showDialog(3);
        idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Waits for the info dialog with that title. Robolectric's activity prepares a dialog of showDialog
     * only when it creates it, so the test removes the dialog as the system would prepare it anew.
     */
    private Dialog awaitInfo(String title) throws InterruptedException {
        // Waits past the ProgressDialog, which is not an AlertDialog, until the info dialog itself
        // is showing.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        screen.removeDialog(2);
        assertEquals(title, dialogText(info, R.id.title_text));
        return info;
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionsToTheService() throws Exception {
        // MODE_ERRORED denies the write-settings app op, so the ringtone entry first shows the
        // rationale.
        writeSettings(AppOpsManager.MODE_ERRORED);
        context(0, R.string.audio_context_menu_ringtone);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), dialogText(rationale, android.R.id.message));
        positive();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings page opens for this package: BASE without its last character.
        assertEquals("package:" + BASE.substring(0, BASE.length() - 1), settings.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the op allowed moves on to the storage permission, request
        // code 1.
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Once storage is granted, the screen sends the ringtone intent, which other keeps last in
        // others.
        run();
        Intent set = others.get(others.size() - 1);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertEquals("Placeholder tone", ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);

        // Both permissions are held now, so the alarm entry sends its intent at once.
        context(0, R.string.audio_context_menu_alarm_sound);
        set = others.get(others.size() - 1);
        assertEquals("Audio539249", set.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
        Broadcasts broadcasts = new Broadcasts(app, SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
        // The real SetRingtoneService handles that intent and broadcasts RINGTONE_SET before the
        // alarm default is read.
        Robolectric.buildService(SetRingtoneService.class, set).create().startCommand(0, 1);
        broadcasts.await(SetRingtoneService.RINGTONE_SET);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // Row 2 is a stream, and the notification entry refuses it with a toast.
        context(2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgainWithTheNewRows() {
        feed("One", "Two", "Three");
        // The refresh item shows a ProgressBar while the manager reloads the three-episode feed.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        idle();
        assertTrue(toolbarMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        run();
        // The new episode becomes row 5, and the action view is cleared once loading ends.
        assertEquals(6, rows().getAdapter().getItemCount());
        assertEquals("Three", audio.getPlaylist().getItem(5).title);
        assertNull(toolbarMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void stopAndGoToCurrentTrackFromTheOptionsMenu() {
        goToCurrentTrack();
    }

    @Test
    public void contextHandlersWithoutEntriesReachTheCacheAndThePlayer() throws Exception {
        server.serve("/Audio539249/track.mp3", "audio/mpeg", "ID3 remote track");
        // Handler 11 on the remote row plays it and downloads it through the downloader, so the
        // file is cached and on disk when the call returns.
        handler(11, 1);
        assertEquals("Remote track", audio.getNowPlayingText());
        assertTrue(cache.getCacheItem(uri(1)).cached);
        // The entry is checked in the shared file audio_cache.dat as well as in the service.
        assertTrue("in the cache file the six screens share", AudioCacheService.getCacheMap("audio_cache.dat").hasCachedFile(uri(1)));
        File downloaded = new File(cache.getCachedPath(uri(1)));
        assertTrue(downloaded.isFile());

        // The download is cancelled before it runs.
        assertTrue(screen.onContextItemSelected(item(12, 3)));
        // Handler 13 on the queued row sends the cancel with that row's address.
        handler(13, 3);
        Intent cancel = others.get(others.size() - 1);
        assertEquals(BASE + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(uri(3), cancel.getStringExtra(BASE + "extra.FROM_URI"));

        // Handler 14 plays the asset row.
        handler(14, 0);
        assertEquals("Placeholder tone", audio.getNowPlayingText());
        audio.seekTo(60000);
        cache.setPlaybackPosition(uri(0), 60000);
        cache.setPlaybackPosition(uri(1), 5000);
        // Handler 18 resets the player's position and the stored positions, both for the playing
        // row and for another row.
        handler(18, 0);
        handler(18, 1);
        assertEquals(0, audio.getCurrentPosition() / 1000);
        assertEquals(0, cache.getCacheItem(uri(0)).playbackPosition);
        assertEquals(0, cache.getCacheItem(uri(1)).playbackPosition);
        // Handler 16 pauses only when its row is the current track.
        handler(16, 1);
        assertTrue("not the current track", audio.isPlaying());
        handler(16, 0);
        assertTrue(audio.isPaused());
        // 15 resumes and 17 stops the current track.
        handler(15, 0);
        assertTrue(audio.isPlaying());
        handler(17, 0);
        assertTrue(audio.isStopped());

        // Handler 19 removes the cached entry on another thread, hence the wait before the file
        // check.
        handler(19, 1);
        await(() -> !cache.getCacheItem(uri(1)).cached);
        assertFalse(downloaded.exists());
    }

    @Test
    public void recreatedTheScreenKeepsItsTrackInfoDialogAndStatusText() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri(1)),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        row(1).performClick();
        run();
        context(1, R.string.audio_context_menu_track_info);
        // Waits until the screen marks the info dialog as shown, then recreates the screen.
        await(() -> screen.showingTrackInfo);
        recreate();
        // After recreation the controls still show the playing track.
        assertEquals("Remote track", text(R.id.track_title));
        // Robolectric's activity keeps the dialogs of showDialog itself and restores none; the system
        // shows dialog 2 again as here, from what the screen kept.
        screen.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Remote track", dialogText(info, R.id.title_text));
        // Title and artist match the dialog shown before recreation.
        assertEquals("The Band", dialogText(info, R.id.artist_text));
    }

    @Test
    public void recreatedWhileAnAssetsInfoLoadsItShowsTheAssetsTags() throws Exception {
        // These scenarios repeat the other screen's steps, here with tasks on their own threads.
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
