/*
 * Runs as a foreground IntentService. onStartCommand puts it in the foreground before each intent
 * is queued. onHandleIntent then looks up the map registered under FILENAME and writes it with
 * write. write is static and shared with AudioCacheUpdater, notification gives both services the
 * same foreground notification, and the JSON fields written here are the ones
 * AudioCacheLoader.read expects.
 */
package com.calrera.lagurohanikristen;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the cache registered under FILENAME to that file in the app's private files, as a JSON
 * list of its items, and broadcasts SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and the updater show while in the foreground.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    /**
     * Writes the cache's items to the named file.
     */
    static void write(Context context, String name, AudioCacheMap cache) throws IOException, JSONException {
        JSONArray list = new JSONArray();
        for (CacheItem item : cache.getItems()) {
            list.put(new JSONObject()
                    .put("key", item.key)
                    .put("path", item.path)
                    .put("hasFile", item.hasFile)
                    .put("size", item.size)
                    .put("status", item.status.name()));
        }
        // MODE_PRIVATE replaces any earlier file of that name. The JSON is built before the file
        // is opened, so a JSONException leaves the old file as it was.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(list.toString().getBytes("UTF-8"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService:
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        // startForeground comes before super, so it runs for every start request, including those
        // queued while an earlier intent is still being handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.calrera.lagurohanikristen.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(name);
        // Starts as ERROR, so a name with no registered map is reported as ERROR and the file is
        // not touched.
        String result = "ERROR";
        if (cache != null) {
            try {
                write(this, name, cache);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        // CANCELLED overrides SAVED too, so the file may already be written when CANCELLED is
        // broadcast.
        if (cancelled) {
            result = "CANCELLED";
        }
        Intent broadcast = new Intent("com.calrera.lagurohanikristen.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calrera.lagurohanikristen.extra.FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
