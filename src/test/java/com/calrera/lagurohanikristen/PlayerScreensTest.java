/*
 * Runs the same player-screen cases once for each of five screen classes. Each class comes with
 * the names of the private fields it uses to record a failed download and to mark that track info
 * is shown. Each test serves audio from a TestServer and binds an AudioCacheService instance built
 * here into the screen. It drives started services and the main looper through Services, so
 * downloads, toasts and dialogs finish before any assertion. Results are read through the screen's
 * downloader, its track-info thread and reflective field reads.
 */
package com.calrera.lagurohanikristen;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The five player screens, each started as the launcher starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {

    /**
     * The name pattern labels each run by the screen class, the first parameter.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The second and third names differ between screens, so they are read reflectively rather
        // than through a shared accessor.
        return Arrays.asList(new Object[][] {
                {AudioplayerActivity.class, "failedItemId", "showTrackInfo"},
                {Audioplayer_1606710511_085ce39673.class, "lastErrorMessage", "showingTrackInfo"},
                {Audioplayer_1606711367_45f54d2a7f.class, "downloadSource", "showingTrackInfo"},
                {Audioplayer_1606712237_5023d80344.class, "failedDownloadUrl", "showingTrackInfo"},
                {Audioplayer_1606716969_82e8e8c845.class, "failedItemId", "showTrackInfo"}});
    }

    private final Class<? extends AudioplayerActivity> screen;
    private final String failedField;
    private final String shownField;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled with one known byte in serve, so a downloaded file can be compared byte for byte with
     * what was served.
     */
    private final byte[] audio = new byte[4096];
    private TestServer server;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<? extends AudioplayerActivity> opened;

    public PlayerScreensTest(Class<? extends AudioplayerActivity> screen, String failedField, String shownField) {
        this.screen = screen;
        this.failedField = failedField;
        this.shownField = shownField;
    }

    @Before
    public void serve() throws Exception {
        server = new TestServer();
        Arrays.fill(audio, (byte) 7);
    }

    @After
    public void stop() {
        // Their receivers would otherwise hear the next test's broadcasts.
        opened.destroy();
        // Destroying the cache service also unregisters whatever it registered, for the same
        // reason as the screen.
        cache.destroy();
        server.close();
    }

    /** Binds AudioCacheService as the host does, starts the screen, runs what it starts. */
    private AudioplayerActivity open() throws Exception {
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Hands bindService the binder of the instance built just above, so the screen talks to
        // the cache this test holds and destroys.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        opened = Robolectric.buildActivity(screen, new Intent(app, screen)).setup();
        AudioplayerActivity activity = opened.get();
        // Robolectric lists the bind among the started services: the cache is bound, not started.
        assertEquals(AudioCacheService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Runs whatever the screen started, such as its playlist manager, so the list is filled
        // before the screen is returned.
        Services.runStarted();
        return activity;
    }

    /** Opens the screen on a saved playlist of three served tracks: audio, a 404, and audio. */
    private AudioplayerActivity openServedPlaylist() throws Exception {
        // The activity is only built, not set up, to read its resource ids. Index 0 names the
        // playlist file, index 1 gives the playlist id and index 4 the titles array.
        int[] res = Robolectric.buildActivity(screen).get().playlistResources();
        Playlist playlist = new Playlist(app.getString(res[1]), "Served");
        for (int i = 0; i < 3; i++) {
            // Track 1 points at a path the server was never told to serve, so downloading it
            // fails.
            String url = i == 1 ? server.url("/missing.mp3") : server.serve("/t" + i + ".mp3", 200, "audio/mpeg", audio);
            playlist.tracks.add(new AudioItem(url, "Track " + i, "About " + i, "audio/mpeg"));
        }
        // Saving under the screen's own file name beforehand makes open() load these three tracks
        // instead of expanding the screen's resources.
        new Playlist.PlaylistLoader(playlist).save(app, app.getString(res[0]));
        return open();
    }

    private static List<String> shownTitles(AudioplayerActivity activity) {
        // getItemAtPosition reads the adapter, so titles are collected without the list having
        // been laid out.
        ListView list = activity.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add((String) list.getItemAtPosition(i));
        }
        return titles;
    }

    /** Long-presses the track and picks the context menu's entry. */
    private void pick(AudioplayerActivity activity, int position, int entry) throws Exception {
        ListView list = activity.findViewById(R.id.track_list);
        // A ListView has no child rows until it is measured and laid out; 480 by 800 gives room
        // for the three rows that getChildAt needs.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(position).performLongClick();
        // Entry 1 starts a download and entry 0 asks for track info, as the tests below use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        Services.runStarted();
        // Track info is read on its own thread; joining it ensures its result has been posted
        // before the main looper is idled.
        Thread reader = activity.trackInfoReader;
        if (reader != null) {
            reader.join();
        }
        // Delivers what the downloads and the info thread posted, so toasts, dialogs and field
        // changes are in place when pick returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheTracksExpandedFromItsResources() throws Exception {
        AudioplayerActivity activity = open();
        String[] titles = app.getResources().getStringArray(activity.playlistResources()[4]);
        assertEquals(Arrays.asList(titles), shownTitles(activity));
        // The screen saves the playlist it expanded from its resources, so the file named by index
        // 0 now exists.
        assertTrue(app.getFileStreamPath(app.getString(activity.playlistResources()[0])).exists());
    }

    @Test
    public void downloadsIntoTheCacheAndRecordsAFailure() throws Exception {
        AudioplayerActivity activity = openServedPlaylist();
        assertEquals(Arrays.asList("Track 0", "Track 1", "Track 2"), shownTitles(activity));

        pick(activity, 0, 1);
        assertEquals(app.getString(R.string.download_finished, "Track 0"), ShadowToast.getTextOfLatestToast());
        String path = activity.downloader.getFilePath(server.url("/t0.mp3"));
        // The cached file must hold exactly the 4096 bytes that were served.
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        // A successful download leaves the failure field at null.
        assertNull(ReflectionHelpers.getField(activity, failedField));

        pick(activity, 1, 1);
        assertEquals(app.getString(R.string.download_failed, "Track 1"), ShadowToast.getTextOfLatestToast());
        // After the failed download, the field holds the URL that failed.
        assertEquals(server.url("/missing.mp3"), ReflectionHelpers.getField(activity, failedField));
    }

    @Test
    public void showsTrackInfoFromMetadataOrTheItemOrFails() throws Exception {
        AudioplayerActivity activity = openServedPlaylist();
        // Downloads tracks 0 and 2 so both have cache files; track 1 stays undownloaded.
        pick(activity, 0, 1);
        pick(activity, 2, 1);
        String path = activity.downloader.getFilePath(server.url("/t0.mp3"));
        // The shadow retriever keys metadata by data source, so it is attached to the cached
        // file's path, which must match what the screen reads.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artis");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album Satu");
        // An exception registered for track 2's file makes reading its metadata fail.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(activity.downloader.getFilePath(server.url("/t2.mp3"))), new IllegalArgumentException());

        pick(activity, 0, 0);
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message is passed as the assertion text, so a failure shows what the dialog actually
        // said.
        assertTrue(info, info.contains("Title: Track 0") && info.contains("Artist: Artis") && info.contains("Album: Album Satu"));
        // The shown flag is true while the info dialog is open.
        assertTrue(ReflectionHelpers.getField(activity, shownField));

        // Not downloaded: only what the item holds.
        pick(activity, 1, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        info = shadowOf(dialog).getMessage().toString();
        assertTrue(info, info.contains("Title: Track 1") && !info.contains("Artist"));
        // Dismissing and then idling lets the dismiss callback run, which should clear the shown
        // flag.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ReflectionHelpers.getField(activity, shownField));

        pick(activity, 2, 0);
        // The metadata exception ends in the unable-to-get-track-info toast rather than a dialog.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
