/*
 * Keeps an in-memory map of cached audio items keyed by source URI, bound to a named cache file,
 * and runs downloads, saves, loads and cache updates by starting other services with intents.
 * Those services answer with local broadcasts, and four inner receivers turn each answer into
 * changes to the current map, the pending-download set and the active-download count, then
 * re-broadcast it under this service's own AudioCache actions. Each queued download raises the
 * count and puts the service in the foreground. When ends bring the count back to zero, unsaved
 * changes are saved and foreground mode stops. Maps are kept by filename in a static cache that
 * outlives any single service instance.
 */
package com.mivorio.dev546104.app980555;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheLink {
    /** Handles receiving broadcasts about downloads */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Every branch acts only when the URI is in the current map or the broadcast's cache
         * filename matches currentFilename. Only the DOWNLOADED branch also handles downloads for
         * other cache files.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.AUDIO_CACHE_FILENAME");
            // startDownload tags each request with currentFilename, so this is true for downloads
            // queued while the same cache file was current. That includes the case where both
            // names are empty strings.
            boolean isCurrentFile = (fileName != null && fileName.equals(currentFilename));
            if ("com.mivorio.dev546104.app980555.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Downloading started
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.TO_PATH");
                        // Marking the URI pending here lets the end-of-download branches count it
                        // down later. activeDownloadCount is not raised here; only
                        // showForegroundNotification raises it.
                        currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);
                        // Broadcast our own message
                        Intent bmIntent = new Intent();
                        bmIntent.setAction("com.mivorio.dev546104.app980555.AudioCache.broadcast.DOWNLOADING");
                        bmIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bmIntent.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI", fromUri);
                        bmIntent.putExtra("com.mivorio.dev546104.app980555.extra.TO_PATH", toPath);
                        // Listeners of this service hear of the start through this AudioCache
                        // action rather than the downloader's own broadcast.
                        localBroadcastManager.sendBroadcast(bmIntent);
                    }
                }
            }
            if ("com.mivorio.dev546104.app980555.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Downloading completed
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0  ) {
                    if (isCurrentFile || currentMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.TO_PATH");
                        // The downloaded flag is set before the status, so the flag is already
                        // true by the time the status change is reported.
                        currentMap.setDownloaded(fromUri,true);
                        currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Start autoplay
                        if (intent.getBooleanExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY", false)) {
                            // The pending intent travels with the download request. If it has been
                            // cancelled meanwhile, the item just doesn't autoplay.
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // Stop foreground notification if this is the last one
                        boolean wasPending = (isCurrentFile || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // An empty set is replaced by null. isPending treats null as
                                // empty, and addPending recreates the set on demand.
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast our own message
                        broadcastDownloaded(fromUri, toPath);
                        // The count is clamped at zero so that more ends than starts cannot push
                        // it negative. At zero, a save starts if anything changed since the last
                        // completed save, and stopForeground(true) also removes the notification.
                        if (wasPending) {
                            --activeDownloadCount;
                            if (0 >= activeDownloadCount) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs for downloads queued under another cache file, or under none
                    // matching. The result is handed to AudioCacheUpdater so that file's map can
                    // record it, and the outcome comes back through AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        // Process original notification for download
                        String toPath = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            // All extras of the downloader's broadcast are copied first, including
                            // any autoplay flag and intent. The filename, KEY and PATH extras are
                            // then set explicitly on top.
                            Intent doneIntent = new Intent("com.mivorio.dev546104.app980555.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                doneIntent.putExtras(intent.getExtras());
                            }
                            doneIntent.putExtra("com.mivorio.dev546104.app980555.extra.AUDIO_CACHE_FILENAME", fileName);
                            doneIntent.putExtra("com.mivorio.dev546104.app980555.extra.KEY", fromUri);
                            doneIntent.putExtra("com.mivorio.dev546104.app980555.extra.PATH", toPath);
                            // Run in the foreground
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(doneIntent);
                            } else {
                                startService(doneIntent);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev546104.app980555.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Download progress was reported
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0  ) {
                    if (isCurrentFile || currentMap.contains(fromUri)) {
                        // Missing extras default to 0. When both stay 0, setProgress(0, 0, false)
                        // shows no progress bar. The int casts truncate sizes beyond
                        // Integer.MAX_VALUE bytes.
                        long progress = intent.getLongExtra("com.mivorio.dev546104.app980555.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev546104.app980555.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.TO_PATH");
                        // Get name of local file being downloaded
                        String filename = "";
                        if (toPath != null) {
                            filename = toPath;
                            // Remove path
                            int sepPos = filename.lastIndexOf('/');
                            if (sepPos < 0) {
                                sepPos = filename.lastIndexOf('\\');
                            }
                            if (sepPos >= 0) {
                                filename = filename.substring(sepPos + 1);
                            }
                        }
                        // Update notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Using the same id that startForeground used replaces the foreground
                        // notification in place. The builder is shared, so this content text stays
                        // until it is set again.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.mivorio.dev546104.app980555.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Downloading cancelled
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0   ) {
                    if (isCurrentFile || currentMap.contains(fromUri)) {
                        // A cancelled download gets no AudioCache broadcast of its own here.
                        // Listeners learn of it only through the status change that the map
                        // reports.
                        currentMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Stop foreground notification if this is the last one
                        boolean wasPending = (isCurrentFile || isPending(fromUri));
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloadCount;
                            if (0 >= activeDownloadCount) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev546104.app980555.FileDownloader.broadcast.ERROR".equals(action)) {
                // Download error was reported
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.contains(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // Report the error
                        String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent bmIntent = new Intent();
                            bmIntent.setAction("com.mivorio.dev546104.app980555.AudioCache.broadcast.ERROR");
                            bmIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // When the downloader supplies a message, it goes out in the FILE
                            // extra. broadcastErrorMessage instead puts its text in ERROR_MESSAGE.
                            bmIntent.putExtra("com.mivorio.dev546104.app980555.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(bmIntent);
                        } else {
                            broadcastError();
                        }
                        // Stop foreground notification if this is the last one
                        boolean wasPending = (isCurrentFile || isPending(fromUri));
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloadCount;
                            if (0 >= activeDownloadCount) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }
    /** Handles receiving broadcasts about saving */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Only the outcome of the save named by pendingSaveFilename is acted on, so results of
         * superseded saves are ignored. Whatever the outcome, pendingSaveFilename is cleared and a
         * load held in queuedFilename is started.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app980555.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Saving completed
                String fileNameSaved = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.FILENAME");
                if (fileNameSaved != null && fileNameSaved.equals(pendingSaveFilename)) {
                    // lastSaveTime takes the time the save started, so changes made while it ran
                    // still count as unsaved.
                    lastSaveTime = saveStartTime;
                    // Broadcast saved
                    Intent bmIntent = new Intent();
                    bmIntent.setAction("com.mivorio.dev546104.app980555.AudioCache.broadcast.SAVED");
                    bmIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bmIntent.putExtra("com.mivorio.dev546104.app980555.extra.FILENAME", fileNameSaved);
                    localBroadcastManager.sendBroadcast(bmIntent);
                    // Clearing the name lets startSave accept the same filename again, because
                    // startSave refuses a name equal to the save in flight.
                    pendingSaveFilename = "";
                    // See if we have a queued load
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev546104.app980555.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Saving cancelled
                String fileNameSaved = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.FILENAME");
                if (fileNameSaved != null && fileNameSaved.equals(pendingSaveFilename)) {
                    // Broadcast cancelled
                    broadcastCancelled(fileNameSaved);
                    pendingSaveFilename = "";
                    // See if we have a queued load
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev546104.app980555.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Saving error
                String fileNameSaved = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.FILENAME");
                if (fileNameSaved != null && fileNameSaved.equals(pendingSaveFilename)) {
                    // Broadcast our own error
                    broadcastError();
                    pendingSaveFilename = "";
                    // See if we have a queued load
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    /** Handles receiving broadcasts about cache updates */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles the results of SET_DOWNLOADED requests sent from the DOWNLOADED branch, where
         * KEY is the source URI. Pending state is judged by set membership only, with no
         * cache-filename match.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app980555.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Cache updated with downloaded item
                String key = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.PATH");
                    // Start autoplay
                    if (intent.getBooleanExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // Stop foreground notification if this is the last one
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast our own message
                        broadcastDownloaded(key, path);
                        --activeDownloadCount;
                        if (0 >= activeDownloadCount) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Broadcast our own message
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.mivorio.dev546104.app980555.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Update cancelled
                String key = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.KEY");
                // A cancelled update only releases the pending slot. No AudioCache broadcast is
                // sent.
                if (key != null && key.length() > 0  ) {
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (0 >= activeDownloadCount) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev546104.app980555.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Update error was reported
                String key = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.KEY");
                // An update error is not reported to listeners. It only releases the pending slot
                // and may end foreground mode.
                if (key != null && key.length() > 0) {
                    // Stop foreground notification if this is the last one
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (0 >= activeDownloadCount) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }
    /** Handles receiving broadcasts about loading */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * A normal load finishes only when its name matches currentFilename. Merge-and-delete
         * loads from mergeAndDelete never set loadingFilename, so they are recognised by the
         * MERGE_AND_DELETE extra instead.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app980555.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Loading completed
                String fileNameLoaded = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.FILENAME");
                if (fileNameLoaded != null && fileNameLoaded.length()>0) {
                    if (intent.getBooleanExtra("com.mivorio.dev546104.app980555.extra.MERGE_AND_DELETE", false)) {
                        // This is actually loading of a cache we want to merge with current and delete
                        if (fileNameLoaded.length() > 0 && !fileNameLoaded.equals(currentFilename)) {
                            // Get loaded map
                            AudioCacheMap loadedMap = getCacheMap(fileNameLoaded);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    // Reassigning the listeners makes deletions and status changes
                                    // in the merged map reach this service.
                                    loadedMap.deleteListener = mapDeleteListener;
                                    loadedMap.statusListener = cacheListener;
                                    // Merge current map into the loaded map, which then replaces it
                                    if (loadedMap != currentMap && currentMap != null) {
                                        loadedMap.merge(currentMap);
                                    }
                                    currentMap = loadedMap;
                                    // The merged map is stored under the current file's name. With
                                    // an empty currentFilename, putCacheMap ignores the call and
                                    // only the field holds it.
                                    putCacheMap(currentFilename, currentMap);
                                }
                                // Delete file that we just loaded
                                File cacheMapFile = getFileStreamPath(fileNameLoaded);
                                String cacheMapPath = cacheMapFile.getAbsolutePath();
                                if (cacheMapFile.exists()) {
                                    // Execute this in the background
                                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // Nothing to do
                                        }
                                    })).execute(cacheMapPath);
                                }
                                // Insure this file is marked as not found
                                // so attempts to reload it will fail
                                markNotFound(AudioCacheService.this, fileNameLoaded);
                                // Remove item from cache
                                if (fileNameLoaded.length() > 0 && cacheMaps != null) {
                                    // The static cache drops the entry under the old name, so
                                    // getCacheMap no longer returns this map for it.
                                    cacheMaps.remove(fileNameLoaded);
                                }
                                // Mark current map as having changed
                                lastChangeTime = System.currentTimeMillis();
                                // Broadcast loaded
                                broadcastLoaded(fileNameLoaded);
                            }
                        }
                        return;
                    }
                    // Loads of any name other than currentFilename are ignored here, and
                    // loadingFilename is then left as it was.
                    if (fileNameLoaded.equals(currentFilename)) {
                        // Loading is now finished
                        switchCurrent(fileNameLoaded, true);
                        // See if we have a queued load
                        if (fileNameLoaded.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        // Broadcast loaded
                        broadcastLoaded(fileNameLoaded);
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev546104.app980555.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Loading cancelled
                String fileNameLoaded = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.FILENAME");
                // The load is cancelled for listeners only when it is the one in flight.
                if (fileNameLoaded != null && fileNameLoaded.equals(loadingFilename)) {
                    // Broadcast cancelled
                    broadcastCancelled(fileNameLoaded);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.mivorio.dev546104.app980555.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Cache file not found
                String fileNameLoaded = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev546104.app980555.extra.MERGE_AND_DELETE", false)) {
                    // This is actually loading of a cache we want to merge with current and delete
                    markNotFound(AudioCacheService.this, fileNameLoaded);
                    return;
                }
                if (fileNameLoaded != null && fileNameLoaded.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if ("com.mivorio.dev546104.app980555.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Loading error
                String fileNameLoaded = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.FILENAME");
                // A failed merge load is neither reported nor marked not found, so mergeAndDelete
                // may try that file again.
                if (intent.getBooleanExtra("com.mivorio.dev546104.app980555.extra.MERGE_AND_DELETE", false)) {
                    // Don't care if this is actually loading of a cache we want to merge with current and delete
                    return;
                }
                if (fileNameLoaded != null && fileNameLoaded.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Every new AudioCacheMap in this service is constructed with this value.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * An empty string means no cache file has been chosen. setCurrentFile then keeps the in-memory
     * entries when the first file is chosen.
     */
    private String currentFilename = "";
    /**
     * Both are System.currentTimeMillis() values. hasChanges is true only when a change is newer
     * than the start of the last completed save, so it is false while both are 0.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * This is set when a save starts and copied to lastSaveTime when that save reports SAVED. For
     * example, a change at 1000, a save started at 2000, a change at 2500 and SAVED at 3000 give
     * lastSaveTime 2000. Since 2500 > 2000, hasChanges stays true.
     */
    private long saveStartTime;
    /**
     * Holds the name of the save in flight, or "" when there is none. onCreate and onDestroy reset
     * it.
     */
    private String pendingSaveFilename;
    private String queuedFilename = "";

    /**
     * Holds the name of the normal load in flight, or "" when there is none. It keeps startLoading
     * from starting the same load twice and selects which loader results apply.
     */
    private String loadingFilename;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Holds the source URIs whose downloads are in flight. It is null rather than empty when there
     * are none.
     */
    private Set<String> pendingDownloads;

    /**
     * Raised once per download queued by startDownload, and lowered by end broadcasts for pending
     * URIs. Reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * An extra listener that receives each status change after the local broadcast. Null means
     * there is none.
     */
    private AudioCacheLink.StatusListener statusListener;
    /**
     * Listener for receiving notice from map that one of its items
     * was deleted.
     */
    private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onItemDeleted(String key, String deletedPath, boolean success) {
            if (success) {
                broadcastDeleted(key, deletedPath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, deletedPath));
            }
        }
    };
    /**
     * Field initializers run in textual order, so cacheListener is still null here. The status
     * listener is therefore attached in onCreate.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
    /**
     * Listener for receiving notice from map that one of its items
     * has a new cache status.
     */
    private AudioCacheLink.StatusListener cacheListener = new AudioCacheLink.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent bmIntent = new Intent();
            bmIntent.setAction("com.mivorio.dev546104.app980555.AudioCache.broadcast.STATUS_CHANGE");
            bmIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bmIntent.putExtra("com.mivorio.dev546104.app980555.extra.STATUS", state.name());
            bmIntent.putExtra("com.mivorio.dev546104.app980555.extra.FILE", key);
            localBroadcastManager.sendBroadcast(bmIntent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Start foreground mode with the given notification and count
     * one more active download
     */
    private void showForegroundNotification(final Notification notification) {
        // Start foreground
        ++activeDownloadCount;
        // Each queued download calls this even when the service is already in the foreground.
        // Every call raises the count, and progress updates later reuse this notification id.
        startForeground(R.id.audio_download_notification, notification);
    }
    /** Cache of cache maps */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry. A null or empty filename makes the call a no-op.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null when the name is empty, when no map was ever stored, or when nothing is stored
     * under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }
    /**
     * The flag lives in private SharedPreferences under "notfound_" plus the filename, so it
     * persists across restarts. apply writes it asynchronously, and nothing in this class clears
     * it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Only a save of the same name as the one in flight is refused. A save of another name
     * replaces pendingSaveFilename, so the earlier save's outcome is ignored when it arrives. The
     * saver receives only the filename, and the map is placed in the static cache first.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null
                && !filename.equals(pendingSaveFilename)) {
            // Start saving
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename, cacheMap);
            saveIntent.putExtra("com.mivorio.dev546104.app980555.extra.FILENAME", filename);
            pendingSaveFilename = filename;
            // This is recorded as the save starts, so changes made during the save remain newer
            // than lastSaveTime afterwards.
            saveStartTime = System.currentTimeMillis();
            // Run in the foreground
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }
    /**
     * Save the current cache to local storage
     */
    private void saveCurrent() {
        // Put current items back into cache map
        AudioCacheService.putCacheMap(currentFilename, currentMap);
        // Save them
        saveFile(currentFilename);
    }
    /**
     * The current map is always the one saved, whatever name is given. SAVE_CACHE with an explicit
     * filename therefore writes the current entries under that name.
     */
    private void saveFile(String filename) {
        startSave(filename, currentMap);
    }

    /**
     * The result comes back to AudioCacheLoaderReceiver and is applied only if the name is still
     * currentFilename by then.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length()>0 && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev546104.app980555.extra.FILENAME", filename);
            // Start loading
            loadingFilename = filename;
            startService(loadIntent);
            // Reset queued filename if loading
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * If no map is cached under the name, a fresh map is used, or the current one is kept when
     * assumeOldFile is true. It is stored under the name and a load is started. If a map is
     * cached, the current entries are merged into it when assumeOldFile is true. Either way, the
     * name becomes current.
     */
    private void switchCurrent(String filename, boolean assumeOldFile) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        // Set map
        if (cacheMap == null) {
            // Create new map, unless the current entries are kept until the file's are loaded
            if (!assumeOldFile || currentMap == null) {
                currentMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
            }
            // The status listener is reattached in both branches, so status changes from whichever
            // map becomes current reach cacheListener.
            currentMap.statusListener = cacheListener;
            // Save map for later
            putCacheMap(filename, currentMap);
            // Load the map
            startLoading(filename);
        } else {
            // If cache map came from cache, assign it our listeners
            cacheMap.deleteListener = mapDeleteListener;
            cacheMap.statusListener = cacheListener;
            // Merge the current map into the retrieved one
            if (assumeOldFile && currentMap != null && cacheMap != currentMap) {
                cacheMap.merge(currentMap);
            }
            currentMap = cacheMap;
        }
        // Set current filename
        currentFilename = filename;
    }

    /**
     * Worked case: a change at 2500 against a last completed save started at 2000 gives true.
     */
    private boolean hasChanges() {
        return lastChangeTime>lastSaveTime;
    }

    /**
     * With an empty currentFilename, startSave ignores the request.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            saveFile(currentFilename);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * localBroadcastManager must be set first, because the receivers below and every broadcast
     * helper use it. The channel id "audio_cache" matches the one given to the notification
     * builder.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Create download notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create notification channel for the foreground service
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
    	    channel.enableVibration(false);
            // Register the channel with the system.
            notificationManager.createNotificationChannel(channel);
        }

        // The map is replaced if it is missing or is the shared AudioCacheMap.EMPTY, so later
        // setters never write into a shared instance.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
        }
        // The listener is attached here because the field initializer could not pass
        // cacheListener.
        currentMap.statusListener = cacheListener;

        if (downloaderReceiver == null) {
            // Register to receive download messages
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app980555.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev546104.app980555.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev546104.app980555.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev546104.app980555.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app980555.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app980555.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev546104.app980555.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app980555.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The empty name means no save is in flight, and the receiver matches names
                // against it.
                pendingSaveFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app980555.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev546104.app980555.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev546104.app980555.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app980555.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app980555.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev546104.app980555.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app980555.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so this instance never hears that
        // save's outcome.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save still goes out under currentFilename if anything changed since the last
        // completed save.
        saveIfChanged();
        // Release current cache and listeners
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // After this, the accessors return their defaults and deleteCached's delayed callback
        // skips the map update.
        currentMap = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start requests arrive.
        int result = START_NOT_STICKY;
        final String action = intent.getAction();
        // START only brings the service up, so that onCreate registers the receivers.
        if (action.equals("com.mivorio.dev546104.app980555.AudioCache.action.START")) {
            return result;
        }
        if (action.equals("com.mivorio.dev546104.app980555.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.FILENAME");
            // An empty or missing filename falls back to the current file. If both are empty, the
            // save is ignored downstream.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // If only saving if there were changes, check this
            if (intent.getBooleanExtra("com.mivorio.dev546104.app980555.extra.ONLY_IF_CHANGED", false)) {
                if (hasChanges()) {
                    saveFile(filename);
                }
            } else {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev546104.app980555.AudioCache.action.LOAD_CACHE")) {
            // The same filename fallback applies as for saving, and a load of the name already
            // loading is ignored.
            String filename = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoading(filename);
        } else if (action.equals("com.mivorio.dev546104.app980555.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev546104.app980555.AudioCache.action.DOWNLOAD")) {
            // Request to queue a download
            String fromUri = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.FROM_URI");
            // Autoplay settings pass through to the downloader request. The result of
            // startDownload is not used here.
            startDownload(fromUri,
                    intent.getBooleanExtra("com.mivorio.dev546104.app980555.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev546104.app980555.AudioCache.action.DELETE")) {
            // Request to delete a cached file
            String fromUri = intent.getStringExtra("com.mivorio.dev546104.app980555.extra.FROM_URI");
            deleteCached(fromUri);
        }
        return result;
    }

    /**
     * Skips the current file and any name already marked not found. The load carries
     * MERGE_AND_DELETE and leaves loadingFilename untouched, so it can run alongside a normal
     * load.
     */
    public void mergeAndDelete(String filename) {
        // Sanity check
        // Don't merge if current file or already marked as not found
        if (filename.length()==0
            || isMarkedNotFound(AudioCacheService.this, filename)
            || filename.equals(currentFilename)) {
            return;
        }
        // Load the cache map in the background
        Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loadIntent.putExtra("com.mivorio.dev546104.app980555.extra.FILENAME",filename);
        loadIntent.putExtra("com.mivorio.dev546104.app980555.extra.MERGE_AND_DELETE", true);
        // Start loading
        startService(loadIntent);
    }

    /**
     * Null-safe, and false whenever the set is null, which is how an empty set is represented.
     */
    final boolean isPending(String fromUri) {
        return(pendingDownloads != null
                && fromUri != null
                && pendingDownloads.contains(fromUri));
    }

    /**
     * Queues without overwrite or autoplay, returning startDownload's result.
     */
    public boolean queueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or queued. Returns
     * false for a null or empty URI, no map, or caching disabled by CachePolicy.
     */
    public boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        // Download a newly selected item
        if (currentMap != null && fromUri != null && fromUri.length()>0  ) {
            // Check if already in cache (unless overwrite is true)
            if (!overwrite && currentMap.hasCachedFile(fromUri)) {
                String toPath = currentMap.getPath(fromUri);
                if ((new File(toPath)).exists()) {
                    // The item is set READY and reported as ALREADY_IN_CACHE, and the foreground
                    // count is not touched.
                    currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    // Just report that item was already in cache instead,
                    // as if this was completed
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (CachePolicy.isCachingEnabled()) {
                // Queue download
                currentMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Make sure the directory exists
                (new File(currentMap.getDirectory())).mkdirs();
                // Set and save the generated name of downloaded file
                String filename = currentMap.generateFilename(fromUri);
                currentMap.setFilename(fromUri, filename);
                // Create the intent for queuing the download
                Intent queueIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                queueIntent.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI", fromUri);
                queueIntent.putExtra("com.mivorio.dev546104.app980555.extra.TO_PATH", currentMap.getPath(fromUri));
                queueIntent.putExtra("com.mivorio.dev546104.app980555.extra.ACCEPT_HEADER", "audio/*");
                queueIntent.putExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY", autoplay);
                // The downloader echoes this cache filename back, and the DOWNLOADED branch uses
                // it to tell current-file downloads from others.
                queueIntent.putExtra("com.mivorio.dev546104.app980555.extra.AUDIO_CACHE_FILENAME", currentFilename);
                queueIntent.putExtra("com.mivorio.dev546104.app980555.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    queueIntent.putExtra("com.mivorio.dev546104.app980555.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite, whatever overwrite value was
                // passed to this method.
                queueIntent.putExtra("com.mivorio.dev546104.app980555.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                queueIntent.putStringArrayListExtra("com.mivorio.dev546104.app980555.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Add foreground notification, counted only for a download whose end counts it down
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // LocalBroadcastManager delivers broadcasts later on the main thread, so the
                // downloader's answers cannot arrive before addPending runs.
                startService(queueIntent);
                addPending(fromUri);

                return true;
            }
        }
        return false;
    }

    /**
     * Like the setters that follow, this does nothing once onDestroy has cleared the map.
     */
    public final void setPriority(String fromUri, int priority) {
        if (currentMap != null) {
            currentMap.setPriority(fromUri, priority);
        }
    }

    public final void setPriorityAndStatus(String fromUri, int priority, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setPriorityAndStatus(fromUri, priority, state);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setStatus(fromUri, state);
        }
    }

    /** Stores where the player is to start the track. */
    public final void setPlaybackPosition(String fromUri, int position) {
        if (currentMap != null) {
            currentMap.setPlaybackPosition(fromUri, position);
        }
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * This tests map membership only. hasCachedFile is what reports whether a downloaded file is
     * recorded.
     */
    public boolean isCached(String fromUri) {
        return(currentMap != null)?currentMap.contains(fromUri) : false;
    }

    public CacheItem getCacheItem(String fromUri) {
        // When there is no map, an empty item is returned instead of null.
        return(currentMap != null)?currentMap.getItem(fromUri) : CacheItem.empty();
    }

    public boolean hasCachedFile(String fromUri) {
        return(currentMap != null)?currentMap.hasCachedFile(fromUri) : false;
    }

    public String getCachedName(String fromUri) {
        return (currentMap != null) ? currentMap.getName(fromUri) : "";
    }

    public String getCachedPath(String fromUri) {
        return(currentMap != null)?currentMap.getPath(fromUri) : "";
    }

    public String getCacheDirectory() {
        return(currentMap != null)?currentMap.getDirectory() : "";
    }

    /**
     * Only queued or downloading items get a cancel request. Any CANCELLED broadcast that follows
     * is handled by FileDownloaderReceiver. The cache filename matches what startDownload sent.
     */
    public void cancelDownload(String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length()>0  ) {
            CacheItem.CacheState status = currentMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED
                    || status == CacheItem.CacheState.DOWNLOADING) {
                // Create cancel intent for file download
                Intent cancelIntent = new Intent("com.mivorio.dev546104.app980555.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev546104.app980555.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev546104.app980555.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * An empty name is ignored. For example, moving from "a" to "b" saves "a" first.
     * switchCurrent(b, false) then reuses b's cached map, or starts a fresh one and loads b. The
     * very first choice keeps the in-memory entries instead.
     */
    public void setCurrentFile(String newFilename) {
        if (newFilename.length()>0  ) {
            if (currentMap != null) {
                if (newFilename.equals(currentFilename)) {
                    // Already have same cache
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    // First save current list to cache
                    saveCurrent();
                } else {
                    // No current file yet, so keep the current entries when switching
                    switchCurrent(newFilename, true);
                    return;
                }
            }
            switchCurrent(newFilename, false);
        }
    }

    /** Handle request to delete a cached file */
    public boolean deleteCached(final String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length()>0  ) {
            if (CachePolicy.isCachingEnabled() && currentMap.hasCachedFile(fromUri)) {
                // Check disk cache
                final String path = currentMap.getPath(fromUri);
                if (path != null && path.length() >0) {
                    // Make sure file exists
                    File file = new File(path);
                    if (file.exists()) {
                        // Run file deletion in the background to avoid delaying UI
                        (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                // The callback runs after the task finishes, possibly after
                                // onDestroy, hence the null check on currentMap.
                                if (success) {
                                    // Update cache directly, unless onDestroy has released it
                                    if (currentMap != null) {
                                        currentMap.setDownloaded(fromUri,false);
                                        currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                    }
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        })).execute(path);
                    } else {
                        // Already gone, update map
                        currentMap.setDownloaded(fromUri,false);
                        currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Used both for downloads of the current file and for results returned by AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent bmIntent = new Intent();
        bmIntent.setAction("com.mivorio.dev546104.app980555.AudioCache.broadcast.DOWNLOADED");
        bmIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bmIntent.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI", fromUri);
        bmIntent.putExtra("com.mivorio.dev546104.app980555.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(bmIntent);
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent bmIntent = new Intent();
        bmIntent.setAction("com.mivorio.dev546104.app980555.AudioCache.broadcast.ALREADY_IN_CACHE");
        bmIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bmIntent.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI", fromUri);
        bmIntent.putExtra("com.mivorio.dev546104.app980555.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(bmIntent);
    }
    /** Broadcast message about deletion of a cached file */
    final void broadcastDeleted(String key, String deletedPath) {
        Intent bmIntent = new Intent();
        bmIntent.setAction("com.mivorio.dev546104.app980555.AudioCache.broadcast.DELETED");
        bmIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bmIntent.putExtra("com.mivorio.dev546104.app980555.extra.FROM_URI", key);
        bmIntent.putExtra("com.mivorio.dev546104.app980555.extra.TO_PATH", deletedPath);
        localBroadcastManager.sendBroadcast(bmIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent bmIntent = new Intent();
        bmIntent.setAction("com.mivorio.dev546104.app980555.AudioCache.broadcast.LOADED");
        bmIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bmIntent.putExtra("com.mivorio.dev546104.app980555.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(bmIntent);
    }
    
    final void broadcastCancelled(String filename) {
        Intent bmIntent = new Intent();
        bmIntent.setAction("com.mivorio.dev546104.app980555.AudioCache.broadcast.CANCELLED");
        bmIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bmIntent.putExtra("com.mivorio.dev546104.app980555.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(bmIntent);
    }

    /**
     * Carries the text in ERROR_MESSAGE and the URI in FILE. broadcastError sends the same action
     * with only an empty FILE.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent bmIntent = new Intent();
        bmIntent.setAction("com.mivorio.dev546104.app980555.AudioCache.broadcast.ERROR");
        bmIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bmIntent.putExtra("com.mivorio.dev546104.app980555.extra.ERROR_MESSAGE", errorMessage);
        bmIntent.putExtra("com.mivorio.dev546104.app980555.extra.FILE", file);
        localBroadcastManager.sendBroadcast(bmIntent);
    }

    final void broadcastError() {
        Intent bmIntent = new Intent();
        bmIntent.setAction("com.mivorio.dev546104.app980555.AudioCache.broadcast.ERROR");
        bmIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bmIntent.putExtra("com.mivorio.dev546104.app980555.extra.FILE", "");
        localBroadcastManager.sendBroadcast(bmIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return true to force onRebind() call
        // when next client binds
        return true;
    }

    /**
     * ArraySet ignores duplicates, so a URI is held once even if both startDownload and a
     * DOWNLOADING broadcast add it.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Assigned in onCreate, so the broadcast helpers must not run before the service is created.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Built once and reused for the foreground notification and every progress update. Content
     * text set on it persists until it is set again. setOnlyAlertOnce keeps repeated updates from
     * alerting, and the channel matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =  new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
}
