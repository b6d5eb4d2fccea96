/*
 * Holds the setup and the driving helpers that each audio screen's test subclass builds on. Before
 * each test it fakes media durations, runs AsyncTasks inline, points the server URL setting at a
 * local TestServer, and creates the real AudioService and AudioCacheService, so that the screen's
 * bindings reach those same instances. A test opens its screen through open, openAgain or
 * recreate, and afterwards calls run. run idles the main looper and hands every started service
 * intent to the matching service or to the subclass's manage, repeating until nothing new has
 * started. The shared scenario methods call these helpers in turn, each checking one behaviour
 * through the screen's views, menus, dialogs and services. stopAll then tears everything down in
 * reverse.
 */
package com.mivorio.dev546104.app980555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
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
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the six audio screen tests share: the screen opened from the home with the real player and
 * cache services handed on, the services it starts run as the system would, and the helpers that
 * drive the screen. Each test adds its screen's playlist manager and what is its own.
 */
@RunWith(RobolectricTestRunner.class)
abstract class AudioScreenTesting<S extends MivorioActivity> {
    static final String BASE = "com.mivorio.dev546104.app980555.";
    final Application app = RuntimeEnvironment.getApplication();
    /** Every service intent that the screen started, the bindings aside, in order. */
    final List<Intent> started = new ArrayList<>();
    /** The intents for the services that the test does not run itself, in order. */
    final List<Intent> others = new ArrayList<>();
    /**
     * Keeps every service controller that service() builds, so stopAll can destroy each one.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final Class<S> type;
    /**
     * The position in the home screen's list that opens this screen.
     */
    private final int homeRow;
    /**
     * Serves the feeds and episode files over the URL stored in the server setting, and is closed
     * after each test.
     */
    TestServer server;
    AudioService audio;
    AudioCacheService cache;
    ActivityController<S> controller;
    S screen;

    AudioScreenTesting(Class<S> type, int homeRow) {
        this.type = type;
        this.homeRow = homeRow;
    }

    /** The screen's playlist manager handles the intent, as on its worker thread. */
    abstract void manage(Intent intent);

    /**
     * The order matters: the server must exist before its URL goes into the preferences, and the
     * services must be created before their binders can be registered for binding.
     */
    @Before
    public void startServices() throws Exception {
        // Every media source reports a 60000 ms duration with no preparation delay, so playback
        // needs no real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        // AsyncTasks run on the calling thread the moment they are executed, so their results are
        // ready when the looper next idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The static playlist is cleared so that one test's playlist never carries into the next.
        AudioService.managerPlaylist = null;
        server = new TestServer();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Playlist.SERVER_URL_SETTING, server.url("")).commit();
        audio = service(AudioService.class);
        cache = service(AudioCacheService.class);
        // From here on, binding to either service returns the binder of the instance created
        // above, so the test and the screen share one player and one cache.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(), cache.onBind(null));
    }

    /** Stops the screen and the services, so that their receivers leave the shared LocalBroadcastManager. */
    @After
    public void stopAll() {
        // controller stays null when a test never opened a screen.
        if (controller != null) controller.pause().stop().destroy();
        for (ServiceController<?> service : services) service.destroy();
        server.close();
    }

    /** A created service, destroyed after the test. */
    <T extends Service> T service(Class<T> serviceType) {
        ServiceController<T> service = Robolectric.buildService(serviceType).create();
        services.add(service);
        return service.get();
    }

    /** A file in the cache for the uri, as a finished download leaves it. */
    File downloaded(String uri) throws IOException {
        // The parent folders may not exist yet, and createNewFile must create a new empty file, so
        // calling this twice for the same uri fails the test.
        File file = new File(cache.getCachedPath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setDownloaded(uri, true);
        return file;
    }

    /** Serves the screen's feed, the podcast its playlist expands, with an episode of each title. */
    void feed(String... titles) {
        // For feed("One", "Two") on a screen class X, /X/feed.xml gets two items whose enclosures
        // point at /One.mp3 and /Two.mp3 on the test server.
        StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Cast</title>");
        for (String title : titles) {
            rss.append("<item><title>").append(title).append("</title><enclosure url=\"")
                    .append(server.url("/" + title + ".mp3")).append("\" type=\"audio/mpeg\"/></item>");
        }
        // Serving the feed again under the same path replaces it, which is how a later refresh
        // sees new episodes.
        server.serve("/" + type.getSimpleName() + "/feed.xml", "application/rss+xml", rss.append("</channel></rss>").toString());
    }

    /** Opens the screen from the home, as the app does, and runs what it starts until its list is in. */
    void open() {
        // Clicking the home list row starts the screen with the intent that the home builds, and
        // that intent is then taken to build the screen.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.screens)).performItemClick(null, homeRow, homeRow);
        controller = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        run();
    }

    /** Opens the screen again by its class, as the system starts it anew, and runs what it starts. */
    void openAgain() {
        // With no intent, the screen gets none of the extras the home would add.
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        run();
    }

    /** Recreates the screen, as on a change of configuration, and runs what it starts. */
    void recreate() {
        // recreate destroys the old activity and returns a new one, so screen must be reassigned.
        screen = controller.recreate().get();
        run();
    }

    /** Idles the main looper and hands each service intent that was started to its service, as the system would, until none is left. */
    void run() {
        // Each intent handled can start further intents, so the loop drains the queue until it
        // comes back empty.
        while (true) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            String name = intent.getComponent().getClassName();
            // Robolectric lists the bindings too, whose intents never reach onStartCommand.
            boolean cacheService = name.equals(AudioCacheService.class.getName());
            // Because && binds tighter than ||, ACTION_START intents and cache intents with no
            // action are both skipped; they are neither recorded nor delivered.
            if (AudioService.ACTION_START.equals(intent.getAction()) || cacheService && intent.getAction() == null) continue;
            started.add(intent);
            // Every delivery uses flags 0 and start id 1. The intent goes to a service by its
            // component class name, and the playlist manager's name is the screen's class name
            // plus "_PlaylistManager".
            if (name.equals(AudioService.class.getName())) audio.onStartCommand(intent, 0, 1);
            else if (cacheService) cache.onStartCommand(intent, 0, 1);
            else if (name.equals(type.getName() + "_PlaylistManager")) manage(intent);
            else other(intent);
        }
    }

    /** Runs a started SetRingtoneService intent; keeps any other intent in others. */
    void other(Intent intent) {
        // A fresh SetRingtoneService handles each intent synchronously on the test thread. It is
        // not added to services, so stopAll never destroys it.
        if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
            Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        } else {
            others.add(intent);
        }
    }

    static void idle() {
        // Runs only the tasks already due, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle(long millis) {
        // Moves the clock forward by millis and runs the delayed tasks that fall due, such as
        // blink timer ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The text of a view of the screen. */
    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of a view of a row. */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    RecyclerView rows() {
        return screen.findViewById(R.id.recycler);
    }

    /** The row at the position, with the list laid out tall enough to hold all its rows. */
    View row(int position) {
        RecyclerView list = rows();
        // Measuring and laying out at 480 by 2000 pixels makes the list create view holders for
        // the rows that fit. For a position with no laid-out holder, the lookup below returns null
        // and the call throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        // Delivers whatever the click started to the services.
        run();
    }

    /** Picks the item of the options menu and runs what it starts; whether the screen handled it. */
    boolean option(int id) {
        // clickMenuItem reports whether the screen handled the item. run follows so that any
        // started intents are delivered.
        boolean handled = shadowOf(screen).clickMenuItem(id);
        run();
        return handled;
    }

    /**
     * Plays the third row, scrolls the list to its top, where that row is cut off, and goes to the
     * current track from the options menu, which brings the row into view; then stops, and going
     * there toasts that no track plays.
     */
    void goToCurrentTrack() {
        row(2).performClick();
        run();
        LinearLayoutManager layout = (LinearLayoutManager) rows().getLayoutManager();
        rows().scrollToPosition(0);
        idle();
        // Once the list is at its top, row 1 is the last fully visible row, so row 2 is cut off.
        assertEquals(1, layout.findLastCompletelyVisibleItemPosition());
        int toasts = ShadowToast.shownToastCount();
        assertTrue(option(R.id.goto_current_track));
        assertEquals(2, layout.findLastCompletelyVisibleItemPosition());
        // An unchanged toast count shows that going to a playing track raises no toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
        option(R.id.stop);
        assertTrue(audio.isStopped());
        assertTrue(option(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    Menu toolbarMenu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks a context menu item and runs what it starts. */
    void pick(MenuItem item) {
        // Fails the test if the screen does not handle the item.
        assertTrue(screen.onContextItemSelected(item));
        run();
    }

    /** The context menu item of the group for the row, as a menu entry would give it: some groups no entry offers. */
    static MenuItem item(int group, int row) {
        // The item id carries the row and the group id carries the action, so one handler serves
        // every row.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    /** Calls the context menu handler of the group for the row and runs what it starts. */
    void handler(int group, int row) {
        pick(item(group, row));
    }

    /** The row's context menu, as the screen fills it on a long press. */
    ContextMenuBuilder contextMenu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu fills the builder as a long press would, letting the test read the
        // entries the screen offers for that row.
        row(row).createContextMenu(menu);
        return menu;
    }

    /** Picks the entry of the group from the row's context menu. */
    void contextMenu(int row, int group) {
        ContextMenuBuilder menu = contextMenu(row);
        // Picks the first entry whose group matches and fails if the row's menu has none.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                pick(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no entry " + group);
    }

    /** Track info from the row's context menu. Robolectric prepares a managed dialog only when it creates it, so the last one goes first. */
    void trackInfo(int row) {
        // Removing managed dialog 2 first makes the next showing create it afresh, so it is
        // prepared for this row.
        screen.removeDialog(2);
        contextMenu(row, 6);
    }

    /**
     * Asks for the track info of the asset, row 0, and recreates the screen while its progress dialog is up: the
     * system shows that dialog again before the list is back from the playlist manager (the test does, unless the
     * platform's managed dialogs of the screen's test did: Robolectric's showDialog keeps none), and the info dialog
     * with the asset's tags follows.
     */
    void recreateWhileTheAssetsInfoLoads() throws InterruptedException {
        // Every file descriptor maps to the key "asset", so the artist registered next is what the
        // retriever reads for the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        assertTrue(screen.onContextItemSelected(item(6, 0)));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The count taken before the recreate shows whether the recreate brought the dialog back
        // by itself.
        int shown = ShadowDialog.getShownDialogs().size();
        screen = controller.recreate().get();
        if (ShadowDialog.getShownDialogs().size() == shown) screen.showDialog(3);
        run();
        // The info loads off the main thread, so the loop polls in real time: it sleeps 10 ms and
        // idles each round, and fails after 10 s.
        for (long end = System.currentTimeMillis() + 10000; ShadowDialog.getLatestDialog() instanceof ProgressDialog; Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
        assertEquals("Placeholder tone", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
    }

    /** Pauses row 0 and leaves the screen: its current time stops blinking, and blinks again when the screen is back. */
    void leaveWhilePaused() {
        row(0).performClick();
        run();
        click(R.id.pause);
        controller.pause().stop();
        // One interval passes while the screen is stopped, and the current time stays visible.
        idle(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        controller.restart().resume();
        run();
        // One interval after the screen is back, the current time is hidden, so the blinking has
        // resumed.
        idle(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    /** Plays episode One, row 3; a refresh puts a new episode first: One's new row is the one marked current and Next plays the row after it. */
    void refreshPuttingANewEpisodeFirst() {
        // Row 3 holds episode One before the refresh.
        row(3).performClick();
        run();
        feed("New", "One", "Two");
        option(R.id.refresh);
        // One new episode ahead of One moves it from row 3 to row 4.
        assertTrue(row(4).isActivated());
        assertFalse(row(3).isActivated());
        click(R.id.next);
        assertEquals("Two", audio.getCurrentItem().title);
    }

    /** The text that the activity started last sends. */
    String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        // The next started activity must be a send intent, or the test fails.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The text of the view in the dialog shown last, or null while the view is hidden. */
    static String dialogText(int id) {
        return dialogText(ShadowDialog.getLatestDialog(), id);
    }

    static String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null when the view is hidden, so a test can tell a field that is left out from
        // one that is empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Presses the positive button of the dialog shown last. */
    static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button's click posted to the main looper.
        idle();
    }

    /** Sets the app op of writing the system settings, which Settings.System.canWrite reads. */
    void writeSettings(int mode) {
        // The mode is applied for this process's uid and package, which is how the platform checks
        // it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }
}
