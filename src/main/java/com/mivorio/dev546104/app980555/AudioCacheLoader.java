/*
 * Runs on IntentService's worker thread, one request at a time. read builds a map of default
 * capacity from a UTF-8 file, and onHandleIntent registers that map and reports the outcome
 * through AudioCacheSaver.broadcast. AudioCacheUpdater also calls read directly when no map is
 * registered.
 */
package com.mivorio.dev546104.app980555;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's cache file named FILENAME into a new cache map, registers it under that name
 * (AudioCacheService.putCacheMap) and broadcasts LOADED, or FILE_NOT_FOUND or ERROR. The request's
 * extras, MERGE_AND_DELETE among them, are passed back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // putCacheMap is reached only when read succeeds, so a failed load registers nothing.
            AudioCacheService.putCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // The action ends in LOADED, FILE_NOT_FOUND or ERROR, and the request's extras go back
        // with it so the receiver can tell which load finished.
        AudioCacheSaver.broadcast(this, "com.mivorio.dev546104.app980555.AudioCacheLoader.broadcast." + result, intent);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        // No delete listener is set, so records trimmed while reading have their files deleted
        // without anyone being told.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            cacheMap.read(in);
        }
        return cacheMap;
    }
}
