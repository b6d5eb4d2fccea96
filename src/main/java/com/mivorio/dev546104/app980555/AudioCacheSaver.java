/*
 * Background writer for cache files, running one request at a time on IntentService's worker
 * thread. onStartCommand puts the service in the foreground before queueing the request.
 * onHandleIntent looks up the registered map and writes it through write, which AudioCacheUpdater
 * also uses, and every outcome is reported through broadcast, which AudioCacheLoader shares.
 */
package com.mivorio.dev546104.app980555;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the app's file
 * of that name, then broadcasts SAVED, or CANCELLED when no map is registered, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Extra that names the cache file; the loader and the saver both read this same key.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev546104.app980555.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AudioCacheService starts this as a foreground service
        startForeground(R.id.audio_cache_file_notification, foregroundNotification(this));
        // The super call queues the intent for onHandleIntent. startForeground runs on every start
        // with the same notification id.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // With no registered map there is nothing to save, so this is reported as CANCELLED and no
        // file is opened.
        if (cacheMap == null) {
            broadcast(this, "com.mivorio.dev546104.app980555.AudioCacheSaver.broadcast.CANCELLED", intent);
            return;
        }
        try {
            write(this, filename, cacheMap);
            broadcast(this, "com.mivorio.dev546104.app980555.AudioCacheSaver.broadcast.SAVED", intent);
        } catch (IOException e) {
            broadcast(this, "com.mivorio.dev546104.app980555.AudioCacheSaver.broadcast.ERROR", intent);
        }
    }

    /** One writer at a time for a map, so two writes of one file don't mix. */
    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        // This is the same lock the map's synchronized methods use, so no record changes while the
        // file is being written.
        synchronized (cacheMap) {
            // MODE_PRIVATE replaces the file's contents rather than appending to them.
            try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, MODE_PRIVATE), StandardCharsets.UTF_8)) {
                cacheMap.write(out);
            }
        }
    }

    /** Broadcasts the action with the request's extras passed back. */
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // getExtras is null for a request with no extras, so nothing is copied in that case.
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        // This is a local broadcast, so only receivers registered in this app's process get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static Notification foregroundNotification(Context context) {
        // Built on the audio_cache channel id with the system download icon; it sets no title or
        // text.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }
}
