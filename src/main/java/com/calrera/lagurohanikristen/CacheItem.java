package com.calrera.lagurohanikristen;

/**
 * One track in the audio cache, keyed by its source URL.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String key;
    // Local path of the downloaded file, or empty:
    public String path = "";
    // Whether the file at path has been downloaded:
    public boolean hasFile;
    public int size;
    public Status status = Status.READY;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * Returns an item with no key, no file and the READY status.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
