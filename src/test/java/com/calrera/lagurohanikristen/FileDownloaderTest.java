/*
 * Robolectric tests of FileDownloader driven by intents. request builds a download of a URL into
 * a.mp3 in the cache directory, with text/html refused. Every local broadcast is stored in got,
 * and actions() joins their last action segments, so a whole run can be compared as one string.
 * TestServer serves fixed bodies, can stall a response, and records each request's Accept header
 * in accepts. Each test checks the broadcast order, selected extras and what ends up on disk.
 */
package com.calrera.lagurohanikristen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Prefix of every extra name the downloader reads and sends.
     */
    private static final String X = "com.calrera.lagurohanikristen.extra.";
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    /**
     * The one target file every test downloads into or checks.
     */
    private final File file = new File(app.getCacheDir(), "a.mp3");
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.calrera.lagurohanikristen.FileDownloader.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent request(String url) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(X + "FROM_URI", url);
        intent.putExtra(X + "TO_PATH", file.getPath());
        // Every request marks text/html as unacceptable. The refused-type test shows that a
        // response typed "text/html; charset=UTF-8" still matches it.
        intent.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private String actions() {
        StringBuilder s = new StringBuilder();
        // A run that sent DOWNLOADING and then DOWNLOADED gives "DOWNLOADING DOWNLOADED"; no
        // broadcasts give "".
        for (Intent i : got) s.append(i.getAction().replaceAll(".*\\.", "")).append(' ');
        return s.toString().trim();
    }

    @Test
    public void downloadsWithAcceptHeaderAndProgress() throws Exception {
        byte[] body = new byte[300_000];
        // A fixed seed makes the 300,000-byte body the same on every run, so the bytes written can
        // be compared exactly.
        new Random(1).nextBytes(body);
        Intent intent = request(server.serve("/a.mp3", 200, "audio/mpeg", body));
        intent.putExtra(X + "ACCEPT_HEADER", "audio/*");
        Services.start(FileDownloader.class, intent);
        // Below the 2 MiB interval the only PROGRESS is the one at 0 bytes, sent with the total.
        assertEquals("DOWNLOADING PROGRESS DOWNLOADED", actions());
        // got.get(1) is the PROGRESS broadcast, and it carries the full length as TOTAL_BYTES.
        assertEquals(body.length, got.get(1).getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(file.getPath(), got.get(2).getStringExtra(X + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // The ACCEPT_HEADER extra is sent as the request's Accept header.
        assertEquals(Arrays.asList("audio/*"), server.accepts);
    }

    @Test
    public void refusedTypeAndHttpErrorLeaveNoFile() {
        // A 200 response with a refused type and a 404 each give DOWNLOADING then ERROR, with the
        // cause named in ERROR_MESSAGE, and neither leaves a file behind.
        Services.start(FileDownloader.class, request(server.serve("/page", 200, "text/html; charset=UTF-8", new byte[10])));
        Services.start(FileDownloader.class, request(server.serve("/gone", 404, "audio/mpeg", new byte[10])));
        assertEquals("DOWNLOADING ERROR DOWNLOADING ERROR", actions());
        assertTrue(got.get(1).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(got.get(3).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertFalse(file.exists());
    }

    @Test
    public void missingParametersGiveError() {
        // A null FROM_URI, or a removed TO_PATH, gives ERROR without DOWNLOADING, with the
        // invalid-parameters string as its message.
        Intent noFrom = request(null);
        Intent noTo = request(server.url("/a.mp3"));
        noTo.removeExtra(X + "TO_PATH");
        Services.start(FileDownloader.class, noFrom);
        Services.start(FileDownloader.class, noTo);
        assertEquals("ERROR ERROR", actions());
        for (Intent i : got) {
            assertEquals(app.getString(R.string.error_invalid_parameters), i.getStringExtra(X + "ERROR_MESSAGE"));
        }
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        String url = server.stall("/slow", requested, cancelled);
        FileDownloader service = Services.begin(FileDownloader.class, request(url));
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        Intent cancel = new Intent("com.calrera.lagurohanikristen.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(X + "FROM_URI", url);
        // The cancel is handled by the very instance running the download.
        assertSame(service, Services.begin(FileDownloader.class, cancel));
        cancelled.countDown();
        Services.idle(service);
        // The actions string is passed as the failure message, so a wrong order shows what was
        // actually sent.
        assertTrue(actions(), actions().startsWith("DOWNLOADING CANCELLED CANCELLED"));
        assertFalse(file.exists());
        // A cancel that matches no download is not taken as a download request:
        got.clear();
        // A cancel for a URL that is not being downloaded gives no broadcasts at all.
        cancel.putExtra(X + "FROM_URI", server.url("/other"));
        Services.start(FileDownloader.class, cancel);
        assertEquals("", actions());
    }

    @Test
    public void directoryTargetTakesTheNameFromTheUrl() {
        Intent intent = request(server.serve("/a.mp3", 200, "audio/mpeg", new byte[10]));
        // When TO_PATH is a directory, the file name comes from the URL's last segment, so the
        // final broadcast's TO_PATH is cacheDir/a.mp3.
        intent.putExtra(X + "TO_PATH", file.getParent());
        Services.start(FileDownloader.class, intent);
        assertEquals(file.getPath(), got.get(got.size() - 1).getStringExtra(X + "TO_PATH"));
        assertEquals(10, file.length());
    }

    @Test
    public void existingFileKeptWithoutOverwrite() throws Exception {
        Files.write(file.toPath(), new byte[]{7});
        Intent intent = request(server.serve("/a.mp3", 200, "audio/mpeg", new byte[10]));
        // With OVERWRITE false and the file already present, only DOWNLOADED is sent, no request
        // reaches the server, and the one-byte file stays unchanged.
        intent.putExtra(X + "OVERWRITE", false);
        Services.start(FileDownloader.class, intent);
        assertEquals("DOWNLOADED", actions());
        assertTrue(server.accepts.isEmpty());
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(file.toPath()));
    }
}
