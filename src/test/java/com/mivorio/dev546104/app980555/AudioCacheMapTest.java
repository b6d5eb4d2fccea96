/*
 * Tests AudioCacheMap on its own. Every map built by map() writes its status changes and file
 * deletions into told as strings. A test can then compare the whole ordered list of events, and it
 * also checks whether items are copies. The capacity passed in decides when records are dropped,
 * and the last test checks how keys and generated file names map to paths.
 */
package com.mivorio.dev546104.app980555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules of AudioCacheMap: status changes, priority and capacity, merging, paths. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Events in the order told: "key STATE" for a status change and "deleted key success" for a
     * removed file.
     */
    private final List<String> told = new ArrayList<>();

    private AudioCacheMap map(int capacity) {
        AudioCacheMap map = new AudioCacheMap(capacity, (key, path, success) -> told.add("deleted " + key + " " + success));
        map.statusListener = (key, state) -> told.add(key + " " + state);
        return map;
    }

    @Test
    public void onlyRealStatusChangesAreToldAndItemsAreCopies() {
        AudioCacheMap map = map(10);
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        // Setting the same state twice is told once, and setDownloaded is not told at all. Only
        // QUEUED and later DOWNLOADED appear.
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.setDownloaded("a", true);
        CacheItem before = map.getItem("a");
        map.setPriorityAndStatus("a", 2, CacheItem.CacheState.DOWNLOADED);
        assertEquals(List.of("a QUEUED", "a DOWNLOADED"), told);
        // before kept QUEUED after the change, so getItem hands out a copy and not the live
        // record.
        assertEquals(CacheItem.CacheState.QUEUED, before.state);
        assertEquals(2, map.getItem("a").priority);
        assertEquals(CacheItem.CacheState.NONE, map.getStatus("b"));
        assertFalse(map.contains("b") || map.getItem("b").cached);
        assertFalse("cached without a file name", map.hasCachedFile("a"));
    }

    @Test
    public void pastCapacityTheLowestPriorityOldestRecordGoesWithItsFile() throws Exception {
        AudioCacheMap map = map(2);
        map.setPriority("high", 1);
        File file = new File(map.getPath("low"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFilename("low", "low");
        map.setDownloaded("low", true);
        // With capacity 2, the third record pushes one out. "low", with no priority set, goes
        // before "high" at 1, even though "new" has the lowest priority.
        map.setPriority("new", -1); // a record just added is never the one dropped
        assertFalse(map.contains("low"));
        assertTrue(map.contains("high") && map.contains("new"));
        // A fourth record drops "new". "new" has no file, so no deletion is told for it.
        map.setStatus("newer", CacheItem.CacheState.QUEUED);
        assertFalse(map.contains("new"));
        long end = System.currentTimeMillis() + 10000;
        // The file deletion is reported later than the status event. The loop idles the main
        // looper for up to 10 s until it arrives.
        while (!told.contains("deleted low true") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(List.of("newer QUEUED", "deleted low true"), told);
        assertFalse(file.exists());
    }

    @Test
    public void mergeTakesTheOtherRecordsButKeepsAFileTheyLack() {
        AudioCacheMap map = map(10);
        map.setFilename("x", "x.mp3");
        map.setDownloaded("x", true);
        map.setStatus("x", CacheItem.CacheState.DOWNLOADED);
        // The other map has no deletion callback or status listener. Only this map's listener sees
        // the merge.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("x", CacheItem.CacheState.PLAYING);
        other.setPriority("y", 4);
        told.clear();
        map.merge(other);
        // "x" takes the other map's PLAYING state, but it keeps its own file name and downloaded
        // flag, which the other record lacks.
        assertEquals(List.of("x PLAYING"), told);
        assertTrue(map.hasCachedFile("x"));
        assertEquals("x.mp3", map.getName("x"));
        assertEquals(4, map.getItem("y").priority);
    }

    @Test
    public void pathsOfKeysAndFileNamesLieInTheCacheDirectory() {
        AudioCacheMap map = map(10);
        // The same URL always gives the same name, which keeps ".mp3" past the query. A different
        // path gives a different name.
        String name = map.generateFilename("http://host/a/song.mp3?x=1");
        assertTrue(name.endsWith(".mp3"));
        assertEquals(name, map.generateFilename("http://host/a/song.mp3?x=1"));
        assertNotEquals(name, map.generateFilename("http://host/b/song.mp3?x=1"));
        map.setFilename("http://host/a/song.mp3?x=1", name);
        assertEquals(new File(map.getDirectory(), name).getPath(), map.getPath("http://host/a/song.mp3?x=1"));
        // getPath resolves both the key and its file name to the same file in the cache directory.
        assertEquals(map.getPath("http://host/a/song.mp3?x=1"), map.getPath(name));
    }
}
