/*
 * Runs FileDownloader against a local TestServer that is created before each test and closed after
 * it. Most tests call onHandleIntent directly, so a request runs to completion before the
 * assertions. The cancel test instead queues several requests through a ServiceController and
 * waits on broadcasts. Results are read from the Broadcasts recorder and from files in the cache
 * directory.
 */
package com.mivorio.dev546104.app980555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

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
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private TestServer server;
    private Broadcasts broadcasts;
    private FileDownloader downloader;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        broadcasts = new Broadcasts(context, FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        dir = context.getCacheDir();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent request(String path, String toPath) {
        return new Intent(context, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, server.url(path))
                .putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
    }

    @Test
    public void downloadsFileWithProgressAndBroadcasts() throws Exception {
        // A 5 MiB body is expected to give exactly two PROGRESS broadcasts, the first at 2 MiB or
        // more.
        byte[] body = new byte[5 * 1024 * 1024];
        Arrays.fill(body, (byte) 7);
        server.serve("/track.mp3", 200, "audio/mpeg", body);
        File target = new File(dir, "track.mp3");

        // extra.KEY is not a downloader constant; the test expects such extras to be copied onto
        // the DOWNLOADED broadcast.
        downloader.onHandleIntent(request("/track.mp3", target.getPath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*").putExtra("extra.KEY", "k1"));

        // Order for a whole download: one DOWNLOADING, the progress reports, then DOWNLOADED.
        assertEquals("DOWNLOADING PROGRESS PROGRESS DOWNLOADED", broadcasts.actions());
        Intent progress = broadcasts.received.get(1);
        assertTrue(progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0) >= 2 * 1024 * 1024);
        assertEquals(body.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        Intent done = broadcasts.received.get(3);
        assertEquals(server.url("/track.mp3"), done.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertEquals(target.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals("k1", done.getStringExtra("extra.KEY"));
        // The Accept header from the request extra must reach the server.
        assertEquals("audio/*", server.acceptHeaders.get("/track.mp3"));
        assertTrue(Arrays.equals(body, Files.readAllBytes(target.toPath())));
    }

    @Test
    public void directoryTargetTakesTheFileNameFromTheUrl() {
        server.serve("/song.mp3", "audio/mpeg", "abc");
        // Given a directory, the target name comes from the last segment of the URL path.
        downloader.onHandleIntent(request("/song.mp3", dir.getPath()));
        assertEquals(new File(dir, "song.mp3").getAbsolutePath(),
                broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    @Test
    public void unacceptableMimeTypeAndErrorStatusEndInError() {
        // The served type carries a charset parameter, yet it must still match the unacceptable
        // text/html.
        server.serve("/page", "text/html; charset=utf-8", "<html></html>");
        downloader.onHandleIntent(request("/page", new File(dir, "page").getPath())
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html"))));
        // Nothing is served at this path, and the error message is expected to name the 404
        // status.
        downloader.onHandleIntent(request("/missing", new File(dir, "missing").getPath()));
        // Each failed request still sends DOWNLOADING before its ERROR.
        assertEquals("DOWNLOADING ERROR DOWNLOADING ERROR", broadcasts.actions());
        assertTrue(broadcasts.received.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertTrue(broadcasts.received.get(3).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
    }

    @Test
    public void missingTargetPathIsAnError() {
        // No EXTRA_TO_PATH is given, which gives the invalid-parameters message.
        downloader.onHandleIntent(new Intent().putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/x")));
        assertEquals(context.getString(R.string.error_invalid_parameters),
                broadcasts.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void existingFileWithoutOverwriteIsReportedUnchanged() throws Exception {
        File target = new File(dir, "kept.mp3");
        Files.write(target.toPath(), "old".getBytes());
        // With overwrite off and the file present, only DOWNLOADED is sent and the old content
        // stays.
        downloader.onHandleIntent(request("/kept.mp3", target.getPath()).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        assertEquals("DOWNLOADED", broadcasts.actions());
        assertEquals("old", new String(Files.readAllBytes(target.toPath())));
    }

    @Test
    public void cancelEndsOnlyItsOwnDownloadOrQueuedRequestAndTheQueueGoesOn() throws Exception {
        // The slow body is large enough that it is still transferring when the cancels arrive.
        server.serve("/slow.mp3", 200, "audio/mpeg", new byte[3 * 1024 * 1024]);
        server.serve("/queued.mp3", "audio/mpeg", "abc");
        server.serve("/next.mp3", "audio/mpeg", "abc");
        // The server's hold latch is counted down only after all cancels are sent, so the first
        // download is still in progress when they come.
        server.hold = new CountDownLatch(1);
        ServiceController<FileDownloader> service = Robolectric.buildService(FileDownloader.class).create();
        File slow = new File(dir, "slow.mp3");
        // Three start ids queue three requests; only the first has begun when DOWNLOADING is
        // awaited.
        service.withIntent(request("/slow.mp3", slow.getPath())).startCommand(0, 1);
        service.withIntent(request("/queued.mp3", new File(dir, "queued.mp3").getPath())).startCommand(0, 2);
        service.withIntent(request("/next.mp3", new File(dir, "next.mp3").getPath())).startCommand(0, 3);
        broadcasts.await(FileDownloader.BROADCAST_DOWNLOADING);

        // The empty URI must cancel nothing; the queued request and then the running one each give
        // one CANCELLED.
        for (String path : new String[] {"", "/queued.mp3", "/slow.mp3"}) {
            service.withIntent(new Intent(FileDownloader.ACTION_CANCEL)
                    .putExtra(FileDownloader.EXTRA_FROM_URI, path.isEmpty() ? "" : server.url(path))).startCommand(0, 4);
        }
        // Releasing the hold lets the queue go on to /next.mp3.
        server.hold.countDown();
        String next = broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_FROM_URI);

        assertEquals(server.url("/next.mp3"), next);
        // How many PROGRESS broadcasts arrive depends on timing, so they are removed before
        // comparing.
        assertEquals("DOWNLOADING CANCELLED CANCELLED DOWNLOADING DOWNLOADED", broadcasts.actions().replace(" PROGRESS", ""));
        assertEquals(server.url("/queued.mp3"), broadcasts.received.get(2).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // Cancelling the running download must remove its partial file, and the queued one is
        // never written.
        assertFalse("no partial file", slow.exists());
        assertFalse(new File(dir, "queued.mp3").exists());

        broadcasts.received.clear();
        // With no partial file left, a request with overwrite off still downloads the whole file.
        service.withIntent(request("/slow.mp3", slow.getPath()).putExtra(FileDownloader.EXTRA_OVERWRITE, false)).startCommand(0, 5);
        broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals("queued again, it downloads whole", 3 * 1024 * 1024, slow.length());
        // Destroys the controller's service, which the test started itself.
        service.destroy();
    }
}
