package com.calrera.lagurohanikristen;

/**
 * How a download ended: which URL, where it was saved, and whether it succeeded.
 */
public class DownloadResult {

    public final String url;
    public final String path;
    public final boolean success;

    DownloadResult(String url, String path, boolean success) {
        this.url = url;
        this.path = path;
        this.success = success;
    }
}
