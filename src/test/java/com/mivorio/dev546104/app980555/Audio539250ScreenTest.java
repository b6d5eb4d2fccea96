package com.mivorio.dev546104.app980555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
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

/** The jobs of issue 10 on Audio539250 as the home opens it, with the real services it starts and binds. */
@RunWith(RobolectricTestRunner.class)
public class Audio539250ScreenTest {
    private static final String P = "com.mivorio.dev546104.app980555.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> others = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private TestServer server;
    private AudioService audio;
    private AudioCacheService cache;
    private Audio539250_PlaylistManager manager;
    private ActivityController<Audio539250> controller;
    private Audio539250 screen;
    private int startId;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioService.managerPlaylist = null;
        Audio539250_PlaylistManager.setCurrentPlaylist(null);
        server = new TestServer();
        serveFeed("One", "Two");
        server.serve("/7.html", "text/html", "12,1,30,100,9,128,Song");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Playlist.SERVER_URL_SETTING, server.url("")).commit();
        audio = service(AudioService.class);
        cache = service(AudioCacheService.class);
        manager = service(Audio539250_PlaylistManager.class);
        for (Object[] bound : new Object[][] {{AudioService.class, "audio.action.START", audio}, {AudioCacheService.class, "AudioCache.action.START", cache}}) {
            Intent intent = new Intent(P + bound[1], null, app, (Class<?>) bound[0]);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, (Class<?>) bound[0]), ((Service) bound[2]).onBind(intent));
        }

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.screens)).performItemClick(null, 1, 1);
        controller = Robolectric.buildActivity(Audio539250.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        run();
    }

    /** Stops the screen and the services, so that their receivers leave the shared LocalBroadcastManager. */
    @After
    public void tearDown() {
        server.close();
        controller.pause().stop().destroy();
        for (ServiceController<?> service : services) service.destroy();
    }

    private <S extends Service> S service(Class<S> type) {
        ServiceController<S> service = Robolectric.buildService(type).create();
        services.add(service);
        return service.get();
    }

    private void serveFeed(String... titles) {
        StringBuilder items = new StringBuilder();
        for (String title : titles) {
            items.append("<item><title>").append(title).append("</title><enclosure url=\"").append(server.url("/" + title + ".mp3"))
                    .append("\" type=\"audio/mpeg\"/></item>");
        }
        server.serve("/Audio539250/feed.xml", "application/rss+xml", "<rss version=\"2.0\"><channel><title>Cast</title>" + items + "</channel></rss>");
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Hands the service intents the screen started to their services, as the system would, until none are left. */
    private void run() {
        idle(0);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) audio.onStartCommand(intent, 0, ++startId);
            else if (name.equals(AudioCacheService.class.getName())) cache.onStartCommand(intent, 0, ++startId);
            else if (name.equals(Audio539250_PlaylistManager.class.getName())) manager.onHandleIntent(intent);
            else if (name.equals(SetRingtoneService.class.getName())) Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, ++startId);
            else others.add(intent);
        }
    }

    private RecyclerView rows() {
        return screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private boolean menu(int id) {
        boolean handled = shadowOf(screen).clickMenuItem(id);
        run();
        return handled;
    }

    /** Picks the context-menu entry of the group for the row, as onCreateItemContextMenu numbers them. */
    private void contextItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        run();
    }

    private MenuItem toolbarItem(int id) {
        idle(0);
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private String sent() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void opensWithTheRowsItsManagerExpandedFromTheFeedAndTheRefreshItem() {
        assertEquals(5, rows().getAdapter().getItemCount());
        assertEquals("Placeholder tone", ((TextView) rows().getChildAt(0).findViewById(R.id.title_text)).getText().toString());
        assertEquals("Two", ((PlaylistAdapter) rows().getAdapter()).getItem(4).title);
        assertEquals(PlaylistStatus.SAVED, Audio539250_PlaylistManager.getStatus(screen));
        assertEquals("Audio 539250", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(toolbarItem(R.id.refresh).isVisible());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void rowTapAndButtonsDriveTheServiceAndTheControlsFollowIt() {
        rows().getChildAt(0).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Placeholder tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        idle(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        idle(BlinkTimer.INTERVAL_MILLIS);
        int first = screen.findViewById(R.id.time_current).getVisibility();
        idle(BlinkTimer.INTERVAL_MILLIS);
        assertTrue(first != screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        assertEquals("Remote track", audio.getCurrentItem().title);
        click(R.id.prev);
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
        assertTrue(menu(R.id.repeat_mode_off));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());

        menu(R.id.repeat_mode_single);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio539250.class).setup();
        screen = controller.get();
        run();
        screen.invalidateOptionsMenu();
        assertTrue(toolbarItem(R.id.repeat_mode_single).isChecked());
        assertTrue(toolbarItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheListeningToTextFromTheMenuAndARow() {
        assertTrue(menu(R.id.share));
        assertEquals("Listening to Mivorio", sent());
        rows().getChildAt(1).performClick();
        run();
        menu(R.id.share);
        assertEquals("Listening to Remote track " + server.url("/Audio539250/track.mp3"), sent());
        contextItem(4, 3);
        assertEquals("Listening to One (Cast) " + server.url("/One.mp3"), sent());
    }

    @Test
    public void trackInfoShowsProgressThenTagsOrStreamStatusAndForgetsAnUnreadableStream() {
        String remote = server.url("/Audio539250/track.mp3");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        contextItem(6, 1);
        assertEquals(screen.getString(R.string.getting_track_info), shadowOf((android.app.ProgressDialog) ShadowDialog.getShownDialogs().get(0)).getMessage().toString());
        assertEquals("Remote track", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));

        // Robolectric prepares a managed dialog only when it creates it: the later results are read off the screen.
        contextItem(6, 2);
        assertEquals("Live stream" + System.lineSeparator() + System.lineSeparator() + "Song", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast.startsWith(screen.getString(R.string.metadata_status_online)));

        String live = server.url("/Audio539250/live");
        server.serve("/7.html", "text/html", "not a status line");
        contextItem(6, 2);
        assertEquals("Live stream", screen.trackInfoTitle);
        assertEquals(live, screen.lastBadHtml);
        server.serve("/7.html", "text/html", "12,1,30,100,9,128,Song");
        contextItem(6, 2);
        assertEquals("not asked again", "", screen.trackInfoShoutcast);

        screen.showDialog(3);
        idle(0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneNotificationAndAlarmWithAndWithoutThePermissions() {
        Broadcasts set = new Broadcasts(app, SetRingtoneService.RINGTONE_SET);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(1, 0);
        set.await(SetRingtoneService.RINGTONE_SET);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        contextItem(3, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        assertFalse(Settings.System.canWrite(screen));
        contextItem(2, 0);
        positive();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        positive();
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        set.received.clear();
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        set.await(SetRingtoneService.RINGTONE_SET);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(set);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void refreshExpandsTheListAgainWithProgressUntilTheNewRowsShow() {
        serveFeed("One", "Two", "Three");
        MenuItem refresh = toolbarItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        run();
        assertEquals(6, rows().getAdapter().getItemCount());
        assertNull(MenuItemCompat.getActionView(refresh));
    }

    @Test
    public void stopAndGoToCurrentTrackFromTheOptionsMenu() {
        rows().getChildAt(0).performClick();
        run();
        assertTrue(menu(R.id.stop));
        assertTrue(audio.isStopped());
        assertTrue(menu(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextHandlersNoMenuOffersReachTheCacheAndPlayer() throws Exception {
        String remote = server.url("/Audio539250/track.mp3");
        contextItem(11, 1);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(remote).state);
        assertTrue(others.get(others.size() - 1).getComponent().getClassName().endsWith("FileDownloader"));
        contextItem(13, 1);
        assertEquals(P + "FileDownloader.action.CANCEL", others.get(others.size() - 1).getAction());
        contextItem(12, 3);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(server.url("/One.mp3")).state);

        contextItem(14, 0);
        assertTrue(audio.isPlaying());
        idle(3000);
        contextItem(16, 0);
        assertTrue(audio.isPaused());
        contextItem(18, 0);
        assertEquals(0, audio.getCurrentPosition());
        contextItem(15, 0);
        assertTrue(audio.isPlaying());
        contextItem(17, 0);
        assertTrue(audio.isStopped());

        cache.setPlaybackPosition(remote, 5000);
        contextItem(18, 1);
        assertEquals(0, cache.getCacheItem(remote).playbackPosition);
        cache.setDownloaded(remote, true);
        File file = new File(cache.getCachedPath(remote));
        assertTrue(file.getParentFile().mkdirs() | file.createNewFile());
        contextItem(19, 1);
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(remote).state);
    }

    @Test
    public void recreatedItKeepsTheTrackInfoDialogAndStatusText() {
        rows().getChildAt(0).performClick();
        run();
        contextItem(6, 2);
        controller.recreate();
        screen = controller.get();
        run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Live stream" + System.lineSeparator() + System.lineSeparator() + "Song", dialogText(R.id.title_text));
        assertEquals("Placeholder tone", text(R.id.track_title));
    }
}
