/*
 * Drives five playlist manager services through the same load, expand, save and cancel cases. One
 * Manager record per class adapts their differently named static methods. Each case starts a
 * manager with explicit intents via Services and collects the local broadcasts it sends as short
 * strings. It then checks those broadcasts, the manager's static current playlist and the status
 * the manager stored in its preferences. The current playlist is cleared before every test, and
 * files named after each manager's class keep the managers from reading one another's output.
 */
package com.calrera.lagurohanikristen;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** Runs the same cases against each of the five playlist managers, as started services. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extras use this one key prefix for all five managers, while actions and broadcast names use
     * each manager's own prefix.
     */
    private static final String EXTRA = "com.calrera.lagurohanikristen.PlaylistManager.extra.";

    /**
     * The managers name the same operations differently, for example getPrefix or getActionPrefix,
     * and loadIntent or createLoadIntent. The method references map them onto one shape, so each
     * test is a single loop.
     */
    private record Manager(Class<? extends Service> type, String prefix, BiFunction<Context, String, Intent> loadIntent,
                           Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                           Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> loading,
                           Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding) {
    }

    private static final Manager[] MANAGERS = {
        new Manager(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getActionPrefix(),
                AudioplayerPlaylistManager::loadIntent, AudioplayerPlaylistManager::getCurrentPlaylist,
                AudioplayerPlaylistManager::setCurrentPlaylist, AudioplayerPlaylistManager::readStatus,
                AudioplayerPlaylistManager::isLoadingOrExpanding, AudioplayerPlaylistManager::isSavingOrExpanding,
                AudioplayerPlaylistManager::isExpanding),
        new Manager(Audioplayer_1606708436_43dac60f87_PlaylistManager.class,
                Audioplayer_1606708436_43dac60f87_PlaylistManager.getActionPrefix(),
                Audioplayer_1606708436_43dac60f87_PlaylistManager::createLoadIntent,
                Audioplayer_1606708436_43dac60f87_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1606708436_43dac60f87_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1606708436_43dac60f87_PlaylistManager::getStatus,
                Audioplayer_1606708436_43dac60f87_PlaylistManager::isLoading,
                Audioplayer_1606708436_43dac60f87_PlaylistManager::isSaving,
                Audioplayer_1606708436_43dac60f87_PlaylistManager::isExpanding),
        new Manager(Audioplayer_1606710511_085ce39673_PlaylistManager.class,
                Audioplayer_1606710511_085ce39673_PlaylistManager.getPrefix(),
                Audioplayer_1606710511_085ce39673_PlaylistManager::createLoadIntent,
                Audioplayer_1606710511_085ce39673_PlaylistManager::getLoadedPlaylist,
                Audioplayer_1606710511_085ce39673_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1606710511_085ce39673_PlaylistManager::readStatus,
                Audioplayer_1606710511_085ce39673_PlaylistManager::isLoading,
                Audioplayer_1606710511_085ce39673_PlaylistManager::isSaving,
                Audioplayer_1606710511_085ce39673_PlaylistManager::isExpanding),
        new Manager(Audioplayer_1606711367_45f54d2a7f_PlaylistManager.class,
                Audioplayer_1606711367_45f54d2a7f_PlaylistManager.getActionPrefix(),
                Audioplayer_1606711367_45f54d2a7f_PlaylistManager::createLoadIntent,
                Audioplayer_1606711367_45f54d2a7f_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1606711367_45f54d2a7f_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1606711367_45f54d2a7f_PlaylistManager::readStatus,
                Audioplayer_1606711367_45f54d2a7f_PlaylistManager::isLoadingOrExpanding,
                Audioplayer_1606711367_45f54d2a7f_PlaylistManager::isSavingOrExpanding,
                Audioplayer_1606711367_45f54d2a7f_PlaylistManager::isExpanding),
        new Manager(Audioplayer_1606716969_82e8e8c845_PlaylistManager.class,
                Audioplayer_1606716969_82e8e8c845_PlaylistManager.getPrefix(),
                Audioplayer_1606716969_82e8e8c845_PlaylistManager::createLoadIntent,
                Audioplayer_1606716969_82e8e8c845_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1606716969_82e8e8c845_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1606716969_82e8e8c845_PlaylistManager::getStatus,
                Audioplayer_1606716969_82e8e8c845_PlaylistManager::isLoadingOrExpanding,
                Audioplayer_1606716969_82e8e8c845_PlaylistManager::isSavingOrExpanding,
                Audioplayer_1606716969_82e8e8c845_PlaylistManager::isExpanding),
    };

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (Manager m : MANAGERS) {
            // The current playlist is static on each manager, so it is cleared here or a playlist
            // set by one test would be seen by the next.
            m.setCurrent.accept(null);
        }
    }

    private Playlist playlist() {
        // Sets the same header fields that expansion should produce from the audioplayer arrays,
        // so describe can compare the header and the tracks together.
        final Playlist playlist = new Playlist(app.getString(R.string.audioplayer_playlist_id),
                app.getString(R.string.audioplayer_playlist_name));
        playlist.urlPrefix = app.getString(R.string.audio_url_prefix);
        playlist.audioType = "audio/mpeg";
        playlist.imageType = "image/png";
        playlist.baseName = "audioplayer";
        return playlist;
    }

    private Intent intent(Manager m, String action, String filename) {
        // An explicit intent: action is prefix + "action." + name, aimed at the manager class,
        // with the file name in the FILENAME extra (null for CANCEL).
        return new Intent(m.prefix + "action." + action, null, app, m.type).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(Manager m, String filename) {
        // Supplies the four audioplayer arrays and asks for a save afterwards, which is why a
        // successful expand broadcasts PLAYLIST_EXPANDED followed by PLAYLIST_SAVED.
        return intent(m, "EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the manager with the intents; returns its broadcasts as "NAME [STATUS] [PLAYLIST_ID]". */
    private List<String> run(Manager m, Intent... intents) {
        final List<String> events = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        // Adds the default category so broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(m.prefix + "broadcast." + name);
        }
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the broadcast prefix and appends STATUS, then PLAYLIST_ID, when present.
                // For example, ERROR with status CANCELLED_EXPANDING and id audioplayer becomes
                // "ERROR CANCELLED_EXPANDING audioplayer".
                String event = intent.getAction().substring((m.prefix + "broadcast.").length());
                for (String extra : new String[] {"STATUS", "PLAYLIST_ID"}) {
                    if (intent.hasExtra(EXTRA + extra)) {
                        event += " " + intent.getStringExtra(EXTRA + extra);
                    }
                }
                events.add(event);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Services.start idles the worker and the main looper, so every broadcast has arrived
        // before the receiver is removed on the next line.
        Services.start(m.type, intents);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return events;
    }

    private static String describe(Playlist p) {
        // Flattens each field joined by "|", one line per track, so two playlists compare by value
        // and a mismatch prints readably.
        final StringBuilder s = new StringBuilder(String.join("|", p.id, p.name, p.urlPrefix, p.audioType, p.imageType, p.baseName));
        for (AudioItem track : p.tracks) {
            s.append('\n').append(String.join("|", track.url, track.title, track.description, track.trackType));
        }
        return s.toString();
    }

    private void write(String filename, String text) throws IOException {
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void expandSavesTracksFromArraysAndLoadReadsThemBack() {
        final Playlist expected = playlist();
        final String[] files = app.getResources().getStringArray(R.array.audioplayer_files);
        // The expected track i combines the URL prefix and the file name with entry i of the
        // titles, descriptions and track types arrays, so all four arrays must be at least as long
        // as files.
        for (int i = 0; i < files.length; i++) {
            expected.tracks.add(new AudioItem(expected.urlPrefix + files[i],
                    app.getResources().getStringArray(R.array.audioplayer_titles)[i],
                    app.getResources().getStringArray(R.array.audioplayer_descriptions)[i],
                    app.getResources().getStringArray(R.array.audioplayer_track_types)[i]));
        }
        for (Manager m : MANAGERS) {
            final Playlist playlist = playlist();
            // Expansion fills the current playlist, so it must be set first;
            // saveWritesCurrentPlaylistAndFailsWithoutOne shows expand failing without one.
            m.setCurrent.accept(playlist);
            final String file = m.type.getSimpleName();
            assertEquals(List.of("PLAYLIST_EXPANDED audioplayer", "PLAYLIST_SAVED"), run(m, expand(m, file)));
            assertEquals(describe(expected), describe(m.current.get()));
            // The manager also publishes the same playlist object to AudioService, not a copy.
            assertSame(m.current.get(), AudioService.expandedPlaylist);

            // Clearing the current playlist first proves the load reads the tracks back from the
            // saved file.
            m.setCurrent.accept(null);
            assertEquals(List.of("PLAYLIST_LOADED audioplayer"), run(m, m.loadIntent.apply(app, file)));
            assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
            assertEquals(describe(expected), describe(m.current.get()));
        }
    }

    @Test
    public void loadReportsStaleMissingOrNoFilename() throws IOException {
        // A timestamp of 1 is long past any max age, and the empty track list keeps the file
        // otherwise valid.
        write("old", "{\"timestamp\":1,\"id\":\"old\",\"tracks\":[]}");
        for (Manager m : MANAGERS) {
            // Without a max age extra, a file older than a day is stale:
            assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(m, intent(m, "LOAD", "old")));
            assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(m, m.loadIntent.apply(app, "missing")));
            // An empty file name fails as an error rather than as not found, and no case here sets
            // a current playlist.
            assertEquals(List.of("ERROR ERROR_LOADING"), run(m, m.loadIntent.apply(app, "")));
            assertNull(m.current.get());
        }
    }

    @Test
    public void saveWritesCurrentPlaylistAndFailsWithoutOne() {
        for (Manager m : MANAGERS) {
            final String file = m.type.getSimpleName();
            // The current playlist is null here, so both expand and save fail.
            assertEquals(List.of("ERROR ERROR_EXPANDING"), run(m, expand(m, file)));
            assertEquals(List.of("ERROR ERROR_SAVING"), run(m, intent(m, "SAVE", file)));

            m.setCurrent.accept(playlist());
            assertEquals(List.of("PLAYLIST_SAVED"), run(m, intent(m, "SAVE", file)));
            // The saved file holds the playlist id, so loading it reports audioplayer.
            assertEquals(List.of("PLAYLIST_LOADED audioplayer"), run(m, m.loadIntent.apply(app, file)));
        }
    }

    @Test
    public void cancelStopsLoadAndExpansionQueuedBeforeIt() {
        for (Manager m : MANAGERS) {
            final Playlist playlist = playlist();
            m.setCurrent.accept(playlist);
            final String file = m.type.getSimpleName();
            // Saves first so the queued load has a file to read.
            run(m, intent(m, "SAVE", file));
            final Intent cancel = intent(m, "CANCEL", null);

            // Begin passes both intents to onStartCommand before the worker takes the load, so the
            // test expects the cancel, queued after the load, to stop it.
            assertEquals(List.of("ERROR CANCELLED_LOADING"), run(m, m.loadIntent.apply(app, file), cancel));
            // A cancelled expansion reports the playlist id along with its status.
            assertEquals(List.of("ERROR CANCELLED_EXPANDING audioplayer"), run(m, expand(m, file), cancel));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
            // A cancelled expansion leaves the current playlist as the same object that was set
            // before.
            assertSame(playlist, m.current.get());
        }
    }

    @Test
    public void statusQueriesReadWhatTheManagerStored() throws IOException {
        write("broken", "not a playlist");
        for (Manager m : MANAGERS) {
            // Before a manager stores any status, the query reports UNKNOWN.
            assertEquals(PlaylistStatus.UNKNOWN, m.status.apply(app));
            // A file that holds no playlist fails without an exception:
            assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(m, m.loadIntent.apply(app, "broken")));
            // After a failed load, the stored status stays readable and the loading check is
            // false.
            assertEquals(List.of(PlaylistStatus.ERROR_LOADING, false), List.of(m.status.apply(app), m.loading.test(app)));
            // As a load that was stopped midway leaves it:
            app.getSharedPreferences(m.prefix.substring(0, m.prefix.length() - 1), Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
            // A stored LOADING status makes only the loading check true, even for the managers
            // whose check also covers expanding.
            assertEquals(List.of(PlaylistStatus.LOADING, true, false, false),
                    List.of(m.status.apply(app), m.loading.test(app), m.saving.test(app), m.expanding.test(app)));
        }
    }
}
