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
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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

/** The ten jobs of issue 11 on Audio539252, opened from the home, with the real services handed on. */
@RunWith(RobolectricTestRunner.class)
public class Audio539252ScreenTest {
    private static final String BASE = "com.mivorio.dev546104.app980555.";
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private AudioService audio;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private Audio539252_PlaylistManager manager;
    /** Every service intent the screen started, in order. */
    private final List<Intent> started = new ArrayList<>();
    private ActivityController<Audio539252> controller;
    private Audio539252 screen;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(100000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The screen's asset tracks all read as one tagged source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioService.managerPlaylist = null;
        Audio539252_PlaylistManager.setCurrentPlaylist(null);
        server = new TestServer();
        feed("One", "Two");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Playlist.SERVER_URL_SETTING, server.url("")).commit();
        audio = Robolectric.buildService(AudioService.class).create().get();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        manager = Robolectric.buildService(Audio539252_PlaylistManager.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BASE + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        open();
    }

    @After
    public void tearDown() {
        // The local broadcast manager outlives the test: the screen and the cache let their receivers go.
        controller.pause().stop().destroy();
        cacheController.destroy();
        DataSource.reset();
        server.close();
    }

    private void feed(String... titles) {
        StringBuilder items = new StringBuilder();
        for (String title : titles) {
            items.append("<item><title>").append(title).append("</title><enclosure url=\"")
                    .append(server.url("/" + title + ".mp3")).append("\" type=\"audio/mpeg\"/></item>");
        }
        server.serve("/Audio539252/feed.xml", "application/rss+xml",
                "<rss version=\"2.0\"><channel><title>Cast</title>" + items + "</channel></rss>");
    }

    /** Opens the screen as the home does and lets its playlist come in. */
    private void open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView screens = home.findViewById(R.id.screens);
        screens.performItemClick(null, 2, 2);
        controller = Robolectric.buildActivity(Audio539252.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        run();
    }

    /** Hands each service intent the screen started to its service, until none is left. */
    private void run() {
        idle(0);
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            // The bindings and the cache file's merge are not the screen's requests.
            if (BASE.concat("audio.action.START").equals(intent.getAction()) || name.equals(AudioCacheLoader.class.getName())
                    || name.equals(AudioCacheService.class.getName()) && intent.getAction() == null) {
                continue;
            }
            started.add(intent);
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio539252_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
            }
            idle(0);
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String actions() {
        StringBuilder builder = new StringBuilder();
        for (Intent intent : started) {
            String action = intent.getAction() == null ? intent.getComponent().getShortClassName() : intent.getAction();
            builder.append(builder.length() == 0 ? "" : " ").append(action.substring(action.lastIndexOf('.') + 1));
        }
        return builder.toString();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.title_text)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Menu options() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void opensFromTheHomeWithTheExpandedPlaylistAndTheRefreshItem() {
        assertEquals("LOAD EXPAND", actions());
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Placeholder tone", rowTitle(0));
        assertEquals("Two", rowTitle(4));
        assertNotNull(options().findItem(R.id.refresh));
        assertEquals("Audio 539252", screen.getSupportActionBar().getTitle().toString());
    }

    /** The row's context menu as the screen fills it on a long press, and its entry of the group chosen. */
    private void contextMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                run();
                return;
            }
        }
        throw new AssertionError("no entry " + group);
    }

    /** A context-menu handler that no entry offers, called as the menu would call it. */
    private void handler(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private static String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowTheService() {
        row(0).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Placeholder tone", text(R.id.track_title));
        assertEquals("1:40", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        idle(2000);
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle(0);
        assertEquals(30, audio.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        idle(500);
        int first = time.getVisibility();
        idle(500);
        assertTrue(first != time.getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(30, audio.getCurrentPosition() / 1000);

        click(R.id.next);
        assertEquals("Remote track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Placeholder tone", audio.getCurrentItem().title);
        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("PLAY PLAY NEXT PREVIOUS STOP", actions().replace("LOAD EXPAND ", "").replace("PAUSE ", ""));
    }

    @Test
    public void shuffleAndRepeatButtonsAndSubmenusSetShowAndKeepTheModes() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        controller.pause().stop().destroy();
        open();
        screen.onPrepareOptionsMenu(options());
        assertTrue(options().findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options().findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareFromTheOptionsAndARowSendsTheListeningToText() {
        row(0).performClick();
        run();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Placeholder tone", share.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(1, 4);
        assertEquals("Listening to Remote track " + server.url("/Audio539252/track.mp3"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The track info dialog shown, prepared as the platform prepares it on each show (Robolectric's showDialog only when it creates it). */
    private Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        screen.onPrepareDialog(2, dialog);
        return dialog;
    }

    @Test
    public void trackInfoShowsProgressThenTheTagsOrTheStreamStatusAndAnUnreadableStreamIsToldOnce() {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(0).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        idle(0);
        Dialog info = infoDialog();
        assertEquals("Placeholder tone", dialogText(info, R.id.title_text));
        assertEquals("The Band", dialogText(info, R.id.artist_text));
        assertEquals("1999", dialogText(info, R.id.year_text));
        assertNull(dialogText(info, R.id.album_text));
        info.dismiss();

        server.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Blue</body></html>");
        contextMenu(2, 6);
        info = infoDialog();
        assertEquals("Live stream\n\nBlue", dialogText(info, R.id.title_text));
        assertTrue(dialogText(info, R.id.shoutcast_text).contains("128"));
        assertNull(dialogText(info, R.id.artist_text));
        info.dismiss();

        server.serve("/7.html", "text/html", "<html><body>Not a status page</body></html>");
        contextMenu(2, 6);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(dialogText(infoDialog(), R.id.shoutcast_text));
        server.acceptHeaders.clear();
        contextMenu(2, 6);
        assertFalse(server.acceptHeaders.containsKey("/7.html"));
        assertEquals("Live stream", dialogText(infoDialog(), R.id.title_text));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void soundsAreSetWithThePermissionsHeldAskedForWithoutAndRefusedForALiveStream() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Broadcasts broadcasts = new Broadcasts(app, SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
        contextMenu(0, 1);
        assertEquals("RINGTONE_SET", broadcasts.actions());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        contextMenu(2, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, 2);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        run();
        assertEquals("RINGTONE_SET RINGTONE_SET", broadcasts.actions());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refreshExpandsTheListAgainWithItsProgress() {
        feed("One", "Two", "Three");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(options().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        run();
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Three", rowTitle(5));
        assertNull(options().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void stopAndGoToCurrentTrackFromTheOptions() {
        row(0).performClick();
        run();
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(audio.isStopped());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unofferedContextHandlersReachTheCacheAndThePlayer() throws Exception {
        String remote = server.url("/Audio539252/track.mp3");
        handler(11, 1);
        Intent download = started.get(started.size() - 1);
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertTrue(download.getBooleanExtra(BASE + "extra.AUTOPLAY", false));
        ((PendingIntent) download.getParcelableExtra(BASE + "extra.AUTOPLAY_INTENT")).send();
        run();
        assertEquals("Remote track", audio.getCurrentItem().title);
        handler(13, 1);
        assertEquals(BASE + "FileDownloader.action.CANCEL", started.get(started.size() - 1).getAction());
        handler(12, 3);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(server.url("/One.mp3")).state);

        handler(14, 0);
        assertEquals("Placeholder tone", audio.getCurrentItem().title);
        handler(16, 0);
        assertTrue(audio.isPaused());
        cache.setPlaybackPosition(remote, 5000);
        handler(18, 1);
        assertEquals(0, cache.getCacheItem(remote).playbackPosition);
        handler(15, 0);
        handler(17, 0);
        assertTrue(audio.isStopped());

        File file = new File(cache.getCachedPath(remote));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setDownloaded(remote, true);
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
        controller.recreate();
        screen = controller.get();
        run();
        // The platform shows again the managed dialog that was showing; Robolectric's showDialog keeps none, so the test does.
        screen.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertNotSame(old, info);
        assertEquals("Placeholder tone", dialogText(info, R.id.title_text));
        assertEquals("The Band", dialogText(info, R.id.artist_text));
        assertEquals("1999", dialogText(info, R.id.year_text));
        assertEquals("Placeholder tone", text(R.id.track_title));
    }
}
