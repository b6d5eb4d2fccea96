/*
 * Runs the same four scenarios against each of six playlist manager services. Each class names its
 * accessors differently, so the test reaches their static methods and onHandleIntent through
 * reflection. setUp builds the manager and serves a two-episode feed under the screen prefix from
 * a local server. It then points the server URL setting at that server and starts recording the
 * manager's five broadcasts. Each test sets the shared playlist, passes intents straight to
 * onHandleIntent, and checks the broadcast order, the shared playlist and the status.
 */
package com.mivorio.dev546104.app980555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The jobs of the six playlist managers, run alike over each (their static calls differ in name). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String EXTRA = "com.mivorio.dev546104.app980555.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // A row holds the screen prefix, the name after get/set of the shared playlist accessors,
        // the status method, and the methods that answer loading and saving.
        return Arrays.asList(new Object[][] {
                {"Audio539249", "SharedPlaylist", "readStatus", "isLoading", "isSavingOrExpanding"},
                {"Audio539250", "CurrentPlaylist", "getStatus", "isLoading", "isSaving"},
                {"Audio539252", "CurrentPlaylist", "readStatus", "isLoading", "isSaving"},
                {"Audio539260", "CurrentPlaylist", "getStatus", "isLoading", "isSaving"},
                {"Audio539264", "CurrentPlaylist", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
                {"Audio539270", "CurrentPlaylist", "readStatus", "isLoading", "isSavingOrExpanding"}});
    }

    private final String screen, playlistCall, statusCall, loadingCall, savingCall;
    private final Context context = RuntimeEnvironment.getApplication();
    private Class<?> type;
    private IntentService manager;
    private TestServer server;
    private Broadcasts broadcasts;

    public PlaylistManagersTest(String screen, String playlistCall, String statusCall, String loadingCall, String savingCall) {
        this.screen = screen;
        this.playlistCall = playlistCall;
        this.statusCall = statusCall;
        this.loadingCall = loadingCall;
        this.savingCall = savingCall;
    }

    @Before
    public void setUp() throws Exception {
        // The manager class is found by name in this package, e.g. Audio539250 gives
        // Audio539250_PlaylistManager.
        type = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
        // Only onCreate runs here and no intent is queued, so all work happens through the direct
        // onHandleIntent calls.
        manager = Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
        server = new TestServer();
        // Both enclosures point back at this server, so the expansion test can expect exactly
        // server.url("/1.mp3") and server.url("/2.mp3") in place of the feed entry.
        server.serve("/" + screen + "/feed.xml", "application/rss+xml", "<rss version=\"2.0\"><channel><title>Cast</title>"
                + "<item><title>One</title><enclosure url=\"" + server.url("/1.mp3") + "\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Two</title><enclosure url=\"" + server.url("/2.mp3") + "\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>");
        // commit() writes synchronously, so server-relative track paths resolve against this
        // server from the first request.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(Playlist.SERVER_URL_SETTING, server.url("")).commit();
        // Registered before any intent is sent, so the recorded list starts empty and keeps the
        // order in which the manager sent them.
        broadcasts = new Broadcasts(context, broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"),
                broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED"), broadcast("ERROR"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String broadcast(String name) {
        return "com.mivorio.dev546104.app980555." + screen + ".PlaylistManager.broadcast." + name;
    }

    /**
     * Carries the screen's action and the file name unchanged; CANCEL passes null and the unnamed
     * load passes an empty name.
     */
    private Intent request(String action, String fileName) {
        return new Intent("com.mivorio.dev546104.app980555." + screen + ".PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent expand(boolean save) {
        Intent intent = request("EXPAND", screen + ".json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // TRACK_TYPES maps to "types" and the rest to lower case, so for Audio539249 the
            // arrays are Audio539249_track_files, _titles, _descriptions and _types; getIdentifier
            // yields 0 for a missing one.
            String name = screen + "_track_" + (array.equals("TRACK_TYPES") ? "types" : array.toLowerCase());
            intent.putExtra(EXTRA + array + "_RES_ID", context.getResources().getIdentifier(name, "array", context.getPackageName()));
        }
        return intent;
    }

    private void handle(Intent intent) {
        // Runs on the calling thread and skips the IntentService queue, so broadcasts and state
        // are final when it returns.
        call("onHandleIntent", intent);
    }

    /**
     * Invokes the first method declared on the manager class itself that has this name and
     * argument count; a static method ignores the manager receiver. Overloads of equal arity are
     * told apart only by the order in which getDeclaredMethods lists them. A missing method or a
     * failed invocation becomes an AssertionError.
     */
    private Object call(String name, Object... args) {
        try {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(manager, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no " + name);
    }

    /** The empty list a screen hands its manager before expansion. */
    private Playlist shell() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The part of the id before the slash matches the folder that the expansion test expects
        // back.
        builder.id = screen + "/playlist";
        return builder.build();
    }

    private Playlist shared() {
        return (Playlist) call("get" + playlistCall);
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) uris.add(playlist.getTrackUri(i));
        return uris;
    }

    private String status() {
        // The status method takes a Context, and its result is compared through toString.
        return call(statusCall, context).toString();
    }

    @Test
    public void expandReplacesFeedEntriesWithEpisodesThenSaves() {
        Playlist shell = shell();
        // The shell is both the manager's shared playlist and, through onPlaylistLoaded, the
        // playlist AudioService has loaded.
        call("set" + playlistCall, shell);
        AudioService.onPlaylistLoaded(shell);
        handle(expand(true));

        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", broadcasts.actions());
        assertEquals(shell.id, broadcasts.received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The three fixed tracks keep their places, and the feed entry is replaced in place by its
        // two episodes.
        assertEquals(Arrays.asList("tone.wav", server.url("/" + screen + "/track.mp3"), server.url("/" + screen + "/live"),
                server.url("/1.mp3"), server.url("/2.mp3")), uris(shared()));
        assertEquals(screen, shared().folder);
        assertSame(shared(), AudioService.managerPlaylist);
        // SAVE_AFTER_EXPANDING true also wrote "<screen>.json" to app file storage.
        assertTrue(context.getFileStreamPath(screen + ".json").isFile());
        assertEquals("SAVED", status());
    }

    @Test
    public void saveWritesTheSharedPlaylistForALaterFreshLoad() {
        call("set" + playlistCall, new Playlist.PlaylistBuilder(screen + "/playlist", null)
                .addTracks(new String[] {"a.wav", "http://127.0.0.1/b.mp3"}, new String[] {"A", "B"},
                        new String[] {"", ""}, new String[] {"ASSET", "FILE"}).build());
        handle(request("SAVE", "saved.json"));
        // The (Object) cast passes one null argument; a bare null would become the varargs array
        // itself and fail on args.length. Clearing the playlist makes the LOAD read the file.
        call("set" + playlistCall, (Object) null);
        handle(request("LOAD", "saved.json"));

        assertEquals("PLAYLIST_SAVED PLAYLIST_LOADED", broadcasts.actions());
        assertEquals(screen + "/playlist", broadcasts.received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(Arrays.asList("a.wav", "http://127.0.0.1/b.mp3"), uris(shared()));
        assertSame(shared(), AudioService.managerPlaylist);
        assertEquals("FRESH", status());
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        call("set" + playlistCall, shell());
        handle(request("SAVE", "old.json"));
        File file = context.getFileStreamPath("old.json");
        // Backdates the file 25 hours (90,000,000 ms); the assertTrue checks that the file system
        // accepted the change.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        call("set" + playlistCall, (Object) null);
        handle(request("LOAD", "old.json"));
        handle(request("LOAD", "missing.json"));
        handle(request("LOAD", ""));

        // Stale and missing files give PLAYLIST_NOT_LOADED with a status extra, while an empty
        // name gives ERROR; none of them sets a shared playlist.
        assertEquals("PLAYLIST_SAVED PLAYLIST_NOT_LOADED PLAYLIST_NOT_LOADED ERROR", broadcasts.actions());
        assertEquals("STALE", broadcasts.received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", broadcasts.received.get(2).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", broadcasts.received.get(3).getStringExtra(EXTRA + "STATUS"));
        assertNull(shared());
        assertEquals("ERROR_LOADING", status());
    }

    @Test
    public void cancelEndsTheRunningExpansionAndStatusCallsReadEachStep() throws Exception {
        call("set" + playlistCall, shell());
        // With the latch set, the feed response stalls after its headers, which keeps the
        // expansion in progress.
        server.hold = new CountDownLatch(1);
        // The expansion runs on its own thread, so this thread can read the status and cancel
        // while the expansion is blocked.
        Thread worker = new Thread(() -> handle(expand(false)));
        worker.start();
        long end = System.currentTimeMillis() + 10000;
        // The handler captures the latch before it records the Accept header, so once the header
        // appears the request is held. This relies on the manager's request sending Accept and
        // gives up after 10 s.
        while (!server.acceptHeaders.containsKey("/" + screen + "/feed.xml")) {
            assertTrue("feed not requested", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        assertEquals("EXPANDING", status());
        assertEquals(true, call("isExpanding", context));
        assertEquals(true, call(loadingCall, context));
        assertEquals(true, call(savingCall, context));

        // CANCEL arrives through onStartCommand while the worker is still inside onHandleIntent.
        manager.onStartCommand(request("CANCEL", null), 0, 2);
        // Releasing the latch lets the blocked read finish, so the worker can see the cancel and
        // return.
        server.hold.countDown();
        worker.join();
        assertEquals("ERROR", broadcasts.actions());
        assertEquals("CANCELLED_EXPANDING", broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNotNull(broadcasts.received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));

        // A load after the cancel also ends in ERROR, and afterwards none of the busy queries
        // answers true.
        handle(request("LOAD", screen + ".json"));
        assertEquals("ERROR ERROR", broadcasts.actions());
        assertEquals("CANCELLED_LOADING", status());
        assertEquals(false, call("isExpanding", context));
        assertEquals(false, call(loadingCall, context));
        assertEquals(false, call(savingCall, context));
    }
}
