package com.calrera.lagurohanikristen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service to hold a cache of downloaded audio files.
 * Saves and loads cache list to disk asynchronously.
 */
public class AudioCacheService extends Service implements AudioCacheHost {

    // Saves/loads audio caches to/from files:

    // Size given to each new AudioCacheMap:
    private static final int MAX_CACHE_SIZE = 1024;
    // Current cache name:
    private String currentCacheName = "";
    // Delete listener:
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            // A failed deletion is reported as ERROR, with a message naming the path, instead of
            // DELETED.
            if (deleted) {
                broadcastDeleted(key, path);
                return;
            }
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    // Current cache:
    private AudioCacheMap cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
    // Cache registry:
    private static Map<String, AudioCacheMap> cacheRegistry;
    // Marks the time of the last change made to the cache:
    private long lastChangeTime;
    // Marks the time that the last save was done:
    private long lastSaveTime;
    // Marks the time that the current save was started:
    private long saveStartTime;

    // Manages files saves and loads asynchronously:

    // Asynchronous save:
    private String savingFileName;
    // Asynchronous load:
    private String loadingFileName;
    // Cache file to load once the current save is done:
    private String queuedLoadName = "";

    // Downloads audio files:

    // Keeps track of the audio URLs that are being downloaded:
    private Set<String> pendingDownloads;

    // Number of times the foreground notification was started without being released:
    private int activeDownloadCount;

    // Status of cached audio items listener:
    private AudioCacheHost.StatusListener statusListener;
    // Internal status listener for audio cache:
    private AudioCacheHost.StatusListener cacheStatusListener = new AudioCacheHost.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Every status change moves lastChangeTime forward, which is what marks the cache as
            // having unsaved changes.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.calrera.lagurohanikristen.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.calrera.lagurohanikristen.extra.STATUS", status.name());
            intent.putExtra("com.calrera.lagurohanikristen.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            // The external listener is optional and is called after the broadcast has been sent.
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    // Notifications:

    // Foreground notification builder for downloads in progress:
    private NotificationCompat.Builder notificationBuilder;
    // Notification manager
    private NotificationManager notificationManager;

    /**
     * Returns the size given to each new cache.
     */
    static int getMaxCacheSize() {
        return MAX_CACHE_SIZE;
    }

    /**
     * Starts a foreground notification that a download is underway and adds 1 to
     * activeDownloadCount.
     * Each time the DOWNLOADED, CANCELLED, or ERROR events are handled in FileDownloaderReceiver,
     * 1 is subtracted from activeDownloadCount, and once it reaches zero the foreground
     * notification is stopped.
     */
    private void startForegroundNotification(Notification notification) {
        // Each call adds one, even if the service is already in the foreground. The same
        // notification id means the shown notification is replaced, not duplicated.
        activeDownloadCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Adds a URL to the set of pending downloads
     */
    private void addPendingDownload(String url) {
        // pendingDownloads is set to null whenever it empties, so it is recreated here on demand.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Returns true if the url is in the set of pending downloads
     */
    final boolean isPending(String url) {
        // Handles both a null set and a null URL.
        return (pendingDownloads != null &&
                url != null &&
                pendingDownloads.contains(url));
    }

    /**
     * Returns the cache directory path
     */
    public final String getCacheDirectory() {
        return ((cache != null) ? cache.getCacheDirectory() : "");
    }

    /**
     * Registers a cache by name, or removes it if the cache is null
     */
    public static void registerCache(String name, AudioCacheMap thisCache) {
        // Skip if name is empty:
        if (name != null && name.length() > 0) {
            // Create the registry if necessary:
            if (cacheRegistry == null) {
                // The registry is static, so registered caches outlive this service instance while
                // the process lives and can be reached by name.
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (thisCache != null) {
                    // A null cache removes the entry. A null or empty name is ignored.
                    cacheRegistry.put(name, thisCache);
                } else {
                    cacheRegistry.remove(name);
                }
            }
        }
    }

    /**
     * Returns a registered cache
     */
    public static AudioCacheMap getCache(String name) {
        // Null if name is empty:
        if (name != null && name.length() > 0 &&
                cacheRegistry != null) {
            // Returns null for an empty name, before any registration, or for an unknown name.
            return cacheRegistry.get(name);
        }
        return null;
    }

    /**
     * Marks a cache as not found in Shared Preferences.
     * @param context The context is needed to set Shared Preferences value.
     * @param name The file name of the cache
     */
    private static void markNotFound(Context context, String name) {
        if (name != null && name.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Example: the name "songs.cache" gives the key "notfound_songs.cache".
                    editor.putBoolean(CFG_PREFIX_NOT_FOUND + name, true);
                    // apply() writes asynchronously, so the flag is readable at once but may not
                    // be on disk yet.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Tells the AudioCacheSaver service to save the cache.
     */
    private void saveCache(String name, AudioCacheMap cache) {
        // Skip if name is empty, cache doesn't exist, or already saving that file:
        if (name != null && name.length() > 0 &&
                cache != null &&
                !name.equals(savingFileName)) {
            // A second request for the file already being saved is dropped until its SAVED,
            // CANCELLED or ERROR broadcast clears savingFileName. A request for another name
            // starts a new save and replaces savingFileName.
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // Register the cache first:
            registerCache(name, cache);
            saveIntent.putExtra("com.calrera.lagurohanikristen.extra.FILENAME", name);
            savingFileName = name;
            saveStartTime = System.currentTimeMillis();
            // Only the name travels in the intent, so the map must already be in the registry
            // under that name. On Android 8.0+ the saver must call startForeground() soon after it
            // starts.
            ContextCompat.startForegroundService(this, saveIntent);
         }
    }

    /**
     * Sets a named cache as the current cache.
     * If it isn't registered yet, the current cache (if shouldLoad) or a new one is registered and loaded.
     */
    private void setCurrentCache(String name, boolean shouldLoad) {
        AudioCacheMap newCache = getCache(name);
        // Create a new cache if none is registered:
        if (newCache == null) {
            // Set the new cache as current, or keep the current items if asked to:
            cache = (shouldLoad && cache != null) ? cache : new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
            // The delete listener was passed to the constructor. Only the status listener still
            // needs attaching.
            cache.statusListener = cacheStatusListener;
            // Register the new cache:
            registerCache(name, cache);
            // Load the file from storage:
            loadCache(name);
        } else {
            // Make sure the cache has the right listeners:
            newCache.deleteListener = deleteListener;
            // Both listeners are reattached because onDestroy() clears them from the map, and a
            // registered map can outlive this service instance.
            newCache.statusListener = cacheStatusListener;
            // Merge the current cache into the registered one if asked to:
            if (shouldLoad) {
                if (cache != null &&
                        newCache != cache) {
                    // Ensures that the currently loaded items are available after.
                    newCache.mergeFrom(cache);
                }
            }
            // Set the new cache as current:
            cache = newCache;
        }
        // Set after loadCache(). The loader's LOADED broadcast arrives later and is matched
        // against this name.
        currentCacheName = name;
    }

    /**
     * Tells the AudioCacheSaver service to save the cache if it has changed.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentCacheName, cache);
        }
    }

    /**
     * Tells the AudioCacheLoader service to load/refresh the file list.
     */
    final void loadCache(String name) {
        // A load already running for the same name is not started twice. loadingFileName is
        // cleared when that load ends.
        if (name != null && name.length() > 0 &&
                !name.equals(loadingFileName)
        ) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.calrera.lagurohanikristen.extra.FILENAME", name);
            loadingFileName = name;
            startService(loadIntent);
            // Starting a load that was queued consumes the queue entry.
            if (name.equals(queuedLoadName)) {
                queuedLoadName = "";
            }
        }
    }

    /**
     * Sends a broadcast with the DOWNLOADING action.
     */
    private void broadcastDownloading(String downloadUrl, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.calrera.lagurohanikristen.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrera.lagurohanikristen.extra.FROM_URI", downloadUrl);
        intent.putExtra("com.calrera.lagurohanikristen.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast with the LOADED action.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.calrera.lagurohanikristen.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrera.lagurohanikristen.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast with the CANCELLED action.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.calrera.lagurohanikristen.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrera.lagurohanikristen.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast with the DELETED action.
     */
    final void broadcastDeleted(String downloadUrl, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.calrera.lagurohanikristen.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrera.lagurohanikristen.extra.FROM_URI", downloadUrl);
        intent.putExtra("com.calrera.lagurohanikristen.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast with the DOWNLOADED action.
     */
    final void broadcastDownloaded(String downloadUrl, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.calrera.lagurohanikristen.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrera.lagurohanikristen.extra.FROM_URI", downloadUrl);
        intent.putExtra("com.calrera.lagurohanikristen.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast with the ERROR action.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.calrera.lagurohanikristen.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrera.lagurohanikristen.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast with the ERROR action and custom message.
     */
    final void broadcastErrorMessage(String key, String errMsg) {
        Intent intent = new Intent();
        intent.setAction("com.calrera.lagurohanikristen.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrera.lagurohanikristen.extra.ERROR_MESSAGE", errMsg);
        intent.putExtra("com.calrera.lagurohanikristen.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast with the ALREADY_IN_CACHE action.
     */
    private void broadcastAlreadyInCache(String downloadUrl, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.calrera.lagurohanikristen.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrera.lagurohanikristen.extra.FROM_URI", downloadUrl);
        intent.putExtra("com.calrera.lagurohanikristen.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the AudioCacheLoader service to merge a named cache into the current one and
     * delete its file, unless it was marked as not found or is the current cache.
     */
    public final void mergeCache(String filename) {
        // filename must not be null. An empty name does nothing.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean(CFG_PREFIX_NOT_FOUND + filename, false);
                }
            }
            // Names marked not found, and the current cache itself, are never merged.
            if (!notFound && !filename.equals(currentCacheName)) {
                Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
                mergeIntent.putExtra("com.calrera.lagurohanikristen.extra.FILENAME", filename);
                // With MERGE_AND_DELETE set, AudioCacheLoaderReceiver merges the current items
                // into the loaded cache, makes it current, and deletes its file.
                mergeIntent.putExtra("com.calrera.lagurohanikristen.extra.MERGE_AND_DELETE", true);
                startService(mergeIntent);
            }
        }
    }

    /**
     * Sets the current cache by its file name.
     */
    public final void setCurrentFile(String filename) {
        // Skip if filename is empty:
        if (filename.length() > 0) {
            // Save the current cache if there is one:
            if (cache != null) {
                // Skip if already loaded:
                if (filename.equals(currentCacheName)) {
                    return;
                }
                // With no named cache yet, the unnamed items are merged into the target cache
                // rather than saved under an empty name.
                if (currentCacheName == null || currentCacheName.length() <= 0) {
                    // No named cache yet, so keep the current items:
                    setCurrentCache(filename, true);
                    return;
                }
                // Registered under the old name so it can be found again if the service switches
                // back, and saved before the switch.
                registerCache(currentCacheName, cache);
                saveCurrentCache(currentCacheName);
            }
            // Load the specified cache if it's been saved before:
            setCurrentCache(filename, false);
        }
    }

    /**
     * Given an item URL, check if it has a downloaded file attached to it
     */
    public final boolean hasFile(String key) {
        return (cache != null && cache.hasFile(key));
    }

    /**
     * Get local path to cache file associated with the given
     * source file URL or empty string
     */
    public final String getFilePath(String key) {
        return ((cache != null) ? cache.getFilePath(key) : "");
    }

    public final String getFileName(String key) {
        return ((cache != null) ? cache.getFileName(key) : "");
    }

    /**
     * Checks if a URL is already in the cache
     */
    public final boolean isCached(String key) {
        return (cache != null && cache.hasItem(key));
    }

    /**
     * Gets an item info by key (its URL), or an empty item if there's no cache
     */
    public final CacheItem getItem(String key) {
        return ((cache != null) ? cache.getItem(key) : CacheItem.empty());
    }

    /**
     * Deletes the downloaded file of a cached item.
     */
    public final boolean deleteItem(String fromUrl) {
        // Skip if cache and/or URL is empty, or the item has no file:
        if (cache != null && fromUrl != null && fromUrl.length() > 0 &&
                cache.hasFile(fromUrl)) {
            // Delete the file if found:
            final String localPath = cache.getFilePath(fromUrl);
            // The method returns true once the item is found with a file, before any deletion
            // finishes, and the outcome arrives as a DELETED or ERROR broadcast.
            if (localPath != null && localPath.length() > 0) {
                File localFile = new File(localPath);
                if (localFile.exists()) {
                    // The deletion runs in FileDeleteTask, and the flag and READY status are reset
                    // only if it succeeds. A file already missing is cleared without a broadcast.
                    FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            if (result) {
                                cache.setItemFlag(fromUrl, false);
                                cache.setItemStatus(fromUrl, CacheItem.Status.READY);
                                broadcastDeleted(fromUrl, localPath);
                            } else {
                                broadcastErrorMessage(fromUrl,
                                        getString(R.string.unable_to_delete_file, localPath));
                            }
                        }
                    });
                    fdt.execute(localPath);
                } else {
                    // Local file not found.  Remove reference to it.
                    cache.setItemFlag(fromUrl, false);
                    cache.setItemStatus(fromUrl, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Download an audio file with FileDownloader, without overwriting or autoplay.
     * @param fromUrl The URL of the audio file to download.
     */
    public final boolean downloadItem(String fromUrl) {
        return startDownload(fromUrl, false, false, null);
    }

    /**
     * Download an audio file with FileDownloader.
     * @param fromUrl The URL of the audio file to download.
     * @param forceRefresh Always download even if it's already in the cache
     * @param autoplay Whether to start playing as soon as the download is finished.
     * @param playIntent If autoplay is true, a PendingIntent that is sent once the download
     *                    is done.
     */
    public final boolean startDownload(
            String fromUrl, boolean forceRefresh, boolean autoplay, PendingIntent playIntent
    ){
        // Entirely skip if it's already pending:
        if (isPending(fromUrl)) {
            // Returning here, before the notification is started, keeps a repeated request from
            // adding to activeDownloadCount.
            return true;
        }
        // Skip if cache and/or remote URL is empty:
        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            // forceRefresh treats the item as having no file, so an existing download is fetched
            // again.
            boolean hasFile = (!forceRefresh) && cache.hasFile(fromUrl);
            String localPath = (hasFile)
                    ? cache.getFilePath(fromUrl)
                    : "";
            // An item flagged as having a file whose file is missing on disk falls through and is
            // downloaded again.
            if (hasFile && !localPath.isEmpty()) {
                File localFile = new File(localPath);
                if (localFile.exists()) {
                    // Changed the status to ready in case it's not marked as such.
                    cache.setItemStatus(fromUrl, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUrl, localPath);
                    return true;
                }
            }
            // When offline nothing is queued and false is returned. The same happens for an empty
            // URL or a missing cache.
            if (ConnectivityHelper.isOnline()) {
                // Start a foreground service with an indeterminate download progress message:
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                cache.setItemStatus(fromUrl, CacheItem.Status.QUEUED);
                // Create the cache directory if necessary:
                new File(cache.getCacheDirectory()).mkdirs();
                // Set a temporary local path to indicate while downloading:
                localPath = cache.getTempPath(fromUrl);
                // The temporary path is stored before the intent is built, so the TO_PATH extra
                // read back through cache.getFilePath() below is that temporary path.
                cache.setItemPath(fromUrl, localPath);
                // Disallowed MIME types:
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                // Start downloading the file:
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.calrera.lagurohanikristen.extra.FROM_URI", fromUrl);
                downloadIntent.putExtra("com.calrera.lagurohanikristen.extra.TO_PATH", cache.getFilePath(fromUrl));
                downloadIntent.putExtra("com.calrera.lagurohanikristen.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.calrera.lagurohanikristen.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.calrera.lagurohanikristen.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                downloadIntent.putExtra("com.calrera.lagurohanikristen.extra.TIMESTAMP", System.currentTimeMillis());
                // If a playback intent has been provided, we need to add it:
                if (playIntent != null) {
                    downloadIntent.putExtra("com.calrera.lagurohanikristen.extra.AUTOPLAY_INTENT", playIntent);
                }
                // OVERWRITE is always false here. forceRefresh only skips the in-cache check
                // above.
                downloadIntent.putExtra("com.calrera.lagurohanikristen.extra.OVERWRITE", false);
                downloadIntent.putStringArrayListExtra("com.calrera.lagurohanikristen.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloadIntent);
                // Added only after the downloader has been started. The DOWNLOADING broadcast adds
                // the key again, and the set ignores the duplicate.
                addPendingDownload(fromUrl);
                return true;
            }
        }
        return false;
    }

    /**
     * Cancel a download.
     * Pass in the URL of the file whose download should be cancelled.
     */
    public final void cancelDownload(String fromUrl) {
        // Skip if cache and/or URL is empty:
        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            // Cancel only if the download is still queued or running:
            CacheItem.Status fileStatus = cache.getItemStatus(fromUrl);
            // Other statuses have nothing to cancel, so no intent is sent.
            if (fileStatus == CacheItem.Status.QUEUED
                    || fileStatus == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.calrera.lagurohanikristen.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra("com.calrera.lagurohanikristen.extra.FROM_URI", fromUrl);
                cancelIntent.putExtra("com.calrera.lagurohanikristen.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.calrera.lagurohanikristen.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Sets an item in the cache to a specific size.
     */
    public final void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setItemSize(key, size);
        }
    }

    /**
     * Sets an item in the cache to a specific size and status.
     */
    public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemSizeAndStatus(key, size, status);
        }
    }

    /**
     * Manually change the status of an item in the cache.
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatus(key, status);
        }
    }

    /**
     * Sets an item's has-file flag in the cache:
     */
    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setItemFlag(key, flag);
        }
    }

    /**
     * Returns true or false depending on whether there are unsaved changes.
     */
    private boolean hasUnsavedChanges() {
        // Compares millisecond timestamps. lastChangeTime is set on every status change and after
        // loads and merges. lastSaveTime is set to the save's start time only when a SAVED
        // broadcast arrives for savingFileName.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves the current cache under the given file name.
     * The save will happen in the AudioCacheSaver service, and a broadcast will be sent upon completion.
     */
    private void saveCurrentCache(String name) {
        saveCache(name, cache);
    }

    /**
     * Manages notifications for file downloads.
     * @return The shared builder for the download notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id "audio_cache" must match the channel created in onCreate() for
            // Android 8.0+.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        // The builder is created once and shared, so text and progress set on it carry over to
        // later notifications. startDownload() resets the text to empty.
        return notificationBuilder;
    }

    private static final String CFG_PREFIX_NOT_FOUND = "notfound_";
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder holding this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.cacheDirectory = new File(getCacheDir(), "audio").getPath();
        ConnectivityHelper.context = getApplicationContext();
        // Create a Notification Channel for Android 8.0+
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Recreating an existing channel with the same id is allowed, so this runs on every
        // onCreate().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    channelName,
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            // Download notifications should be silent:
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map, or the shared AudioCacheMap.EMPTY, with a map of its own before
        // the status listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
        }
        cache.statusListener = cacheStatusListener;
        // Set the file downloader receiver:
        if (downloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.calrera.lagurohanikristen.FileDownloader.broadcast.DOWNLOADED");
            // Filter additional actions:
            fileDownloaderFilter.addAction("com.calrera.lagurohanikristen.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction("com.calrera.lagurohanikristen.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.calrera.lagurohanikristen.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.calrera.lagurohanikristen.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, fileDownloaderFilter);
            }
        }
        // Set the receiver that listens for when the cache is done saving:
        if (saverReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.calrera.lagurohanikristen.AudioCacheSaver.broadcast.SAVED");
            cacheFilter.addAction("com.calrera.lagurohanikristen.AudioCacheSaver.broadcast.CANCELLED");
            cacheFilter.addAction("com.calrera.lagurohanikristen.AudioCacheSaver.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, cacheFilter);
                // Cleared when the saver receiver is registered, so no save is considered in
                // progress.
                savingFileName = "";
            }
        }
        // Set the receiver that listens for when the cache is done loading:
        if (loaderReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.calrera.lagurohanikristen.AudioCacheLoader.broadcast.LOADED");
            cacheFilter.addAction("com.calrera.lagurohanikristen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            cacheFilter.addAction("com.calrera.lagurohanikristen.AudioCacheLoader.broadcast.CANCELLED");
            cacheFilter.addAction("com.calrera.lagurohanikristen.AudioCacheLoader.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, cacheFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.calrera.lagurohanikristen.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.calrera.lagurohanikristen.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.calrera.lagurohanikristen.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            // Receivers are unregistered before the cache is saved and set to null, so no handler
            // runs against a null cache.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the cache if changed:
        saveIfChanged();
        // Remove listeners so that remaining references to the cache don't call back
        // into this service:
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // intent and its action must be non-null. START_NOT_STICKY below means the system won't
        // restart the service with a null intent after killing it.
        action = intent.getAction();
        // --------------- AudioCache Actions ---------------
        if (!action.equals("com.calrera.lagurohanikristen.AudioCache.action.START")) {
            // START only brings the service up. Every other known action is handled here, and
            // unknown actions are ignored.
            if (action.equals("com.calrera.lagurohanikristen.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.calrera.lagurohanikristen.extra.FILENAME");
                if ((filename == null || filename.length() == 0) &&
                        currentCacheName != null &&
                        currentCacheName.length() > 0) {
                    // An empty FILENAME falls back to the current cache name. If both are empty,
                    // saveCache() does nothing.
                    filename = currentCacheName;
                }
                // Save only if there are changes if asked to:
                boolean shouldSave = true;
                if (intent.getBooleanExtra("com.calrera.lagurohanikristen.extra.ONLY_IF_CHANGED", false)) {
                    shouldSave = hasUnsavedChanges();
                }
                if (shouldSave) {
                    saveCurrentCache(filename);
                }
            } else if (action.equals("com.calrera.lagurohanikristen.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.calrera.lagurohanikristen.extra.FILENAME");
                if ((filename == null || filename.length() == 0) &&
                        currentCacheName != null &&
                        currentCacheName.length() > 0) {
                    filename = currentCacheName;
                }
                loadCache(filename);
            } else if (action.equals("com.calrera.lagurohanikristen.AudioCache.action.SET_ITEM")) {
                // Nothing to do:
            } else if (action.equals("com.calrera.lagurohanikristen.AudioCache.action.DOWNLOAD")) {
                startDownload(
                        intent.getStringExtra("com.calrera.lagurohanikristen.extra.FROM_URI"),
                        intent.getBooleanExtra("com.calrera.lagurohanikristen.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.calrera.lagurohanikristen.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.calrera.lagurohanikristen.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.calrera.lagurohanikristen.AudioCache.action.DELETE")) {
                deleteItem(intent.getStringExtra("com.calrera.lagurohanikristen.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind() when clients bind again after all of
        // them have unbound.
        return true;
    }

    /**
     * FileDownloaderReceiver receives intents from FileDownloader, keeping track of download status.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Check whether the intent is for the currently loaded cache:
            boolean isCurrentCache = false;
            String intentFile = intent.getStringExtra("com.calrera.lagurohanikristen.extra.AUDIO_CACHE_FILENAME");
            // isCurrentCache is false when the extra is missing. The handlers below still act on
            // keys that are present in the current cache.
            if (intentFile != null && intentFile.equals(currentCacheName)) {
                isCurrentCache = true;
            }
            // --------------- Update Downloading Status ---------------
            if ("com.calrera.lagurohanikristen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.calrera.lagurohanikristen.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0) {
                    // Make sure it's present in the cache first:
                    if (isCurrentCache || cache.hasItem(downloadUrl)) {
                        String localPath = intent.getStringExtra("com.calrera.lagurohanikristen.extra.TO_PATH");
                        cache.setItemStatus(downloadUrl, CacheItem.Status.DOWNLOADING);
                        // Re-adding the key keeps it pending even if it was missing from the set.
                        addPendingDownload(downloadUrl);
                        broadcastDownloading(downloadUrl, localPath);
                    }
                }
            }
            // --------------- Update Downloaded Status ---------------
            if ("com.calrera.lagurohanikristen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.calrera.lagurohanikristen.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0) {
                    // Update it only if present:
                    if (isCurrentCache || cache.hasItem(downloadUrl)) {
                        String localPath = intent.getStringExtra("com.calrera.lagurohanikristen.extra.TO_PATH");
                        cache.setItemFlag(downloadUrl, true);
                        cache.setItemStatus(downloadUrl, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.calrera.lagurohanikristen.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // Playback starts only after the item is flagged and marked
                            // DOWNLOADED. A cancelled PendingIntent is ignored.
                            PendingIntent playIntent = intent.getParcelableExtra("com.calrera.lagurohanikristen.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the key is removed from pendingDownloads below, because
                        // isPending() turns false once the key is gone. Removing it here also
                        // means the AudioCacheUpdater SAVED handler finds the key no longer
                        // pending and doesn't count the same download a second time.
                        boolean changeCount = (isCurrentCache || isPending(downloadUrl));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(downloadUrl, localPath);
                        if (changeCount) {
                            activeDownloadCount -= 1;
                            // The count is clamped at zero, so extra terminal events can't drive
                            // it negative. At zero the cache is saved if changed, then
                            // stopForeground(true) ends the foreground state and removes the
                            // download notification.
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                // Save the cache if changed.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache's file name is also written into that
                    // named list through AudioCacheUpdater, because that list isn't the current
                    // cache.
                    if (!isCurrentCache) {
                        String localPath = intent.getStringExtra("com.calrera.lagurohanikristen.extra.TO_PATH");
                        if (intentFile != null && !intentFile.isEmpty() &&
                                downloadUrl != null && !downloadUrl.isEmpty() &&
                                localPath != null && !localPath.isEmpty()
                        ) {
                            // Start an AudioCacheUpdater service to add this file to the named list:
                            Intent updateIntent = new Intent("com.calrera.lagurohanikristen.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras are copied, including AUTOPLAY and
                                // AUTOPLAY_INTENT, so the updater's SAVED broadcast can still
                                // start playback. The three extras set below override any copies
                                // with the values checked above.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            // Ensure the filename and path are set:
                            updateIntent.putExtra("com.calrera.lagurohanikristen.extra.AUDIO_CACHE_FILENAME", intentFile);
                            updateIntent.putExtra("com.calrera.lagurohanikristen.extra.KEY", downloadUrl);
                            updateIntent.putExtra("com.calrera.lagurohanikristen.extra.PATH", localPath);
                            // On Android 8.0+ a service started this way must call
                            // startForeground() soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // --------------- Update Download Progress ---------------
            else if ("com.calrera.lagurohanikristen.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.calrera.lagurohanikristen.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0) {
                    // Show it only if present in the current or loaded cache:
                    if (isCurrentCache || cache.hasItem(downloadUrl)) {
                        // Both values default to 0 when the extras are absent.
                        long progress = intent.getLongExtra("com.calrera.lagurohanikristen.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.calrera.lagurohanikristen.extra.TOTAL_BYTES", 0);
                        String filename = "";
                        String localPath = intent.getStringExtra("com.calrera.lagurohanikristen.extra.TO_PATH");
                        if (localPath != null) {
                            filename = localPath;
                            // Remove the path to the file and keep only the filename.
                            int slashPoint = filename.lastIndexOf('/');
                            if (slashPoint < 0) {
                                slashPoint = filename.lastIndexOf('\\');
                            }
                            if (slashPoint >= 0) {
                                filename = filename.substring(slashPoint + 1);
                            }
                        }
                        Notification progressNotification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // Uses the same id as the foreground notification, so this replaces its
                        // content rather than adding a second notification.
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            }
            // --------------- Reset Download Not Ready ---------------
            else if ("com.calrera.lagurohanikristen.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.calrera.lagurohanikristen.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0) {
                    if (isCurrentCache || cache.hasItem(downloadUrl)) {
                        cache.setItemStatus(downloadUrl, CacheItem.Status.CANCELLED);
                        // Make sure it's still pending:
                        if (isCurrentCache || isPending(downloadUrl)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(downloadUrl);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount -= 1;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                // Save the cache if changed.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // --------------- Alert Download Error ---------------
            else if ("com.calrera.lagurohanikristen.FileDownloader.broadcast.ERROR".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.calrera.lagurohanikristen.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0) {
                    if (isCurrentCache || cache.hasItem(downloadUrl)) {
                        cache.setItemStatus(downloadUrl, CacheItem.Status.ERROR);
                        // Broadcast the error.
                        String errMsg = intent.getStringExtra("com.calrera.lagurohanikristen.extra.ERROR_MESSAGE");
                        if (errMsg != null && errMsg.length() > 0) {
                            broadcastErrorMessage(downloadUrl, errMsg);
                        } else {
                            broadcastError();
                        }
                        // Make sure it's still pending:
                        if (isCurrentCache || isPending(downloadUrl)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(downloadUrl);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount -= 1;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                // Save the cache if changed.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Receives broadcasted intents from AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache has been saved:
            if ("com.calrera.lagurohanikristen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.calrera.lagurohanikristen.extra.FILENAME");
                // Broadcasts for any file other than the one this instance asked to save are
                // ignored.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime forward, so after CANCELLED or
                    // ERROR hasUnsavedChanges() stays true and the next save still runs. It moves
                    // to the time the save started. Example: a change at 1000 ms and a save
                    // started at 1500 ms give false, and a change at 2000 ms, even while that save
                    // is still running, makes it true again.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.calrera.lagurohanikristen.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.calrera.lagurohanikristen.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // A load queued behind this save starts once the save has ended, whatever its
                    // outcome.
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
                // The current save was cancelled:
            } else if ("com.calrera.lagurohanikristen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.calrera.lagurohanikristen.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
                // If the save gave an error:
            } else if ("com.calrera.lagurohanikristen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.calrera.lagurohanikristen.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }

    }

    /**
     * Receives broadcasted intents from AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loading was successful:
            if ("com.calrera.lagurohanikristen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.calrera.lagurohanikristen.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean removedCache = false;
                    // If this is set to true, the loaded cache is merged with the current
                    // one and its file is deleted:
                    boolean deleteOldCache = intent.getBooleanExtra("com.calrera.lagurohanikristen.extra.MERGE_AND_DELETE", false);
                    if (deleteOldCache) {
                        // Ignore if the named cache is already loaded:
                        if (fileName.length() > 0 && !fileName.equals(currentCacheName)) {
                            AudioCacheMap namedCache = getCache(fileName);
                            if (namedCache != null) {
                                // Attach this service's listeners:
                                if (namedCache != null) {
                                    namedCache.deleteListener = deleteListener;
                                    namedCache.statusListener = cacheStatusListener;
                                    // Don't merge into itself:
                                    if (namedCache != cache && cache != null) {
                                        // Merge the current items into the named cache:
                                        namedCache.mergeFrom(cache);
                                    }
                                    // The merged named map becomes the current cache but is
                                    // registered under the current name, not fileName. The
                                    // fileName entry and its file are removed below, so the loaded
                                    // items live on only as part of the current cache.
                                    cache = namedCache;
                                    registerCache(currentCacheName, cache);
                                }
                                // Now that merge should be complete, delete the cache file.
                                File namedCacheFile = getFileStreamPath(fileName);
                                // getFileStreamPath() resolves the name inside the app's private
                                // files directory.
                                String filePath = namedCacheFile.getAbsolutePath();
                                if (namedCacheFile.exists()) {
                                    FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                            // The items were already merged in memory, so the
                                            // result doesn't matter.
                                        }
                                    });
                                    fdt.execute(filePath);
                                }
                                // Recorded so that later mergeCache() calls for this name are
                                // skipped instead of loading the deleted file again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }
                                removedCache = true;
                            }
                        }
                        if (removedCache) {
                            // Set hasUnsavedChanges() to return true so that the
                            // merged data gets saved:
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is applied only if it is for the current cache. Results for
                        // a name that is no longer current are dropped.
                        if (fileName.equals(currentCacheName)) {
                            // Finds the map registered under this name and, if it is a different
                            // object from the current map, merges the current items into it before
                            // making it current.
                            setCurrentCache(fileName, true);
                            if (fileName.equals(queuedLoadName)) {
                                queuedLoadName = "";
                            }
                            // Marked as changed so the next saveIfChanged() writes the combined
                            // items back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
                // The current load was cancelled:
            } else if ("com.calrera.lagurohanikristen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.calrera.lagurohanikristen.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                // Current cache not found:
            } else if ("com.calrera.lagurohanikristen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.calrera.lagurohanikristen.extra.FILENAME");
                boolean deleteOldCache = intent.getBooleanExtra("com.calrera.lagurohanikristen.extra.MERGE_AND_DELETE", false);
                if (deleteOldCache) {
                    // A missing merge source is remembered as not found, and no error is broadcast
                    // for it.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                // File loading error:
            } else if ("com.calrera.lagurohanikristen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.calrera.lagurohanikristen.extra.FILENAME");
                boolean deleteOldCache = intent.getBooleanExtra("com.calrera.lagurohanikristen.extra.MERGE_AND_DELETE", false);
                // Errors while merging another cache are not reported. Only the cache being loaded
                // as current raises ERROR.
                if (!deleteOldCache) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Receives broadcasted intents from AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calrera.lagurohanikristen.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.calrera.lagurohanikristen.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.calrera.lagurohanikristen.extra.PATH");
                    // Check if we need to send an autoplay intent:
                    boolean autoplay = intent.getBooleanExtra("com.calrera.lagurohanikristen.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.calrera.lagurohanikristen.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only keys still pending change the count. A key already removed by the
                    // FileDownloaderReceiver DOWNLOADED handler only gets the DOWNLOADED
                    // broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Also decrement the active download count:
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.calrera.lagurohanikristen.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.calrera.lagurohanikristen.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.calrera.lagurohanikristen.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.calrera.lagurohanikristen.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

}
