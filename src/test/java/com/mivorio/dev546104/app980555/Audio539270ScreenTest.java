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
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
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

/** The ten jobs of the Audio539270 screen, opened from the home, on the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio539270ScreenTest {
    private static final String BASE = "com.mivorio.dev546104.app980555.";
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private AudioService audio;
    private AudioCacheService cache;
    private Audio539270_PlaylistManager manager;
    private ActivityController<Audio539270> controller;
    private Audio539270 screen;
    /** Intents for services other than the player, the cache and the manager. */
    private final List<Intent> others = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new TestServer();
        serveFeed("One");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Playlist.SERVER_URL_SETTING, server.url("")).commit();
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        manager = Robolectric.buildService(Audio539270_PlaylistManager.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.screens)).performItemClick(null, 5, 5);
        controller = Robolectric.buildActivity(Audio539270.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        drain();
        others.clear();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void serveFeed(String... episodes) {
        StringBuilder feed = new StringBuilder("<rss version=\"2.0\"><channel><title>Cast</title>");
        for (String episode : episodes) {
            feed.append("<item><title>").append(episode).append("</title><enclosure url=\"")
                    .append(server.url("/" + episode + ".mp3")).append("\" type=\"audio/mpeg\"/></item>");
        }
        server.serve("/Audio539270/feed.xml", "application/rss+xml", feed.append("</channel></rss>").toString());
    }

    /** Runs what the screen started, as the system would, until nothing is left. */
    private void drain() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) audio.onStartCommand(intent, 0, 1);
            else if (name.equals(AudioCacheService.class.getName())) {
                if (intent.getAction() != null) cache.onStartCommand(intent, 0, 1); // else the screen's bind
            }
            else if (name.equals(Audio539270_PlaylistManager.class.getName())) manager.onHandleIntent(intent);
            else others.add(intent);
        }
    }

    private <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private RecyclerView recycler() {
        return view(R.id.recycler);
    }

    private void click(int id) {
        view(id).performClick();
        drain();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        drain();
    }

    private MenuItem toolbarItem(int id) {
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
    }

    /** A context-menu handler, called as the menu would call it: the group is the action, the id the row. */
    private void contextItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        drain();
    }

    /** The row's context menu as the screen builds it, then the entry of the group chosen. */
    private void contextMenu(int row, int group) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        throw new AssertionError("no group " + group);
    }

    private String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Track info of a row; Robolectric prepares a dialog only when it creates it, so the old one goes first. */
    private void trackInfo(int row) {
        screen.removeDialog(2);
        contextMenu(row, 6);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensFromTheHomeWithTheExpandedRowsAndTheRefreshItemThenLoadsTheSavedList() {
        assertEquals("Audio 539270", screen.getTitle().toString());
        assertEquals(4, recycler().getAdapter().getItemCount());
        View first = recycler().getChildAt(0);
        assertEquals("Placeholder tone", ((TextView) first.findViewById(R.id.title_text)).getText().toString());
        assertEquals("One", ((PlaylistAdapter) recycler().getAdapter()).getItem(3).title);
        assertTrue(toolbarItem(R.id.refresh).isVisible());
        assertEquals(PlaylistStatus.SAVED, Audio539270_PlaylistManager.readStatus(screen));

        // Opened again, the screen takes the saved list from its manager.
        serveFeed("One", "Two");
        controller.pause().stop().destroy();
        drain();
        screen = Robolectric.buildActivity(Audio539270.class).setup().get();
        drain();
        assertEquals(4, recycler().getAdapter().getItemCount());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        recycler().getChildAt(0).performClick();
        drain();
        assertTrue(audio.isPlaying());
        assertEquals("Placeholder tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertTrue(recycler().getChildAt(0).isActivated());

        SeekBar seekBar = view(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, audio.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(seekBar.getProgress() > 30000);

        click(R.id.pause);
        assertTrue(audio.isPaused());
        int paused = audio.getCurrentPosition();
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        assertEquals("resumed where paused", paused, audio.getCurrentPosition(), 100);

        click(R.id.next);
        assertEquals("Remote track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Placeholder tone", audio.getNowPlayingText());
        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndSubmenusSetShowAndKeepTheModes() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        recycler().getChildAt(0).performClick();
        drain();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(Audio539270.class).setup().get();
        drain();
        screen.onPrepareOptionsMenu(((Toolbar) view(R.id.toolbar)).getMenu());
        assertTrue(toolbarItem(R.id.repeat_mode_single).isChecked());
        assertTrue(toolbarItem(R.id.shuffle_mode_off).isChecked());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningToTextFromTheMenuAndFromARow() {
        menu(R.id.share);
        assertEquals("Listening to Mivorio", shared());
        recycler().getChildAt(0).performClick();
        drain();
        menu(R.id.share);
        assertEquals("Listening to Placeholder tone", shared());

        contextMenu(1, 4);
        assertEquals("Listening to Remote track " + server.url("/Audio539270/track.mp3"), shared());
    }

    @Test
    public void trackInfoShowsProgressThenTheTagsOrTheStreamStatusAndForgetsAnUnreadableStream() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(server.url("/Audio539270/track.mp3")),
                METADATA_KEY_ARTIST, "The Band");
        contextMenu(1, 6);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertEquals("Remote track", infoText(R.id.title_text));
        assertEquals("The Band", infoText(R.id.artist_text));
        assertEquals("An audio file on the audio server", infoText(R.id.description_text));

        server.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Song</body></html>");
        trackInfo(2);
        assertEquals("Live stream\n\nSong", infoText(R.id.title_text));
        assertTrue(infoText(R.id.shoutcast_text).startsWith("The stream is on air\nListeners: 12 (9 unique)"));

        server.serve("/7.html", "text/html", "<html><body>Not a status page</body></html>");
        trackInfo(2);
        assertEquals("Live stream", infoText(R.id.title_text));
        assertNull(infoText(R.id.shoutcast_text));
        server.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Song</body></html>");
        trackInfo(2);
        assertNull("not asked again", infoText(R.id.shoutcast_text));

        // The progress dialog with nothing to fetch gives way to the toast.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheTrackItself() throws Exception {
        controller.pause().stop().destroy();
        drain();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio539270/playlist_5", Audio539270.class.getName());
        Playlist saved = builder.addTracks(new String[] {"missing.wav"}, new String[] {"Missing"},
                new String[] {"Not in the assets"}, new String[] {"ASSET"}).build();
        new Playlist.PlaylistLoader(saved).writeFile(app, "Audio539270_playlist.json");
        screen = Robolectric.buildActivity(Audio539270.class).setup().get();
        drain();
        trackInfo(0);
        assertEquals("Missing", infoText(R.id.title_text));
        assertEquals("Not in the assets", infoText(R.id.description_text));
        assertNull(infoText(R.id.artist_text));
    }

    @Test
    public void soundsAreSetWithThePermissionsAskedForOnlyWhenMissingAndNeverForAStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, 1);
        drain();
        Intent set = others.remove(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Placeholder tone", ((AudioItem) set.getParcelableExtra(BASE + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio539270", set.getStringExtra(BASE + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(1, set.getIntExtra(BASE + "SetRingtoneService.RINGTONE_TYPE", 0));

        contextMenu(2, 3);
        drain();
        assertTrue(others.isEmpty());
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // Without the permissions: the rationale dialog, the write-settings screen, then storage.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(1, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        drain();
        set = others.remove(0);
        assertEquals("Remote track", ((AudioItem) set.getParcelableExtra(BASE + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(2, set.getIntExtra(BASE + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void refreshExpandsTheListAgainWithItsSpinner() {
        serveFeed("One", "Two");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(toolbarItem(R.id.refresh).getActionView() instanceof ProgressBar);
        drain();
        assertNull(toolbarItem(R.id.refresh).getActionView());
        assertEquals(5, recycler().getAdapter().getItemCount());
        assertEquals("Two", ((PlaylistAdapter) recycler().getAdapter()).getItem(4).title);
    }

    @Test
    public void stopAndGoToCurrentTrackFromTheOptionsMenu() {
        recycler().getChildAt(0).performClick();
        drain();
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextHandlersWithoutMenuEntriesReachTheCacheAndThePlayer() throws Exception {
        String remote = server.url("/Audio539270/track.mp3"), episode = server.url("/One.mp3");
        contextItem(11, 1);
        Intent download = others.remove(0);
        assertEquals(remote, download.getStringExtra(BASE + "extra.FROM_URI"));
        assertTrue(download.getBooleanExtra(BASE + "extra.AUTOPLAY", false));
        assertTrue(download.hasExtra(BASE + "extra.AUTOPLAY_INTENT"));
        contextItem(12, 3);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(episode).state);
        others.clear();
        contextItem(13, 3);
        assertEquals(BASE + "FileDownloader.action.CANCEL", others.remove(0).getAction());

        contextItem(14, 0);
        assertTrue(audio.isPlaying());
        contextItem(16, 0);
        assertTrue(audio.isPaused());
        audio.seekTo(500);
        cache.setPlaybackPosition(remote, 700);
        contextItem(18, 0);
        contextItem(18, 1);
        assertEquals(0, audio.getCurrentPosition());
        assertEquals(0, cache.getCacheItem(remote).playbackPosition);
        contextItem(17, 0);
        assertTrue(audio.isStopped());

        File file = new File(cache.getCachedPath(remote));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setDownloaded(remote, true);
        contextItem(19, 1);
        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(remote).cached);
    }

    @Test
    public void recreatedTheScreenKeepsItsTrackInfoDialogAndStatusText() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(server.url("/Audio539270/track.mp3")),
                METADATA_KEY_ARTIST, "The Band");
        recycler().getChildAt(0).performClick();
        drain();
        contextMenu(1, 6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The Band", infoText(R.id.artist_text));

        screen = controller.recreate().get();
        drain();
        assertEquals("Placeholder tone", text(R.id.track_title));
        // The platform shows again the managed dialog it saved (Robolectric saves none); the restored fields fill it.
        screen.showDialog(2);
        assertSame(shadowOf(screen).getDialogById(2), ShadowDialog.getLatestDialog());
        assertEquals("Remote track", infoText(R.id.title_text));
        assertEquals("The Band", infoText(R.id.artist_text));
    }
}
