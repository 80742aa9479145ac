/*
 * Bridges one screen to AudioCacheService: the constructor registers a local broadcast receiver
 * and binds the service, and once it is bound the service's current file is set to this screen's
 * cache list. Each download stores its callback under its URL; requests made while unbound wait in
 * a list and start on connection. Status broadcasts are mapped to the codes below, and every
 * outcome goes through finish, which removes the callback, so each download gets one final status
 * and one result. Call release when done to unregister and unbind.
 */
package com.calrera.lagurohanikristen;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads a screen's tracks into the audio cache: binds AudioCacheService, makes the screen's
 * cache list current, starts each download and reports its statuses and result to its callback.
 */
public class Downloader {

    /**
     * Told of a download's statuses as they change (negative ones are failures), then of how it
     * ended.
     */
    public interface DownloadCallback {
        void onDownloadResult(DownloadResult result);

        void onDownloadStatus(String url, int status);
    }

    /**
     * Positive codes mean progress or success, negative ones failure; finish sets
     * DownloadResult.success from status > 0, so of its calls only STATUS_DOWNLOADED gives true.
     */
    static final int STATUS_QUEUED = 1;
    static final int STATUS_DOWNLOADING = 2;
    static final int STATUS_DOWNLOADED = 3;
    static final int STATUS_FAILED = -1;
    static final int STATUS_CANCELLED = -2;
    static final int STATUS_NOT_STARTED = -3;

    private static final String BROADCAST = "com.calrera.lagurohanikristen.AudioCache.broadcast.";
    private static final String EXTRA = "com.calrera.lagurohanikristen.extra.";

    private final Context context;
    private final String cacheFile;
    private AudioCacheHost host;
    /**
     * Keyed by URL; a second download of the same URL replaces the earlier callback, so only the
     * newest one is told.
     */
    private final Map<String, DownloadCallback> callbacks = new HashMap<>();
    // Downloads asked for before the service was bound:
    private final ArrayList<String> waiting = new ArrayList<>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            host = ((LocalBinder<AudioCacheHost>) binder).getService();
            // The current file is set first, so it is in place before any waiting download starts.
            host.setCurrentFile(cacheFile);
            for (String url : waiting) {
                start(url);
            }
            waiting.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With host null, later downloads wait again until the service reconnects, and
            // getFilePath returns an empty string.
            host = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((BROADCAST + "STATUS_CHANGE").equals(action)) {
                String url = intent.getStringExtra(EXTRA + "FILE");
                DownloadCallback callback = callbacks.get(url);
                if (callback != null) {
                    // READY and DOWNLOADED status changes fall through to the default and are
                    // ignored; completion arrives as a separate broadcast.
                    switch (CacheItem.Status.valueOf(intent.getStringExtra(EXTRA + "STATUS"))) {
                        case QUEUED:
                            callback.onDownloadStatus(url, STATUS_QUEUED);
                            break;
                        case DOWNLOADING:
                            callback.onDownloadStatus(url, STATUS_DOWNLOADING);
                            break;
                        case ERROR:
                            // ERROR and CANCELLED end the download with no path, while QUEUED and
                            // DOWNLOADING only report progress and keep the callback.
                            finish(url, null, STATUS_FAILED);
                            break;
                        case CANCELLED:
                            finish(url, null, STATUS_CANCELLED);
                            break;
                        default:
                    }
                }
            } else if (callbacks.containsKey(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                // DOWNLOADED or ALREADY_IN_CACHE:
                finish(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getStringExtra(EXTRA + "TO_PATH"), STATUS_DOWNLOADED);
            }
        }
    };

    Downloader(Context context, String cacheFile) {
        this.context = context;
        this.cacheFile = cacheFile;
        IntentFilter filter = new IntentFilter(BROADCAST + "STATUS_CHANGE");
        filter.addAction(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service is bound, so it is already listening when
        // the waiting downloads start.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        context.bindService(new Intent(context, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
    }

    void download(String url, DownloadCallback callback) {
        callbacks.put(url, callback);
        if (host == null) {
            waiting.add(url);
        } else {
            start(url);
        }
    }

    /**
     * Returns the path of the URL's downloaded file, or "" when it has none.
     */
    String getFilePath(String url) {
        return (host != null && host.hasFile(url)) ? host.getFilePath(url) : "";
    }

    void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(connection);
        host = null;
    }

    private void start(String url) {
        if (!host.startDownload(url, false, false, null)) {
            // A refusal from the service ends the download at once with STATUS_NOT_STARTED (-3)
            // and a failed result.
            finish(url, null, STATUS_NOT_STARTED);
        }
    }

    private void finish(String url, String path, int status) {
        // Removing the callback first means later broadcasts for this URL find none and are
        // dropped.
        DownloadCallback callback = callbacks.remove(url);
        callback.onDownloadStatus(url, status);
        callback.onDownloadResult(new DownloadResult(url, path, status > 0));
    }
}
