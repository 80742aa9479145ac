/*
 * Runs as an IntentService, so start requests are handled one at a time on a worker thread.
 * onHandleIntent reads the named file with read and registers the new map with AudioCacheService
 * unless the service is being destroyed. It then reports the outcome as a local broadcast whose
 * action ends in the result name. read is static and is also used by AudioCacheUpdater when no map
 * is registered.
 */
package com.calrera.lagurohanikristen;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name, and broadcasts
 * LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the named file written by AudioCacheSaver into a new map.
     */
    static AudioCacheMap read(Context context, String name) throws IOException, JSONException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(name)) {
            byte[] buffer = new byte[8192];
            int count;
            // Copies until read reports no more bytes; the whole file is buffered so it can be
            // decoded as one UTF-8 string.
            while ((count = in.read(buffer)) > 0) {
                text.write(buffer, 0, count);
            }
        }
        JSONArray list = new JSONArray(text.toString("UTF-8"));
        // This map has no delete listener and uses the service's current size limit. If the file
        // lists more items than that limit, the earliest ones are evicted and their files deleted
        // while loading.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            String key = item.getString("key");
            cache.setItemPath(key, item.getString("path"));
            cache.setItemFlag(key, item.getBoolean("hasFile"));
            // Size and status are set last; the status is rebuilt from its enum name, which is how
            // AudioCacheSaver.write stores it.
            cache.setItemSizeAndStatus(key, item.getInt("size"), CacheItem.Status.valueOf(item.getString("status")));
        }
        return cache;
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.calrera.lagurohanikristen.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap cache = read(this, name);
            if (!cancelled) {
                AudioCacheService.registerCache(name, cache);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // CANCELLED replaces every other result, even when the map was registered before the flag
        // was set.
        if (cancelled) {
            result = "CANCELLED";
        }
        Intent broadcast = new Intent("com.calrera.lagurohanikristen.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calrera.lagurohanikristen.extra.FILENAME", name);
        broadcast.putExtra("com.calrera.lagurohanikristen.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.calrera.lagurohanikristen.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
