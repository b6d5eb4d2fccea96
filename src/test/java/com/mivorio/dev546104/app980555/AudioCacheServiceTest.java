/*
 * Runs AudioCacheService against a local TestServer. Intents go to its onStartCommand directly.
 * Every service it starts is built once per class and given its intents by runStarted, as the
 * system would do. waitFor keeps running started services and the main looper until a condition
 * holds or 10 s pass. The checks read the local broadcasts collected by Broadcasts. tearDown
 * closes the server, destroys every controller and unregisters the receiver, so no service
 * outlives its test.
 */
package com.mivorio.dev546104.app980555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The cache jobs through AudioCacheService, with the services it starts run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the action, extra and broadcast names the service uses.
     */
    private static final String P = "com.mivorio.dev546104.app980555.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so later intents reach the same instance. A LinkedHashMap keeps
     * creation order for tearDown.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Every cache service built, so tearDown destroys them all. A test may remove and destroy one
     * early.
     */
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
    private TestServer server;
    private Broadcasts broadcasts;
    private AudioCacheService service;
    /**
     * A single rising start id across all services, so no two start calls share an id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        broadcasts = new Broadcasts(app, P + "AudioCache.broadcast.STATUS_CHANGE", P + "AudioCache.broadcast.DOWNLOADED",
                P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.SAVED",
                P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.ERROR", FileDownloader.BROADCAST_CANCELLED);
        service = newService();
    }

    @After
    public void tearDown() {
        server.close();
        for (ServiceController<?> controller : caches) controller.destroy();
        for (ServiceController<?> controller : services.values()) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(broadcasts);
    }

    private AudioCacheService newService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        caches.add(controller);
        return controller.get();
    }

    private void start(AudioCacheService cache, String action, String extra, String value) {
        // Builds an intent with one action and one string extra, both taken under P.
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, ++startId);
    }

    /** Hands each service intent that was started to its service, one instance a class. */
    private void runStarted() throws Exception {
        // Each getNextStartedService call takes an intent off the queue. Services started during a
        // startCommand are picked up in the same pass.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                // Built and created with its first intent only. Later intents go through
                // withIntent on the same controller.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the started services and the main looper until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStarted();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The timeout lists the broadcast actions received so far, which shows where the flow
            // stopped.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; broadcasts: " + broadcasts.actions());
            Thread.sleep(10);
        }
    }

    private Intent await(String action) throws Exception {
        waitFor(() -> broadcasts.received.stream().anyMatch(i -> (P + "AudioCache.broadcast." + action).equals(i.getAction())));
        // Returns the first broadcast of that action. A test that expects a second one of the same
        // action would get the earlier one.
        return broadcasts.received.stream().filter(i -> (P + "AudioCache.broadcast." + action).equals(i.getAction())).findFirst().get();
    }

    private String statuses(String key) {
        StringBuilder builder = new StringBuilder();
        for (Intent intent : broadcasts.received) {
            // Joins the STATUS extras of the key's status broadcasts with spaces, for example
            // "QUEUED DOWNLOADING DOWNLOADED".
            if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(P + "extra.FILE"))) {
                builder.append(builder.length() == 0 ? "" : " ").append(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return builder.toString();
    }

    private PendingIntent autoplay() {
        // The autoplay target is a plain broadcast. autoplayed tells whether it was sent by
        // looking in Robolectric's record of sent broadcasts.
        return PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplayed() {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction()));
    }

    @Test
    public void downloadFetchesIntoTheCacheAndAutoplays() throws Exception {
        String url = server.serve("/a.mp3", "audio/mpeg", "abc").url("/a.mp3");
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay()), 0, 1);
        String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

        assertEquals("QUEUED DOWNLOADING DOWNLOADED", statuses(url));
        // The file lies directly in the cache directory and holds the served body.
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertEquals("abc", new String(Files.readAllBytes(new File(path).toPath())));
        assertTrue(service.getCacheItem(url).cached);
        assertTrue(autoplayed());
    }

    @Test
    public void cachedTrackIsReportedThenDeleted() throws Exception {
        String url = server.serve("/b.mp3", "audio/mpeg", "abc").url("/b.mp3");
        start(service, "DOWNLOAD", "FROM_URI", url);
        File file = new File(await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

        // Asking again for a cached URL starts no download. The service reports the same path and
        // leaves the foreground.
        start(service, "DOWNLOAD", "FROM_URI", url);
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue("no download, no foreground", shadowOf(service).isForegroundStopped());
        start(service, "DELETE", "FROM_URI", url);
        assertEquals(url, await("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.hasCachedFile(url));
    }

    @Test
    public void fileDeletedAfterTheServiceEndsIsStillReported() throws Exception {
        String url = server.serve("/d.mp3", "audio/mpeg", "abc").url("/d.mp3");
        start(service, "DOWNLOAD", "FROM_URI", url);
        File file = new File(await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        start(service, "DELETE", "FROM_URI", url);
        // The cache service is destroyed right after the delete request, yet DELETED still arrives
        // and the file is gone.
        caches.remove(0).destroy();
        assertEquals(url, await("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
    }

    @Test
    public void cancelEndsOnlyItsOwnDownloadAndTheQueueGoesOn() throws Exception {
        String slow = server.serve("/slow.mp3", 200, "audio/mpeg", new byte[100000]).url("/slow.mp3");
        String queued = server.serve("/queued.mp3", "audio/mpeg", "abc").url("/queued.mp3");
        String next = server.serve("/next.mp3", "audio/mpeg", "abc").url("/next.mp3");
        // hold makes the server stall responses until the latch is counted down. The first latch
        // stalls the slow download.
        CountDownLatch first = server.hold = new CountDownLatch(1);
        for (String url : new String[] {slow, queued, next}) start(service, "DOWNLOAD", "FROM_URI", url);
        runStarted();
        while (!server.acceptHeaders.containsKey("/slow.mp3")) Thread.sleep(10);
        // "queued" is cancelled before it is fetched and "slow" while it downloads. Both must end
        // CANCELLED, with no request for "queued" and no partial file.
        service.cancelDownload(queued);
        service.cancelDownload(slow);
        runStarted();
        server.hold = new CountDownLatch(1); // holds the next download
        first.countDown();
        waitFor(() -> service.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED
                && service.getCacheItem(queued).state == CacheItem.CacheState.CANCELLED);
        assertFalse("queued cancel, no fetch", server.acceptHeaders.containsKey("/queued.mp3"));
        assertFalse("no partial file", new File(service.getCachedPath(slow)).exists());
        // "next" is held by the second latch, so the service must still be in the foreground.
        assertFalse("the next download still runs", shadowOf(service).isForegroundStopped());

        server.hold.countDown();
        waitFor(() -> service.getCacheItem(next).state == CacheItem.CacheState.DOWNLOADED);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Once "next" finishes, the foreground stops. Each of the two cancels sent one cancelled
        // broadcast.
        assertEquals(2, broadcasts.received.stream().filter(i -> i.getAction().equals(FileDownloader.BROADCAST_CANCELLED)).count());
        start(service, "DOWNLOAD", "FROM_URI", slow);
        waitFor(() -> service.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADED);
        // A cancelled download queued again starts over and writes all 100000 bytes.
        assertEquals("queued again, it downloads whole", 100000, new File(service.getCachedPath(slow)).length());
    }

    @Test
    public void savedCacheIsLoadedBackByANewService() throws Exception {
        // One cached record with priority 3 and one queued record must come back whole from the
        // saved file.
        service.setPriorityAndStatus("http://host/1.mp3", 3, CacheItem.CacheState.DOWNLOADED);
        service.setDownloaded("http://host/1.mp3", true);
        service.setStatus("http://host/2.mp3", CacheItem.CacheState.QUEUED);
        start(service, "SAVE_CACHE", "FILENAME", "saved.dat");
        assertEquals("saved.dat", await("SAVED").getStringExtra(P + "extra.FILENAME"));

        AudioCacheService.putCacheMap("saved.dat", null); // a new process has no maps yet
        AudioCacheService second = newService();
        second.setCurrentFile("saved.dat");
        // An empty FILENAME loads the current file, which was set to "saved.dat" just before.
        start(second, "LOAD_CACHE", "FILENAME", "");
        assertEquals("saved.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        CacheItem item = second.getCacheItem("http://host/1.mp3");
        assertTrue(item.cached);
        assertEquals(3, item.priority);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(CacheItem.CacheState.QUEUED, second.getCacheItem("http://host/2.mp3").state);

        // Loading a file that doesn't exist is reported as ERROR.
        start(second, "LOAD_CACHE", "FILENAME", "missing.dat");
        await("ERROR");
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsStillUnsaved() throws Exception {
        start(service, "SAVE_CACHE", "FILENAME", "late.dat");
        // Clearing the started services means the saver never runs, and its SAVED broadcast is
        // sent by hand below.
        shadowOf(app).clearStartedServices();
        // The pause puts the change after the save request in time. The later ONLY_IF_CHANGED save
        // must still see the change as unsaved and start a saver.
        Thread.sleep(2);
        service.setStatus("k1", CacheItem.CacheState.QUEUED); // after the saver wrote, before it reported
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.FILENAME", "late.dat"));
        await("SAVED");
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", "late.dat").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, ++startId);
        assertNotNull("the change is saved", shadowOf(app).peekNextStartedService());
    }

    @Test
    public void switchingSavesTheCurrentFileAndMergeAndDeleteTakesAnotherIn() throws Exception {
        // "k1" is made before any current file. The failed load of first.dat must keep it.
        service.setStatus("k1", CacheItem.CacheState.QUEUED);
        service.setCurrentFile("first.dat");
        await("ERROR"); // first.dat doesn't exist yet
        assertTrue("entries made before the first file stay", service.isCached("k1"));

        // Switching files saves first.dat and starts the new file without "k1".
        service.setCurrentFile("second.dat");
        assertEquals("first.dat", await("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertFalse(service.isCached("k1"));
        service.setStatus("k2", CacheItem.CacheState.PAUSED);

        // mergeAndDelete loads first.dat into the current records, so "k1" and "k2" are both
        // present. It then deletes first.dat.
        service.mergeAndDelete("first.dat");
        await("LOADED");
        assertTrue(service.isCached("k1") && service.isCached("k2"));
        waitFor(() -> !app.getFileStreamPath("first.dat").exists());
        // first.dat is already merged and gone, so a second call starts no service.
        service.mergeAndDelete("first.dat");
        assertNull("a merged file is not loaded again", shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        String url = server.serve("/c.mp3", "audio/mpeg", "abc").url("/c.mp3");
        service.setCurrentFile("queued.dat");
        await("ERROR"); // queued.dat doesn't exist yet
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay()), 0, 1);
        // The download was queued while queued.dat was current. It ends after the switch: the
        // autoplay still fires, but other.dat doesn't hold the URL.
        service.setCurrentFile("other.dat");
        assertEquals(url, await("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(service.isCached(url));
        assertTrue(autoplayed());

        // Dropping the in-memory map for queued.dat makes the switch back read the file, which
        // shows the download was written there.
        AudioCacheService.putCacheMap("queued.dat", null);
        service.setCurrentFile("queued.dat");
        await("LOADED");
        assertTrue(service.getCacheItem(url).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
    }
}
