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
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The ten jobs of Audio539260, on the screen as the home opens it, with the real services handed on. */
@RunWith(RobolectricTestRunner.class)
public class Audio539260ScreenTest {
    private static final String P = "com.mivorio.dev546104.app980555.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The intents started for services the test doesn't run (downloads, cache loads). */
    private final List<Intent> others = new ArrayList<>();
    private TestServer server;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService audio;
    private AudioCacheService cache;
    private Audio539260_PlaylistManager manager;
    private ActivityController<Audio539260> controller;
    private Audio539260 screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new TestServer();
        feed("One");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Playlist.SERVER_URL_SETTING, server.url("")).commit();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audioController = Robolectric.buildService(AudioService.class).create();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        audio = audioController.get();
        cache = cacheController.get();
        manager = Robolectric.buildService(Audio539260_PlaylistManager.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the screen and the services let go of it.
        if (controller != null) controller.pause().stop().destroy();
        audioController.destroy();
        cacheController.destroy();
        server.close();
    }

    private void feed(String... titles) {
        StringBuilder items = new StringBuilder();
        for (String title : titles) {
            items.append("<item><title>").append(title).append("</title><enclosure url=\"")
                    .append(server.url("/" + title + ".mp3")).append("\" type=\"audio/mpeg\"/></item>");
        }
        server.serve("/Audio539260/feed.xml", "application/rss+xml", "<rss version=\"2.0\"><channel><title>Cast</title>"
                + items + "</channel></rss>");
    }

    /** Opens the screen from the home and runs the services it starts until the list is in. */
    private void open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.screens)).performItemClick(null, 3, 3);
        controller = Robolectric.buildActivity(Audio539260.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        run();
    }

    /** Hands the services the intents that were started, as the system would, until none is left. */
    private void run() {
        for (int id = 1; ; id++) {
            idle(0);
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            String service = intent.getComponent().getClassName();
            // Robolectric lists the bindings too, whose intents never reach onStartCommand.
            if ((P + "audio.action.START").equals(intent.getAction())) continue;
            if (service.equals(AudioService.class.getName())) audio.onStartCommand(intent, 0, id);
            else if (service.equals(AudioCacheService.class.getName())) {
                if (intent.getAction() != null) cache.onStartCommand(intent, 0, id);
            } else if (service.equals(Audio539260_PlaylistManager.class.getName())) manager.onHandleIntent(intent);
            else if (service.equals(SetRingtoneService.class.getName()))
                Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, id);
            else others.add(intent);
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private RecyclerView rows() {
        idle(100);
        return screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void option(int id) {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    private Menu toolbarMenu() {
        idle(100);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The row's context menu entry of the group, or, for a handler no entry offers, an item as the menu would give it. */
    private void contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        MenuItem item = group > 10 ? menu.add(group, position, 0, "") : null;
        if (item == null) rows().getChildAt(position).createContextMenu(menu);
        for (int i = 0; item == null && i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) item = menu.getItem(i);
        }
        assertTrue(screen.onContextItemSelected(item));
        run();
    }

    /** Track info from the row's context menu. Robolectric prepares a managed dialog only when it creates it, so the last one goes first. */
    private void trackInfo(int position) {
        screen.removeDialog(2);
        contextItem(position, 6);
    }

    private Dialog dialog() {
        idle(0);
        return ShadowDialog.getLatestDialog();
    }

    private String dialogText(int id) {
        TextView view = dialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Settings.System.canWrite reads the app op. */
    private void canWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Intent startedActivity() {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void opensFromTheHomeWithItsExpandedPlaylistThenTheSavedOneAndTheRefreshItem() {
        open();
        assertEquals(4, rows().getAdapter().getItemCount());
        assertEquals("Remote track", ((TextView) rows().getChildAt(1).findViewById(R.id.title_text)).getText().toString());
        assertEquals("One", ((PlaylistAdapter) rows().getAdapter()).getItem(3).title);
        assertTrue(toolbarMenu().findItem(R.id.refresh).isVisible());
        assertTrue(app.getFileStreamPath("Audio539260_playlist.json").isFile());

        // The next time the saved list loads: the feed isn't read again.
        feed("One", "Two");
        controller.pause().stop().destroy();
        open();
        assertEquals(4, rows().getAdapter().getItemCount());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        open();
        rows().getChildAt(1).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Remote track", text(R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        idle(2000);
        assertEquals("0:02", text(R.id.time_current));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle(0);
        assertEquals(30000, audio.getCurrentPosition());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        idle(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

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
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertTrue(toolbarMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(toolbarMenu().findItem(R.id.shuffle_mode_on).isChecked());

        option(R.id.repeat_mode_single);
        option(R.id.shuffle_mode_off);
        controller.pause().stop().destroy();
        open();
        assertTrue(toolbarMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(toolbarMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromTheOptionsMenuAndFromARowsContextMenu() {
        open();
        rows().getChildAt(1).performClick();
        run();
        option(R.id.share);
        Intent share = startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote track " + server.url("/Audio539260/track.mp3"), share.getStringExtra(Intent.EXTRA_TEXT));

        contextItem(0, 4);
        assertEquals("Listening to Placeholder tone", startedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsOrStreamStatusAndAnUnreadableStreamsToastOnce() {
        open();
        DataSource remote = DataSource.toDataSource(server.url("/Audio539260/track.mp3"));
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ALBUM, "Colours");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_YEAR, "1999");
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

        server.serve("/7.html", "text/html", "<body>12,1,30,100,9,128,Song</body>");
        trackInfo(2);
        assertEquals("Live stream" + System.lineSeparator() + System.lineSeparator() + "Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is on air"));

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
        trackInfo(0);
        assertEquals("Placeholder tone", dialogText(R.id.title_text));
        assertEquals("A short tone from the app's assets", dialogText(R.id.description_text));
    }

    @Test
    public void soundsAreSetWithThePermissionsHeldOrAfterAskingButNotFromALiveStream() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        Broadcasts set = new Broadcasts(app, SetRingtoneService.RINGTONE_SET);
        contextItem(0, 2);
        set.await(SetRingtoneService.RINGTONE_SET);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(set);

        contextItem(2, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        canWriteSettings(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(0, 3);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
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
        feed("One", "Two");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(toolbarMenu().findItem(R.id.refresh).getActionView());
        run();
        assertEquals(5, rows().getAdapter().getItemCount());
        assertEquals("Two", ((PlaylistAdapter) rows().getAdapter()).getItem(4).title);
        assertNull(toolbarMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void stopAndGoToCurrentTrackFromTheOptionsMenu() {
        open();
        rows().getChildAt(0).performClick();
        run();
        option(R.id.stop);
        assertTrue(audio.isStopped());
        option(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextHandlersWithoutMenuEntriesReachTheCacheAndThePlayer() throws Exception {
        open();
        String remote = server.url("/Audio539260/track.mp3");
        contextItem(1, 11);
        Intent download = others.get(others.size() - 1);
        assertEquals(remote, download.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertNotNull(download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT"));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(remote).state);
        contextItem(1, 13);
        assertEquals(FileDownloader.ACTION_CANCEL, others.get(others.size() - 1).getAction());

        String episode = server.url("/One.mp3");
        contextItem(2, 12);
        assertEquals(CacheItem.CacheState.NONE, cache.getCacheItem(server.url("/Audio539260/live")).state);
        contextItem(3, 12);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(episode).state);
        assertFalse(others.get(others.size() - 1).getBooleanExtra(P + "extra.AUTOPLAY", true));

        contextItem(1, 14);
        assertTrue(audio.isPlaying());
        contextItem(1, 16);
        assertTrue(audio.isPaused());
        contextItem(1, 15);
        idle(3000);
        contextItem(1, 18);
        assertTrue(audio.getCurrentPosition() < 1000);
        cache.setPlaybackPosition("tone.wav", 5000);
        contextItem(0, 18);
        assertEquals(0, cache.getCacheItem("tone.wav").playbackPosition);
        contextItem(1, 17);
        assertTrue(audio.isStopped());

        File file = new File(cache.getCachedPath(episode));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setDownloaded(episode, true);
        contextItem(3, 19);
        assertFalse(file.exists());
    }

    @Test
    public void recreatedTheScreenKeepsItsTrackInfoDialogAndStatusText() {
        open();
        rows().getChildAt(1).performClick();
        run();
        trackInfo(0);
        assertEquals("Placeholder tone", dialogText(R.id.title_text));
        controller.recreate();
        screen = controller.get();
        run();
        assertTrue(dialog().isShowing());
        assertEquals("Placeholder tone", dialogText(R.id.title_text));
        assertEquals("Remote track", text(R.id.track_title));
    }
}
