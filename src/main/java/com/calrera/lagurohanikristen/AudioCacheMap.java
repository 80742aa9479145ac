/*
 * Keeps cache items in a LinkedHashMap in insertion order, so the first entry is always the one
 * evicted. Every method that reads or changes items is synchronized on the map. All setters go
 * through itemFor, which creates a missing item and then calls evictOldest, so writing to an
 * unknown key can push out the oldest item and delete its file. Status changes go to
 * statusListener and deletions to deleteListener, both called on the caller's thread while the
 * lock is held.
 */
package com.calrera.lagurohanikristen;

import android.webkit.URLUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Cached audio items by source URL, oldest first. Past maxSize items the oldest is removed and
 * its file deleted.
 */
public class AudioCacheMap {

    /**
     * With maxSize 0, any item that itemFor or mergeFrom adds is evicted at once, so this map
     * stays empty; setters on it change an item the map no longer holds.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Folder that every map keeps its files in, set by AudioCacheService:
    static String cacheDirectory = "";

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public AudioCacheHost.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * Returns the path in the cache directory that the key's file is downloaded to.
     */
    public String getTempPath(String key) {
        // Example: a key whose hashCode is -1 and whose URL ends in /song.mp3 gives
        // ffffffff_song.mp3. The hash prefix keeps two URLs with the same file name apart unless
        // their hashes collide.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(cacheDirectory, name).getPath();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.hasFile;
    }

    /**
     * Returns the item, or an empty item if the key isn't cached.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get CacheItem.empty() instead of null, so the getters below need no null
        // check; the empty item is not added to the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getItemStatus(String key) {
        return getItem(key).status;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    public synchronized String getFileName(String key) {
        return new File(getItem(key).path).getName();
    }

    /**
     * Returns copies of the items, oldest first.
     */
    public synchronized List<CacheItem> getItems() {
        // The copies are made under the lock, so callers such as AudioCacheSaver.write and
        // mergeFrom can walk them while other threads keep changing this map.
        List<CacheItem> copies = new ArrayList<>();
        for (CacheItem item : items.values()) {
            CacheItem copy = new CacheItem(item.key);
            copy.path = item.path;
            copy.hasFile = item.hasFile;
            copy.size = item.size;
            copy.status = item.status;
            copies.add(copy);
        }
        return copies;
    }

    public synchronized void setItemPath(String key, String path) {
        itemFor(key).path = path;
    }

    public synchronized void setItemFlag(String key, boolean hasFile) {
        itemFor(key).hasFile = hasFile;
    }

    public synchronized void setItemSize(String key, int size) {
        itemFor(key).size = size;
    }

    public synchronized void setItemStatus(String key, CacheItem.Status status) {
        CacheItem item = itemFor(key);
        // Listeners are told only of real changes; setting the same status again is silent.
        if (item.status != status) {
            item.status = status;
            notifyStatus(key, status);
        }
    }

    public synchronized void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        itemFor(key).size = size;
        setItemStatus(key, status);
    }

    /**
     * Adds the other map's items to this one, replacing those with the same keys.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        for (CacheItem item : other.getItems()) {
            CacheItem.Status oldStatus = getItemStatus(item.key);
            // Putting an existing key again keeps its place in the LinkedHashMap, so a replaced
            // item keeps its age. Only new keys go to the end and can cause an eviction.
            items.put(item.key, item);
            if (oldStatus != item.status) {
                notifyStatus(item.key, item.status);
            }
            evictOldest();
        }
    }

    /**
     * Returns the key's item, adding a new one if it isn't cached.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            evictOldest();
        }
        return item;
    }

    private void evictOldest() {
        // Removes at most one item per call, which is enough because callers add one item at a
        // time.
        if (items.size() > maxSize) {
            Iterator<CacheItem> oldest = items.values().iterator();
            CacheItem item = oldest.next();
            oldest.remove();
            File file = new File(item.path);
            // Only an item with a non-empty path whose file exists is deleted and reported; the
            // entry itself is removed in every case.
            if (item.path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(item.key, item.path, deleted);
                }
            }
        }
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }
}
