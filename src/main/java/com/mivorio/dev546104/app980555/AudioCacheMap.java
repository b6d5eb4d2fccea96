/*
 * Every public record method is synchronized on the map, and AudioCacheSaver.write locks the same
 * object, so a save sees one consistent set of records. Setters go through obtain, which creates a
 * missing record and may trim right away. Records keep insertion order in a LinkedHashMap, and
 * that order decides which record is oldest. write and read share a tab-separated line format, and
 * merge folds a loaded map into this one.
 */
package com.mivorio.dev546104.app980555;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache records of one cache file: a CacheItem per track key (its URI), at most capacity of
 * them. Past the capacity the record of lowest priority, the oldest among equals, is dropped and
 * its downloaded file deleted, of which deleteListener is told. statusListener is told of every
 * change of a record's status.
 */
public class AudioCacheMap {
    /**
     * Called once a trimmed record's file delete has finished, with the key, the full path and
     * whether the delete worked.
     */
    public interface MapDeleteListener {
        void onItemDeleted(String key, String deletedPath, boolean success);
    }

    /** Stands for no map; never made current. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called while the map's lock is held, from setStatus and merge; changes made before it is set
     * are not reported.
     */
    public AudioCacheLink.StatusListener statusListener;
    public MapDeleteListener deleteListener;

    /**
     * A capacity of zero or less still leaves the last added record in place, because trim never
     * drops the key being added.
     */
    private final int capacity;
    /**
     * trim scans records in this order and keeps the first one of lowest priority, so the earliest
     * inserted goes first; putting an existing key again, as read and merge do, does not move it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, MapDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** A copy of the key's record, so later changes don't show in it; CacheItem.empty() if none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        // Reading never creates a record, unlike every setter.
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        // An equal state changes nothing, so listeners hear only real changes.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).cached = downloaded;
    }

    public synchronized void setPriority(String key, int priority) {
        obtain(key).priority = priority;
    }

    public synchronized void setPriorityAndStatus(String key, int priority, CacheItem.CacheState state) {
        // Priority is set before the status change is reported, so a listener that reads the
        // record sees the new priority.
        setPriority(key, priority);
        setStatus(key, state);
    }

    public synchronized void setPlaybackPosition(String key, int position) {
        obtain(key).playbackPosition = position;
    }

    public synchronized void setFilename(String key, String filename) {
        obtain(key).fileName = filename;
    }

    public synchronized boolean hasCachedFile(String key) {
        CacheItem item = items.get(key);
        // A record marked cached with an empty file name counts as having no file.
        return item != null && item.cached && item.fileName.length() > 0;
    }

    public synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    /**
     * The path of a key's file in the cache directory. The screens pass a record's file name
     * instead, which no key holds: its path is given the same way.
     */
    public synchronized String getPath(String keyOrName) {
        CacheItem item = items.get(keyOrName);
        // For example, a name x.mp3 that is no key gives the cache directory joined with x.mp3.
        return new File(getDirectory(), (item != null) ? item.fileName : keyOrName).getPath();
    }

    /** The app's audio folder on external storage, where the downloads of every map go. */
    public String getDirectory() {
        // Reads no map state, so it is not synchronized; the folder is external storage followed
        // by Android/data/com.mivorio.dev546104.app980555/cache/audio.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /** A name that stays the same for a key and differs between keys; it keeps the URI's extension. */
    public String generateFilename(String key) {
        // The UUID is name-based on the key's UTF-8 bytes. A key ending in a.mp3 gets the UUID
        // plus .mp3, and a key with no extension gets the bare UUID.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8))
                + ((extension != null && extension.length() > 0) ? "." + extension : "");
    }

    /** Takes over other's records; a record of other without a file keeps the file this map has. */
    public void merge(AudioCacheMap other) {
        // other is copied under its own lock, and this map is locked only afterwards, so the two
        // locks are never held together and two maps merging into each other cannot deadlock.
        List<CacheItem> theirs = other.copyItems();
        synchronized (this) {
            for (CacheItem item : theirs) {
                CacheItem mine = items.get(item.key);
                // Example: this map has key K cached as f.mp3 and other has K uncached. The merged
                // record takes other's state, priority and position but stays cached as f.mp3.
                if (mine != null && mine.cached && !item.cached) {
                    item.cached = true;
                    item.fileName = mine.fileName;
                }
                CacheItem.CacheState oldState = (mine != null) ? mine.state : CacheItem.CacheState.NONE;
                // The copy replaces this map's record outright; only the cached flag and file name
                // can survive from the old one.
                items.put(item.key, item);
                // Compared with the old record's state, or NONE when the key is new, so a new
                // record arriving in NONE is not reported.
                if (item.state != oldState && statusListener != null) {
                    statusListener.onStatusChanged(item.key, item.state);
                }
                // Trimming after each put keeps the key just merged, but an earlier merged key can
                // be dropped if it has the lowest priority, and its file is then deleted.
                trim(item.key);
            }
        }
    }

    /**
     * Writes the records, one a line: key, state, cached, priority, file name and playback
     * position, tab-separated.
     */
    synchronized void write(Writer out) throws IOException {
        for (CacheItem item : items.values()) {
            // Keys and file names must contain no tab or line break for read to split each line
            // back into six fields.
            out.write(item.key + "\t" + item.state.name() + "\t" + (item.cached ? 1 : 0) + "\t"
                    + item.priority + "\t" + item.fileName + "\t" + item.playbackPosition + "\n");
        }
    }

    /** Reads back the records that write wrote. */
    synchronized void read(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            // A limit of -1 keeps trailing empty fields, so a record with an empty file name, such
            // as k, NONE, 0, 5, empty, 0, still yields six fields.
            String[] fields = line.split("\t", -1);
            if (fields.length != 6) {
                // A malformed line stops the read. Records put before it stay in this map, but
                // AudioCacheLoader then registers nothing.
                throw new IOException("Bad cache record: " + line);
            }
            CacheItem item = new CacheItem(fields[0]);
            item.state = CacheItem.CacheState.valueOf(fields[1]);
            item.cached = "1".equals(fields[2]);
            item.priority = Integer.parseInt(fields[3]);
            item.fileName = fields[4];
            item.playbackPosition = Integer.parseInt(fields[5]);
            // When a key appears twice in the file, the later line's values win, at the earlier
            // line's position.
            items.put(item.key, item);
            trim(item.key);
        }
    }

    /**
     * Copies let merge change and store records without touching other's own records.
     */
    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copies = new ArrayList<>();
        for (CacheItem item : items.values()) {
            copies.add(item.copy());
        }
        return copies;
    }

    /**
     * Every caller holds the map's lock; obtain itself is not synchronized.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            trim(key);
        }
        return item;
    }

    /** Drops records past the capacity, lowest priority first and oldest among equals, never keep's. */
    private void trim(String keep) {
        // Example: with capacity 2, A at priority 1, B at 0 and the new key C, B goes first. With
        // A at 0, B at 0 and C new, A goes, because only a strictly lower priority replaces the
        // current pick.
        while (items.size() > capacity) {
            CacheItem drop = null;
            for (CacheItem item : items.values()) {
                if (!item.key.equals(keep) && (drop == null || item.priority < drop.priority)) {
                    drop = item;
                }
            }
            if (drop == null) {
                // Only the kept key is left, so the map stays one over capacity rather than
                // dropping the record just added.
                return;
            }
            items.remove(drop.key);
            // Only a record with a file starts a delete, and the record is removed before the
            // delete's result is known.
            if (drop.cached && drop.fileName.length() > 0) {
                final String key = drop.key;
                final String path = new File(getDirectory(), drop.fileName).getPath();
                (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        if (deleteListener != null) {
                            deleteListener.onItemDeleted(key, path, success);
                        }
                    }
                })).execute(path);
            }
        }
    }
}
