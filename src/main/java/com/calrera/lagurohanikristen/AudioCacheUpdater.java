/*
 * Records one finished download in a saved cache list, on a foreground IntentService worker
 * thread. It prefers the map registered with AudioCacheService, so that map's listeners see the
 * change at once. With no map registered, it reads the file with AudioCacheLoader.read, or starts
 * an empty map if no file exists; that map is only written back, not registered.
 */
package com.calrera.lagurohanikristen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded at PATH in the cache list AUDIO_CACHE_FILENAME, the registered map or
 * else its file, saves that list, and broadcasts SAVED, ERROR or CANCELLED with the extras it was
 * given.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService:
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.calrera.lagurohanikristen.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.calrera.lagurohanikristen.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(name);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, name);
                } catch (FileNotFoundException e) {
                    // A missing file just means no list has been saved yet. Other read failures go
                    // to the outer catch, and nothing is written.
                    cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            cache.setItemPath(key, intent.getStringExtra("com.calrera.lagurohanikristen.extra.PATH"));
            cache.setItemFlag(key, true);
            // Status is set last so a status listener, told only when the status changes, finds
            // the path and flag already set.
            cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, name, cache);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        if (cancelled) {
            result = "CANCELLED";
        }
        Intent broadcast = new Intent("com.calrera.lagurohanikristen.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME
        // back with the result.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
