/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * as a local broadcast: DOWNLOADING, then PROGRESS at intervals, then DOWNLOADED, ERROR or
 * CANCELLED, each carrying the request's extras. onStartCommand sees every intent before it is
 * queued and handles CANCEL at once by setting the volatile cancelled flag and the flag on the
 * current DownloadProgressListener, which hands it back to DownloadHelper at each progress report.
 * The fromUri and timestamp fields, written for the running request, let a cancel request pick out
 * the download it targets. onCreate must run first, since every broadcast goes through
 * broadcastManager.
 */
package com.calrera.lagurohanikristen;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    LocalBroadcastManager broadcastManager;
    DownloadProgressListener progressListener;
    /**
     * Set by a matching CANCEL or by onDestroy on the main thread and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Timestamp and source of the request being handled, compared with a CANCEL's extras in
     * onStartCommand; a timestamp of 0 means the request gave none.
     */
    private volatile long timestamp;
    private volatile String fromUri;

    /**
     * Returns the target file, or null if fromUri or toPath is null or the download threw
     * IOException. A directory target gets a filename guessed from fromUri.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File file = null;
        if (fromUri != null && toPath != null) {
            file = new File(toPath);
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                // Thrown before the try below, so it produces no ERROR broadcast and propagates
                // out of onHandleIntent.
                if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                file = new File(file, filename);
            }
            // With overwrite false and an existing file nothing is downloaded and the existing
            // file is returned, so onHandleIntent still broadcasts DOWNLOADED for it.
            if (overwrite || !file.exists()) {
                // The Wi-Fi lock keeps the Wi-Fi radio active while the download runs.
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    String absPath = file.getAbsolutePath();
                    Intent intent = new Intent();
                    intent.setAction("com.calrera.lagurohanikristen.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The caller's extras go in first, so FROM_URI and TO_PATH put afterwards
                    // replace any same-named ones, and TO_PATH becomes the resolved absolute path.
                    if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
                    intent.putExtra("com.calrera.lagurohanikristen.extra.FROM_URI", fromUri);
                    intent.putExtra("com.calrera.lagurohanikristen.extra.TO_PATH", absPath);
                    broadcastManager.sendBroadcast(intent);
                    // A new listener per download, kept in a field so onStartCommand and onDestroy
                    // can set its cancelled flag from the main thread; it gets a copy of the
                    // request intent.
                    progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                    DownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                    file = null;
                } finally {
                    // Runs on success and failure alike; isHeld skips release when acquire failed.
                    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                }
            }
        }
        return file;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.calrera.lagurohanikristen.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.calrera.lagurohanikristen.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMsg, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.calrera.lagurohanikristen.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.calrera.lagurohanikristen.extra.FROM_URI", fromUri);
        intent.putExtra("com.calrera.lagurohanikristen.extra.ERROR_MESSAGE", errorMsg);
        broadcastManager.sendBroadcast(intent);
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks any running download cancelled, so its listener returns true at the next progress
        // report.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was handled in onStartCommand; it is no download request.
        if ("com.calrera.lagurohanikristen.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Stored in fields before the download starts so a CANCEL arriving meanwhile can be
        // matched against this request.
        fromUri = intent.getStringExtra("com.calrera.lagurohanikristen.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.calrera.lagurohanikristen.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.calrera.lagurohanikristen.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.calrera.lagurohanikristen.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.calrera.lagurohanikristen.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.calrera.lagurohanikristen.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked after the download returns, so a cancelled run broadcasts CANCELLED here as
            // well as the one onStartCommand already sent.
            if (cancelled) broadcastCancelled(fromUri, intent);
            else if (file != null) {
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.calrera.lagurohanikristen.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) downloadedIntent.putExtras(intent.getExtras());
                downloadedIntent.putExtra("com.calrera.lagurohanikristen.extra.FROM_URI", fromUri);
                downloadedIntent.putExtra("com.calrera.lagurohanikristen.extra.TO_PATH", file.getAbsolutePath());
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.calrera.lagurohanikristen.FileDownloader.action.CANCEL")) {
                String cancelFromUri = intent.getStringExtra("com.calrera.lagurohanikristen.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.calrera.lagurohanikristen.extra.TIMESTAMP", 0);
                // A cancel request issued before the current download started is ignored.
                boolean matchingTimestamp = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // A null FROM_URI cancels whatever is running; otherwise the URI must be non-empty
                // and equal the current one and the timestamps must match: with a running
                // timestamp of 100, cancel timestamps 0, 100 or 120 match but 90 does not.
                if (cancelFromUri == null || cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && matchingTimestamp) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        // The CANCEL intent is still passed to the superclass and queued; onHandleIntent then
        // returns early for it.
        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadProgressListener implements DownloadHelper.ProgressListener {
        /**
         * Set by the service to request cancellation and returned from every onProgress call.
         */
        boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        /**
         * Bytes between progress reports: 5% of the total, but no less than 2 MiB.
         */
        @Override
        public final int getProgressInterval() {
            // For 100 MiB (104857600 bytes) 5% is 5242880, above the floor; for 10 MiB 5% is
            // 524288, so 2097152 is used; before setTotalBytes runs totalBytes is 0, giving 2 MiB.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled no more PROGRESS broadcasts go out, and the true flag is returned to
            // DownloadHelper.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.calrera.lagurohanikristen.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
                intent.putExtra("com.calrera.lagurohanikristen.extra.FROM_URI", fromUri);
                intent.putExtra("com.calrera.lagurohanikristen.extra.PROGRESS_BYTES", progressBytes);
                // TOTAL_BYTES is whatever setTotalBytes last stored, or 0 if it has not been
                // called.
                intent.putExtra("com.calrera.lagurohanikristen.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
