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
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The jobs of issue 13 on Audio539264, opened from the home with the real player, cache and playlist manager. */
@RunWith(RobolectricTestRunner.class)
// Its own sandbox (a package to instrument that no other test names): in one that other tests' activities ran in,
// Robolectric keeps giving activities its stock shadow.
@Config(shadows = Audio539264ScreenTest.ManagedDialogs.class, instrumentedPackages = "com.mivorio.dev546104.app980555.screentest")
public class Audio539264ScreenTest {
    private static final String BASE = "com.mivorio.dev546104.app980555.";
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private AudioService player;
    private AudioCacheService cache;
    private Audio539264_PlaylistManager manager;
    /** Intents for the services that the test does not run itself, in order. */
    private final List<Intent> others = new ArrayList<>();
    private ActivityController<Audio539264> controller;
    private Audio539264 screen;

    /** Robolectric keeps an activity's dialogs by id itself; the platform's own managed dialogs run instead. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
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
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new TestServer();
        feed("One");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Playlist.SERVER_URL_SETTING, server.url("")).commit();
        AudioService.managerPlaylist = null;
        Audio539264_PlaylistManager.setCurrentPlaylist(null);
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        manager = Robolectric.buildService(Audio539264_PlaylistManager.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(), cache.onBind(null));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void feed(String... episodes) {
        StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Cast</title>");
        for (String title : episodes) {
            rss.append("<item><title>").append(title).append("</title><enclosure url=\"").append(server.url("/" + title + ".mp3"))
                    .append("\" type=\"audio/mpeg\"/></item>");
        }
        server.serve("/Audio539264/feed.xml", "application/rss+xml", rss.append("</channel></rss>").toString());
    }

    /** Opens the screen from the home's list, as the app does, and lets its playlist arrive. */
    private void open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView screens = home.findViewById(R.id.screens);
        screens.performItemClick(null, 4, 4);
        controller = Robolectric.buildActivity(Audio539264.class, shadowOf(home).getNextStartedActivityForResult().intent).setup();
        screen = controller.get();
        run();
    }

    /** Idles the main looper and hands each started service intent to its service until none is left. */
    private void run() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            String name = intent.getComponent().getShortClassName();
            if (name.endsWith(".AudioService")) player.onStartCommand(intent, 0, 1);
            else if (name.endsWith("PlaylistManager")) manager.onHandleIntent(intent);
            else if (name.endsWith(".AudioCacheService") && intent.getAction() != null) cache.onStartCommand(intent, 0, 1);
            else if (name.endsWith(".SetRingtoneService")) Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
            else others.add(intent);
        }
    }

    private RecyclerView rows() {
        return screen.findViewById(R.id.recycler);
    }

    private String rowTitles() {
        StringBuilder titles = new StringBuilder();
        PlaylistAdapter adapter = (PlaylistAdapter) rows().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) titles.append(i == 0 ? "" : ", ").append(adapter.getItem(i).title);
        return titles.toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the context menu's entry of that title. */
    private void contextMenu(int row, String entry) {
        assertTrue(rows().getChildAt(row).performLongClick());
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString())) {
                entries.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + entry);
    }

    /** Calls the context menu handler of the group for the row, as a menu entry would. */
    private void select(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private String shared() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private void addTags(String url) {
        DataSource source = DataSource.toDataSource(url);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Colours");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void opensWithItsPlaylistExpandedThroughItsManagerAndTheRefreshItem() {
        open();
        assertEquals("Placeholder tone, Remote track, Live stream, One", rowTitles());
        View row = rows().getChildAt(1);
        assertEquals("Remote track", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Audio 539264", screen.getSupportActionBar().getTitle().toString());
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        assertEquals(PlaylistStatus.SAVED, Audio539264_PlaylistManager.readStatus(screen));
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void rowTapAndControlsDriveThePlayerAndFollowIt() {
        open();
        rows().getChildAt(0).performClick();
        run();
        assertTrue(player.isPlaying());
        assertEquals("Placeholder tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30, player.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(30, player.getCurrentPosition() / 1000);

        click(R.id.next);
        assertEquals("Remote track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Placeholder tone", player.getCurrentItem().title);
        click(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatButtonsAndSubmenusSetShowAndKeepTheModes() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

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
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Placeholder tone", shared());
        String remote = server.url("/Audio539264/track.mp3");
        contextMenu(1, "Share");
        assertEquals("Listening to Remote track " + remote, shared());
        rows().getChildAt(1).performClick();
        run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote track " + remote, shared());
    }

    @Test
    public void trackInfoShowsProgressThenTagsOrStreamStatusAndAnUnreadableStreamIsNotAskedAgain() {
        addTags(server.url("/Audio539264/track.mp3"));
        server.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Song</body></html>");
        open();
        contextMenu(1, "Track info");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        run();
        assertFalse(progress.isShowing());
        assertEquals("Remote track", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("Colours", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals("An audio file on the audio server", dialogText(R.id.description_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        contextMenu(2, "Track info");
        run();
        String sep = System.getProperty("line.separator");
        assertEquals("Live stream" + sep + sep + "Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is on air" + sep + "Listeners: 12 (9 unique)"));
        assertNull(dialogText(R.id.artist_text));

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
        run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    /** Settings.System.canWrite follows the app op of writing the settings. */
    private void canWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void soundsAreSetWithThePermissionsHeldOrAfterAskingButNotFromALiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        Broadcasts broadcasts = new Broadcasts(app, SetRingtoneService.RINGTONE_SET);
        contextMenu(0, "Set as ringtone");
        run();
        broadcasts.await(SetRingtoneService.RINGTONE_SET);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        canWriteSettings(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, "Set as notification sound");
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set the sound, the app needs to change the system settings.",
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, request.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        broadcasts = new Broadcasts(app, SetRingtoneService.RINGTONE_SET);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        broadcasts.await(SetRingtoneService.RINGTONE_SET);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        contextMenu(2, "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgainThroughItsManager() {
        open();
        feed("One", "Two");
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        run();
        assertNull(refresh.getActionView());
        assertEquals("Placeholder tone, Remote track, Live stream, One, Two", rowTitles());
    }

    @Test
    public void stopAndGoToCurrentTrackFromTheOptionsMenu() {
        open();
        rows().getChildAt(0).performClick();
        run();
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextHandlersWithoutMenuEntriesReachTheCacheAndThePlayer() throws Exception {
        open();
        String remote = server.url("/Audio539264/track.mp3"), episode = server.url("/One.mp3");
        select(11, 1);
        Intent download = others.get(others.size() - 1);
        assertEquals(remote, download.getStringExtra(BASE + "extra.FROM_URI"));
        assertTrue(download.getBooleanExtra(BASE + "extra.AUTOPLAY", false));
        assertNotNull(download.getParcelableExtra(BASE + "extra.AUTOPLAY_INTENT"));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(remote).state);
        select(12, 3);
        assertEquals(episode, others.get(others.size() - 1).getStringExtra(BASE + "extra.FROM_URI"));
        assertFalse(others.get(others.size() - 1).getBooleanExtra(BASE + "extra.AUTOPLAY", true));
        select(13, 3);
        assertEquals(BASE + "FileDownloader.action.CANCEL", others.get(others.size() - 1).getAction());

        select(14, 0);
        assertTrue(player.isPlaying());
        select(16, 0);
        assertTrue(player.isPaused());
        player.seekTo(20000);
        select(18, 0);
        assertEquals(0, player.getCurrentPosition());
        cache.setPlaybackPosition(remote, 5000);
        select(18, 1);
        assertEquals(0, cache.getCacheItem(remote).playbackPosition);
        select(17, 0);
        assertTrue(player.isStopped());

        File file = new File(cache.getCachedPath(remote));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setDownloaded(remote, true);
        select(19, 1);
        assertFalse(file.exists());
    }

    @Test
    public void recreatedTheScreenKeepsItsTrackInfoDialogAndStatusText() {
        addTags(server.url("/Audio539264/track.mp3"));
        open();
        rows().getChildAt(1).performClick();
        run();
        contextMenu(1, "Track info");
        run();
        controller.recreate();
        screen = controller.get();
        run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("Remote track", text(R.id.track_title));
    }
}
