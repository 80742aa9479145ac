/*
 * Robolectric tests of AudioCacheService against a local TestServer. Every local broadcast the
 * service sends is recorded in events as a short string such as "STATUS_CHANGE:QUEUED", and each
 * test compares that list with the expected order. The tests also check the files in the cache and
 * the cache lists saved to disk. Work is driven by calling the service directly, by delivering
 * command intents through the ServiceController, by the Services helpers and by idling the main
 * looper. setUp registers the receiver before it creates the service, so broadcasts sent during
 * creation are recorded too.
 */
package com.calrera.lagurohanikristen;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix used to build the names of actions and extras, such as P + "extra.STATUS".
     */
    private static final String P = "com.calrera.lagurohanikristen.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(P + "extra.STATUS");
            // The greedy pattern removes everything up to the last dot. For example, action
            // "...AudioCache.broadcast.STATUS_CHANGE" with status QUEUED is recorded as
            // "STATUS_CHANGE:QUEUED", and a broadcast with no status extra is recorded as its
            // action suffix alone, such as "DOWNLOADED".
            events.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? ":" + status : ""));
        }
    };
    private TestServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // FileDeleteTask runs at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new TestServer();
        IntentFilter filter = new IntentFilter();
        // A suffix missing from this list would silently drop those broadcasts from every events
        // list the tests compare.
        for (String a : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED LOADED SAVED ERROR CANCELLED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // An IntentFilter only matches an intent if the filter lists every category the intent
        // carries, so this lets broadcasts sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created only after the receiver is registered, so its first broadcasts
        // are not lost.
        create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
    }

    /**
     * Builds the service and runs its onCreate. Tests call this again after destroying the service
     * to check what a new instance reads back from disk.
     */
    private void create() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private void send(String action, String extra, String value) {
        // Delivers the action as a start command with flags 0 and start id 1. The main looper is
        // then idled, so results posted back to the main thread, such as FileDeleteTask's
        // onPostExecute, arrive before the test asserts.
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts a cached track in place for tests that need one: the server answers with 100 bytes, the
     * service queues the track, and the started services are run.
     */
    private String download(String path) throws Exception {
        String url = server.serve(path, 200, "audio/mpeg", new byte[100]);
        assertTrue(service.downloadItem(url));
        Services.runStarted();
        return url;
    }

    @Test
    public void downloadsTrackIntoCacheAndSendsAutoplay() throws Exception {
        // The whole download path: the service holds a foreground notification while the track is
        // queued and drops it afterwards. The 3000-byte file ends up under cacheDir/audio, and the
        // PendingIntent passed in is sent, so "play" is the first broadcast the app records.
        String url = server.serve("/a.mp3", 200, "audio/mpeg", new byte[3000]);
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.startDownload(url, false, true, play));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Services.runStarted();
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), events);
        assertTrue(service.hasFile(url));
        File file = new File(service.getFilePath(url));
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertEquals(3000, file.length());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void trackAlreadyInCacheIsNotRequested() throws Exception {
        String url = download("/a.mp3");
        events.clear();
        assertTrue(service.startDownload(url, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        // A track already in the cache only reports READY and ALREADY_IN_CACHE. No service is
        // started, and server.accepts still holds the single request that download made.
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), events);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, server.accepts.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // stall holds the response open: requested opens once the request reaches the server, and
        // the server answers only after the test opens cancelled. This guarantees the cancel
        // arrives while the download is still running.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        String url = server.stall("/slow.mp3", requested, cancelled);
        service.downloadItem(url);
        FileDownloader downloader = Services.begin(FileDownloader.class, shadowOf(app).getNextStartedService());
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        service.cancelDownload(url);
        // cancelDownload starts a further command, which is begun here before the stalled response
        // is released and the downloader is left to finish.
        Services.begin(FileDownloader.class, shadowOf(app).getNextStartedService());
        cancelled.countDown();
        Services.idle(downloader);
        // Only the first four events are compared; any that follow the cancel are not checked.
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE:CANCELLED"), events.subList(0, 4));
        assertFalse(service.hasFile(url));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void offlineDownloadIsRefusedAndDeleteRemovesCachedFile() throws Exception {
        String url = download("/a.mp3");
        File file = new File(service.getFilePath(url));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marking the active network as disconnected makes startDownload refuse the new track. The
        // refusal stops foreground and leaves the cached file in place.
        shadowOf(connectivity.getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        assertFalse(service.startDownload(server.url("/b.mp3"), false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(file.exists());
        shadowOf(connectivity.getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.CONNECTED);
        events.clear();
        // The DELETE command removes the file through the background delete, and send's idling of
        // the looper delivers the DELETED broadcast.
        send("DELETE", "FROM_URI", url);
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "DELETED"), events);
        assertFalse(file.exists());
        assertFalse(service.hasFile(url));
    }

    @Test
    public void savedListLoadsBackInFreshService() throws Exception {
        // Items cached before the first list is named are kept in it:
        service.setItemFlag("k", true);
        service.setCurrentFile("saved.cache");
        send("SAVE_CACHE", "FILENAME", "");
        // A change made while the save runs is still unsaved after it:
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // Because this change is made after the first save has started, the ONLY_IF_CHANGED save
        // below still has something to write.
        service.setItemSizeAndStatus("k", 42, CacheItem.Status.ERROR);
        Services.runStarted();
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 1);
        Services.runStarted();
        // Two SAVED events show that the ONLY_IF_CHANGED save was not skipped.
        assertEquals(2, Collections.frequency(events, "SAVED"));
        controller.destroy();
        AudioCacheService.registerCache("saved.cache", null);
        create();
        service.setCurrentFile("saved.cache");
        Services.runStarted();
        // The fresh service reads saved.cache back and gets both the flag set before the list was
        // named and the later size and status, so the second save wrote the late change.
        CacheItem item = service.getItem("k");
        assertTrue(item.hasFile);
        assertEquals(42, item.size);
        assertEquals(CacheItem.Status.ERROR, item.status);
    }

    @Test
    public void mergeCacheTakesOtherListAndDeletesItsFile() throws Exception {
        service.setCurrentFile("other.cache");
        service.setItemStatus("k", CacheItem.Status.ERROR);
        service.setCurrentFile("main.cache");
        service.setItemStatus("m", CacheItem.Status.ERROR);
        Services.runStarted();
        File other = app.getFileStreamPath("other.cache");
        // other.cache exists on disk by now, so the merge has a file to read and then remove.
        assertTrue(other.exists());
        service.mergeCache("other.cache");
        Services.runStarted();
        assertTrue(service.isCached("k"));
        assertTrue(service.isCached("m"));
        assertFalse(other.exists());
        // With the file gone, a second merge starts no service.
        service.mergeCache("other.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherListIsWrittenIntoIt() throws Exception {
        String url = server.serve("/a.mp3", 200, "audio/mpeg", new byte[100]);
        service.setCurrentFile("first.cache");
        service.downloadItem(url);
        service.setCurrentFile("second.cache");
        Services.runStarted();
        // The download was queued while first.cache was current, so it lands in that list and not
        // in second.cache, which is current when it finishes.
        assertFalse(service.isCached(url));
        AudioCacheService.registerCache("first.cache", null);
        service.setCurrentFile("first.cache");
        Services.runStarted();
        assertTrue(service.hasFile(url));
        assertTrue(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void fullCacheEvictsOldestItemAndItsFile() throws Exception {
        String url = download("/a.mp3");
        File file = new File(service.getFilePath(url));
        // Counting the downloaded track, this loop brings the list to exactly getMaxCacheSize()
        // items, and the file still exists.
        for (int i = 1; i < AudioCacheService.getMaxCacheSize(); i++) {
            service.setItemFlag("k" + i, false);
        }
        assertTrue(file.exists());
        // One more item goes past the limit. The oldest entry, the downloaded track, is evicted,
        // its file is deleted, and DELETED becomes the last event.
        service.setItemFlag("last", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isCached(url));
        assertFalse(file.exists());
        assertEquals("DELETED", events.get(events.size() - 1));
    }
}
