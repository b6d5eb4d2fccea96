/*
 * Applies one finished download to a cache file on IntentService's worker thread. It uses the
 * registered map when there is one, so screens see the change at once; otherwise it reads the file
 * into a map of its own. Either way, the record is updated and written back with
 * AudioCacheSaver.write.
 */
package com.mivorio.dev546104.app980555;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the download of KEY at PATH in the cache file AUDIO_CACHE_FILENAME that
 * was current when it was queued, through its registered map or else the file itself, and saves
 * that file. Broadcasts SAVED or ERROR with the request's extras (KEY, PATH, autoplay) passed back.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AudioCacheService starts this as a foreground service
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                // A map read here is never registered, so it lives only for this one write.
                cacheMap = AudioCacheLoader.read(this, filename);
            }
            // Only the last path segment is stored, because getPath joins names onto the cache
            // directory; a path ending in cache/audio/x.mp3 stores x.mp3.
            cacheMap.setFilename(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            // The status is set last, so a status listener already sees the file name and cached
            // flag in place.
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cacheMap);
        } catch (IOException | RuntimeException e) {
            // A missing file, a malformed record or a missing path extra, for which File throws
            // NullPointerException, all end here as ERROR.
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.mivorio.dev546104.app980555.AudioCacheUpdater.broadcast." + result, intent);
    }
}
