package com.calrera.lagurohanikristen;

import android.app.PendingIntent;

/**
 * The audio cache as its clients reach it through LocalBinder.
 */
public interface AudioCacheHost {

    /**
     * Told of every status change of a cached item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setCurrentFile(String filename);

    boolean startDownload(String fromUrl, boolean forceRefresh, boolean autoplay, PendingIntent playIntent);

    boolean hasFile(String key);

    String getFilePath(String key);
}
