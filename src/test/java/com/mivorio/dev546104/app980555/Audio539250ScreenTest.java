/*
 * Drives the Audio539250 screen through Robolectric with the real services it starts and binds,
 * checking rows, controls, dialogs and menus after each action. Unlike the other screen's test,
 * tasks keep Robolectric's default executor, and download intents stay in others, so downloads are
 * only queued. setUp clears the manager's static current playlist, feeds two episodes, serves a
 * stream status page and routes the cache binding, all before opening the screen. handler runs a
 * context action by code on a row.
 */
package com.mivorio.dev546104.app980555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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

/** What Audio539250 does as the home opens it, with the real services it starts and binds. */
public class Audio539250ScreenTest extends AudioScreenTesting<Audio539250> {
    /**
     * Handles the manager's intents in place through manage.
     */
    private Audio539250_PlaylistManager manager;

    public Audio539250ScreenTest() {
        super(Audio539250.class, 1);
    }

    @Before
    public void setUp() {
        // The manager keeps its current playlist statically; clearing it stops one test's playlist
        // from carrying into the next.
        Audio539250_PlaylistManager.setCurrentPlaylist(null);
        feed("One", "Two");
        // A bare status line without HTML, which this screen reads as the stream status.
        server.serve("/7.html", "text/html", "12,1,30,100,9,128,Song");
        manager = service(Audio539250_PlaylistManager.class);
        // This screen binds the cache with its START action.
        Intent cacheBind = new Intent(BASE + "AudioCache.action.START", null, app, AudioCacheService.class);
        // Binding with that action returns the test's cache service binder, so the screen and the
        // test share one cache.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(), cache.onBind(null));
        open();
    }

    @Override
    void manage(Intent intent) {
        manager.onHandleIntent(intent);
    }

    @Test
    public void opensWithTheRowsItsManagerExpandedFromTheFeedAndTheRefreshItem() {
        assertEquals(5, rows().getAdapter().getItemCount());
        assertEquals("Placeholder tone", text(row(0), R.id.title_text));
        assertEquals("Two", ((PlaylistAdapter) rows().getAdapter()).getItem(4).title);
        // The manager saved the expanded list before the screen showed it.
        assertEquals(PlaylistStatus.SAVED, Audio539250_PlaylistManager.getStatus(screen));
        assertEquals("Audio 539250", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(toolbarMenu().findItem(R.id.refresh).isVisible());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void rowTapAndButtonsDriveTheServiceAndTheControlsFollowIt() {
        row(0).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Placeholder tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Two seconds of looper time advance playback to 0:02; the seek bar counts milliseconds,
        // so its progress divides to 2.
        idle(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        idle(BlinkTimer.INTERVAL_MILLIS);
        int first = screen.findViewById(R.id.time_current).getVisibility();
        idle(BlinkTimer.INTERVAL_MILLIS);
        // While paused, the current time flips its visibility with each blink interval.
        assertTrue(first != screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        assertEquals("Remote track", audio.getCurrentItem().title);
        click(R.id.prev);
        // Prev from the remote row goes back to row 0.
        assertEquals("Placeholder tone", text(R.id.track_title));
        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndSubmenusSetShowAndKeepTheModes() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertTrue(option(R.id.repeat_mode_off));
        option(R.id.shuffle_mode_off);
        // Repeat off from the menu overrides the all-tracks mode that the button left.
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());

        option(R.id.repeat_mode_single);
        // Destroy and reopen, then rebuild the menu, to read the stored modes back from the check
        // marks.
        controller.pause().stop().destroy();
        openAgain();
        screen.invalidateOptionsMenu();
        idle();
        assertTrue(toolbarMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(toolbarMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheListeningToTextFromTheMenuAndARow() {
        assertTrue(option(R.id.share));
        // With nothing playing, the text names the app.
        assertEquals("Listening to Mivorio", shared());
        row(1).performClick();
        run();
        option(R.id.share);
        assertEquals("Listening to Remote track " + server.url("/Audio539250/track.mp3"), shared());
        // Handler 4 on row 3 shares that row's title and address.
        handler(4, 3);
        assertEquals("Listening to One (Cast) " + server.url("/One.mp3"), shared());
    }

    @Test
    public void trackInfoShowsProgressThenTagsOrStreamStatusAndForgetsAnUnreadableStream() {
        String remote = server.url("/Audio539250/track.mp3");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The progress dialog shows first; here the tags are in the dialog as soon as the handler
        // returns.
        handler(6, 1);
        assertEquals(screen.getString(R.string.getting_track_info), shadowOf((android.app.ProgressDialog) ShadowDialog.getShownDialogs().get(0)).getMessage().toString());
        assertEquals("Remote track", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));

        // Robolectric prepares a managed dialog only when it creates it: the later results are read off the screen.
        handler(6, 2);
        // The title joins Live stream, two line separators and the status line's last field.
        assertEquals("Live stream" + System.lineSeparator() + System.lineSeparator() + "Song", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast.startsWith(screen.getString(R.string.metadata_status_online)));

        String live = server.url("/Audio539250/live");
        // A page that is not a status line leaves the plain title and records the stream address
        // in lastBadHtml.
        server.serve("/7.html", "text/html", "not a status line");
        handler(6, 2);
        assertEquals("Live stream", screen.trackInfoTitle);
        assertEquals(live, screen.lastBadHtml);
        server.serve("/7.html", "text/html", "12,1,30,100,9,128,Song");
        // That address is now skipped: even with a valid page again, no status is fetched and the
        // text stays empty.
        handler(6, 2);
        assertEquals("not asked again", "", screen.trackInfoShoutcast);

        // Dialog 3 with nothing to fetch answers with a toast.
        screen.showDialog(3);
        idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneNotificationAndAlarmWithAndWithoutThePermissions() {
        Broadcasts set = new Broadcasts(app, SetRingtoneService.RINGTONE_SET);
        // With both permissions held, handler 1 on row 0 sets the ringtone straight away.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        handler(1, 0);
        set.await(SetRingtoneService.RINGTONE_SET);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // Handler 3 on the stream row refuses with the alarm-sound message.
        handler(3, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MODE_DEFAULT defers to the denied permission, so canWrite is false.
        writeSettings(AppOpsManager.MODE_DEFAULT);
        assertFalse(Settings.System.canWrite(screen));
        handler(2, 0);
        // Accepting the rationale opens the write-settings page.
        positive();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // Storage now needs its own rationale, which the second positive accepts before request
        // code 2.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        positive();
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Earlier broadcasts are dropped so that the await sees the notification one.
        set.received.clear();
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        set.await(SetRingtoneService.RINGTONE_SET);
        // Unregistered so the receiver gets no broadcasts after this test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(set);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void refreshExpandsTheListAgainWithProgressUntilTheNewRowsShow() {
        feed("One", "Two", "Three");
        MenuItem refresh = toolbarMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The action view is a ProgressBar until the reload finishes, and is then cleared.
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        run();
        assertEquals(6, rows().getAdapter().getItemCount());
        assertNull(MenuItemCompat.getActionView(refresh));
    }

    @Test
    public void stopAndGoToCurrentTrackFromTheOptionsMenu() {
        goToCurrentTrack();
    }

    @Test
    public void contextHandlersNoMenuOffersReachTheCacheAndPlayer() throws Exception {
        String remote = server.url("/Audio539250/track.mp3");
        // Handler 11 queues the download; the FileDownloader intent stays in others, so the state
        // remains QUEUED.
        handler(11, 1);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(remote).state);
        assertTrue(others.get(others.size() - 1).getComponent().getClassName().endsWith("FileDownloader"));
        handler(13, 1);
        assertEquals(BASE + "FileDownloader.action.CANCEL", others.get(others.size() - 1).getAction());
        // Handler 12 on row 3 queues that episode's download.
        handler(12, 3);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(server.url("/One.mp3")).state);

        handler(14, 0);
        assertTrue(audio.isPlaying());
        // Three seconds play before the pause, so the seek to 0 by handler 18 shows in the
        // position.
        idle(3000);
        handler(16, 0);
        assertTrue(audio.isPaused());
        handler(18, 0);
        assertEquals(0, audio.getCurrentPosition());
        handler(15, 0);
        assertTrue(audio.isPlaying());
        handler(17, 0);
        assertTrue(audio.isStopped());

        // A stored position on a row that is not playing is reset too.
        cache.setPlaybackPosition(remote, 5000);
        handler(18, 1);
        assertEquals(0, cache.getCacheItem(remote).playbackPosition);
        // downloaded places the file; handler 19 deletes it, and the cache state then reads READY.
        File file = downloaded(remote);
        handler(19, 1);
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(remote).state);
    }

    @Test
    public void recreatedItKeepsTheTrackInfoDialogAndStatusText() {
        row(0).performClick();
        run();
        // Handler 6 on the stream row opens the info dialog, which must still show its status
        // title after recreation.
        handler(6, 2);
        recreate();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Live stream" + System.lineSeparator() + System.lineSeparator() + "Song", dialogText(R.id.title_text));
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
