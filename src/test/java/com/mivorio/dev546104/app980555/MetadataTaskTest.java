/*
 * Runs the metadata AsyncTasks with the background step inline and the result delivered when the
 * main looper idles. Screen implements every callback and appends what it hears to heard, so tests
 * check both the order and the number of calls. The stream tests serve a status page at /7.html
 * and give the task the stream URL /;stream.mp3 on the same server. The track tests register tags
 * in ShadowMediaMetadataRetriever for each data source before running the task.
 */
package com.mivorio.dev546104.app980555;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private TestServer server;
    /** What the callbacks heard, in order. */
    private final List<Object> heard = new ArrayList<>();

    /** A screen's callbacks: a stream's status, why it has none, and a track's tags. */
    private class Screen implements StreamMetadataTask.StreamMetadataCallback, StreamMetadataTask.ErrorCallback, TrackInfoListener {
        /**
         * Also takes a null item, which the error cases below expect.
         */
        @Override public void onMetadataLoaded(LoadedItem loadedItem) { heard.add(loadedItem); }
        @Override public void onError(String url, int errorCode) { heard.add(url + " " + errorCode); }
        @Override public void onTrackInfo(TrackInfo trackInfo) { heard.add(trackInfo); }
    }

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // The background work runs at execute(); its result still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * The task gets the stream URL, while the status page is served at /7.html.
     */
    private List<Object> streamStatus(String page) {
        server.serve("/7.html", "text/html", page);
        new StreamMetadataTask(new Screen()).execute(server.url("/;stream.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    private static void addTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Blue");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Colours");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_GENRE, "Jazz");
    }


    @Test
    public void liveStreamStatusPageGivesListenersBitrateAndSongTitle() {
        // Fields in order: current listeners 12, status 1, peak 30, max 100, unique 9, bitrate
        // 128; everything after the sixth comma is the song title, commas included.
        LoadedItem item = (LoadedItem) streamStatus("<html><body>12,1,30,100,9,128,Artist - Song, Live</body></html>").get(0);
        // A good page gives one callback and no error.
        assertEquals(1, heard.size());
        assertEquals(12, item.currentListeners);
        assertEquals(1, item.streamStatus);
        assertEquals(30, item.peakListeners);
        assertEquals(100, item.maxListeners);
        assertEquals(9, item.uniqueListeners);
        assertEquals(128, item.bitrate);
        assertEquals("Artist - Song, Live", item.getSongTitle());
    }

    @Test
    public void offlineStreamReadsAsOffline() {
        // Status 0 reads as offline, and the empty last field gives an empty title.
        LoadedItem item = (LoadedItem) streamStatus("<html><body>0,0,4,32,0,64,</body></html>").get(0);
        assertEquals(0, item.streamStatus);
        assertEquals("", item.getSongTitle());
    }

    @Test
    public void pageThatIsNoStatusLineReportsErrorCodeAndNoItem() {
        String url = server.url("/;stream.mp3");
        // A page with no status line is expected to give error code -1 and then a null item.
        streamStatus("<html><body>Not a status page</body></html>");
        assertEquals(url + " -1", heard.get(0));
        assertNull(heard.get(1));

        heard.clear();
        // A 404 status page gives code -3 instead.
        server.serve("/7.html", 404, "text/html", new byte[0]);
        new StreamMetadataTask(new Screen()).execute(url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url + " -3", heard.get(0));
        assertNull(heard.get(1));
    }

    @Test
    public void assetRemoteAndLocalTagsComeBackThroughTheCallback() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        // The descriptor covers bytes 16 to 48 of the 64-byte file.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // Tags are keyed by descriptor, offset and length, so they are found only if the task
        // passes the asset's offset and length.
        addTags(DataSource.toDataSource(asset.getFileDescriptor(), 16, 32));
        addTags(DataSource.toDataSource(server.url("/track.mp3")));
        addTags(DataSource.toDataSource(file.getPath()));

        // Each task delivers one TrackInfo; their order is not checked, because all carry the same
        // tags.
        new AssetMetadataTask(new Screen()).execute(asset);
        new RemoteMetadataTask(new Screen()).execute(server.url("/track.mp3"));
        new FileMetadataTask(new Screen()).execute(file.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, heard.size());
        for (Object heardInfo : heard) {
            TrackInfo info = (TrackInfo) heardInfo;
            assertEquals("Blue", info.title);
            assertEquals("The Band", info.artist);
            assertEquals("Colours", info.album);
            assertEquals("1999", info.year);
            assertEquals("Jazz", info.genre);
        }
    }

    @Test
    public void trackWithoutTagsComesBackEmpty() {
        // No tags are registered for this path, and each field is expected to come back as an
        // empty string rather than null.
        new FileMetadataTask(new Screen()).execute("/sdcard/untagged.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals("", info.title);
        assertEquals("", info.artist);
        assertEquals("", info.year);
    }

    @Test
    public void cancelledTaskCallsNothingBack() {
        // The task is cancelled right after execute; the background step has already run inline,
        // but no result may be delivered.
        server.serve("/7.html", "text/html", "1,1,1,1,1,128,Song");
        new StreamMetadataTask(new Screen()).execute(server.url("/")).cancel(true);
        new FileMetadataTask(new Screen()).execute("/sdcard/a.mp3").cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
    }
}
