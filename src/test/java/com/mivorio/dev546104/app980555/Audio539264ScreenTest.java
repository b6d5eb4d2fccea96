/*
 * Robolectric tests for Audio539264 in their own sandbox, where the ManagedDialogs shadow sends
 * showDialog and removeDialog to Activity's real code. The tests therefore run through the
 * platform's managed dialogs, which are prepared on every show and restored on recreate. setUp
 * clears the manager's static playlist, feeds one episode and creates the manager; each test opens
 * the screen itself. manage() hands service intents to that manager synchronously. The local
 * contextMenu finds entries by title rather than by position, and rowTitles() gives the whole list
 * as a single string to compare.
 */
package com.mivorio.dev546104.app980555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;

/** Audio539264, opened from the home with the real player, cache and playlist manager. */
// Its own sandbox (a package to instrument that no other test names): in one that other tests' activities ran in,
// Robolectric keeps giving activities its stock shadow.
@Config(shadows = Audio539264ScreenTest.ManagedDialogs.class, instrumentedPackages = "com.mivorio.dev546104.app980555.screentest")
public class Audio539264ScreenTest extends AudioScreenTesting<Audio539264> {
    /**
     * The playlist manager that receives the screen's intents, created before open().
     */
    private Audio539264_PlaylistManager manager;

    public Audio539264ScreenTest() {
        // The 4 is passed to the base class; the permission codes checked below are 50 and the
        // notification type instead.
        super(Audio539264.class, 4);
    }

    /** Robolectric keeps an activity's dialogs by id itself; the platform's own managed dialogs run instead. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Robolectric injects the activity this shadow belongs to, so its real methods can be
         * called.
         */
        @RealObject private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The reflector's direct call runs Activity's own showDialog, not this shadow's
            // method, so the call does not come back here.
            return reflector(Platform.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Platform.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Platform {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void removeDialog(int id);
    }

    @Before
    public void setUp() {
        // The static playlist is cleared so no list from an earlier test carries over.
        Audio539264_PlaylistManager.setCurrentPlaylist(null);
        feed("One");
        manager = service(Audio539264_PlaylistManager.class);
    }

    @Override
    void manage(Intent intent) {
        manager.onHandleIntent(intent);
    }

    /**
     * Joins titles with ", ", giving "Placeholder tone, Remote track, Live stream, One" for the
     * fed list.
     */
    private String rowTitles() {
        StringBuilder titles = new StringBuilder();
        PlaylistAdapter adapter = (PlaylistAdapter) rows().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) titles.append(i == 0 ? "" : ", ").append(adapter.getItem(i).title);
        return titles.toString();
    }

    /** Long-presses the row and picks the context menu's entry of that title. */
    private void contextMenu(int row, String entry) {
        // The long press must be handled, and its menu must come up as a framework AlertDialog
        // whose list items are MenuItems.
        assertTrue(row(row).performLongClick());
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString())) {
                // Clicking by position fires the list's item listener with id i, as a user tap
                // would; a title missing from the list fails with the entry named.
                entries.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + entry);
    }

    /**
     * Registers artist, album and year for one URL, so that only that track's info dialog shows
     * them.
     */
    private void addTags(String url) {
        DataSource source = DataSource.toDataSource(url);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Colours");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    @Test
    public void opensWithItsPlaylistExpandedThroughItsManagerAndTheRefreshItem() {
        open();
        assertEquals("Placeholder tone, Remote track, Live stream, One", rowTitles());
        assertEquals("Remote track", text(row(1), R.id.title_text));
        assertEquals("Audio 539264", screen.getSupportActionBar().getTitle().toString());
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        // Opening leaves the manager's stored status at SAVED, while no track is playing yet.
        assertEquals(PlaylistStatus.SAVED, Audio539264_PlaylistManager.readStatus(screen));
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void rowTapAndControlsDriveThePlayerAndFollowIt() {
        open();
        row(0).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Placeholder tone", text(R.id.track_title));
        // Row 0's duration shows as "1:00".
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // run() completes the seek to 30000 ms, and the label shows "0:30".
        run();
        assertEquals(30, audio.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // In this screen the blink starts visible: it is hidden after 500 ms and visible again
        // after 1000 ms.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(30, audio.getCurrentPosition() / 1000);

        click(R.id.next);
        assertEquals("Remote track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Placeholder tone", audio.getCurrentItem().title);
        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        // Stopping puts the seek bar back to 0 along with the time label.
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatButtonsAndSubmenusSetShowAndKeepTheModes() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Picking repeat-all from the menu overrides the one-track mode set by the button.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // A second open shows the kept repeat and shuffle modes checked once onPrepareOptionsMenu
        // runs; shuffle is then turned off from the menu.
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void sharesTheListeningToTextFromTheOptionsMenuAndFromARow() {
        open();
        // The options menu shares the current track, here the first row's.
        row(0).performClick();
        run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Placeholder tone", shared());
        String remote = server.url("/Audio539264/track.mp3");
        contextMenu(1, "Share");
        assertEquals("Listening to Remote track " + remote, shared());
        row(1).performClick();
        run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote track " + remote, shared());
    }

    @Test
    public void trackInfoShowsProgressThenTagsOrStreamStatusAndAnUnreadableStreamIsNotAskedAgain() {
        // Tags and a status page are in place before opening, so the first info request can find
        // both.
        addTags(server.url("/Audio539264/track.mp3"));
        server.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Song</body></html>");
        open();
        contextMenu(1, "Track info");
        // The progress dialog shows while the info loads; after run() it is dismissed and the info
        // dialog takes its place.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        run();
        assertFalse(progress.isShowing());
        assertEquals("Remote track", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("Colours", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals("An audio file on the audio server", dialogText(R.id.description_text));
        positive();

        contextMenu(2, "Track info");
        run();
        String sep = System.getProperty("line.separator");
        assertEquals("Live stream" + sep + sep + "Song", dialogText(R.id.title_text));
        // The status text starts with the on-air line and then the listener counts taken from the
        // page's fields, "12 (9 unique)".
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is on air" + sep + "Listeners: 12 (9 unique)"));
        assertNull(dialogText(R.id.artist_text));

        // After a 404, the dialog shows only the stream's title; with the server's record cleared,
        // a second request shows the page is not asked for again.
        server.serve("/7.html", 404, "text/html", new byte[0]);
        contextMenu(2, "Track info");
        run();
        assertEquals("Live stream", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        server.acceptHeaders.clear();
        contextMenu(2, "Track info");
        run();
        assertEquals("Live stream", dialogText(R.id.title_text));
        assertFalse(server.acceptHeaders.containsKey("/7.html"));

        // The progress dialog with no track waiting for its info gives way to the toast.
        screen.showDialog(3);
        // Showing the progress dialog with no track waiting leads to the toast rather than an info
        // dialog.
        run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundsAreSetWithThePermissionsHeldOrAfterAskingButNotFromALiveStream() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        Broadcasts broadcasts = new Broadcasts(app, SetRingtoneService.RINGTONE_SET);
        // Storage permission is held, so the ringtone is set at once and RINGTONE_SET is awaited.
        contextMenu(0, "Set as ringtone");
        run();
        broadcasts.await(SetRingtoneService.RINGTONE_SET);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, "Set as notification sound");
        // The rationale explains the settings change; its positive button opens the write-settings
        // screen with request code 50.
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set the sound, the app needs to change the system settings.",
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The storage permission request uses RingtoneManager.TYPE_NOTIFICATION as its code, so
        // the answer tells the screen which sound to set.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, request.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        broadcasts = new Broadcasts(app, SetRingtoneService.RINGTONE_SET);
        // The request's own code and permissions are passed back as granted, so the pending
        // notification sound is set.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        broadcasts.await(SetRingtoneService.RINGTONE_SET);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // The live stream is refused as an alarm sound, with a toast.
        contextMenu(2, "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgainThroughItsManager() {
        open();
        feed("One", "Two");
        // The same MenuItem is kept so its action view can be read during and after the refresh.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        run();
        assertNull(refresh.getActionView());
        // The refreshed list adds "Two" after the three built-in tracks and "One".
        assertEquals("Placeholder tone, Remote track, Live stream, One, Two", rowTitles());
    }

    @Test
    public void stopAndGoToCurrentTrackFromTheOptionsMenu() {
        open();
        goToCurrentTrack();
        // After going to the current track from the options menu, the play button is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void contextHandlersWithoutMenuEntriesReachTheCacheAndThePlayer() throws Exception {
        open();
        // Handler ids are as in the other screen: 11 downloads with autoplay, 12 queues an episode
        // without autoplay, 13 cancels, 14 to 18 work the player, and 19 deletes the file.
        String remote = server.url("/Audio539264/track.mp3"), episode = server.url("/One.mp3");
        handler(11, 1);
        Intent download = others.get(others.size() - 1);
        assertEquals(remote, download.getStringExtra(BASE + "extra.FROM_URI"));
        assertTrue(download.getBooleanExtra(BASE + "extra.AUTOPLAY", false));
        assertNotNull(download.getParcelableExtra(BASE + "extra.AUTOPLAY_INTENT"));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(remote).state);
        handler(12, 3);
        assertEquals(episode, others.get(others.size() - 1).getStringExtra(BASE + "extra.FROM_URI"));
        assertFalse(others.get(others.size() - 1).getBooleanExtra(BASE + "extra.AUTOPLAY", true));
        handler(13, 3);
        assertEquals(BASE + "FileDownloader.action.CANCEL", others.get(others.size() - 1).getAction());

        handler(14, 0);
        assertTrue(audio.isPlaying());
        handler(16, 0);
        assertTrue(audio.isPaused());
        // Seeking to 20000 ms first means that handler 18 on row 0 visibly returns the player to
        // 0.
        audio.seekTo(20000);
        handler(18, 0);
        assertEquals(0, audio.getCurrentPosition());
        // The remote track's stored 5000 ms position is cleared by handler 18 on row 1.
        cache.setPlaybackPosition(remote, 5000);
        handler(18, 1);
        assertEquals(0, cache.getCacheItem(remote).playbackPosition);
        handler(17, 0);
        assertTrue(audio.isStopped());

        // downloaded() puts a file in place for the remote URL, so that handler 19 can be seen to
        // delete it.
        File file = downloaded(remote);
        handler(19, 1);
        assertFalse(file.exists());
    }

    @Test
    public void recreatedTheScreenKeepsItsTrackInfoDialogAndStatusText() {
        addTags(server.url("/Audio539264/track.mp3"));
        open();
        row(1).performClick();
        run();
        contextMenu(1, "Track info");
        run();
        // Recreating re-shows the managed info dialog through the platform path, with the tags
        // still filled in and the status bar still naming the remote track.
        recreate();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The Band", dialogText(R.id.artist_text));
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
