/*
 * Drives one playlist screen from its resource ids and a playlist manager service. onCreate
 * registers for the manager's broadcasts and asks it to load the saved playlist.
 * PLAYLIST_NOT_LOADED leads to expandPlaylist, and PLAYLIST_LOADED or PLAYLIST_EXPANDED fill the
 * track list. From the context menu a track's info is read or the track is downloaded through
 * downloader. Info is read on a background thread whose result is posted to the main thread and
 * dropped unless trackInfoReader still names that thread. Subclasses change resources, manager and
 * callbacks by overriding the protected factory methods.
 */
package com.calrera.lagurohanikristen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Audio player screen: lists its playlist's tracks, shows a track's info and downloads a track
 * into the audio cache. The numbered player screens extend it with their own playlist manager,
 * resources and callbacks.
 */
public class AudioplayerActivity extends Activity {

    /**
     * Prefix of the extras the playlist manager reads and broadcasts, such as PLAYLIST_ID and
     * FILENAME.
     */
    private static final String EXTRA_PREFIX = "com.calrera.lagurohanikristen.PlaylistManager.extra.";

    // Track info fields, filled by the callbacks:
    String failedItemId;
    String trackTitle;
    String trackArtist;
    String trackComposer;
    String trackAlbum;
    String trackComment;
    String trackDescription;
    boolean showTrackInfo;

    // Text of dialog 2, built from the track info fields:
    CharSequence trackInfoText;
    // Reads the metadata of one track; a reader that is no longer this one has been stopped:
    volatile Thread trackInfoReader;
    /**
     * Made in onCreate with the playlist id plus .cache as its file name, and released in
     * onDestroy.
     */
    Downloader downloader;
    /**
     * Set only by showPlaylist, which also adds the list rows, so it is non-null whenever a row's
     * context menu can open.
     */
    private Playlist playlist;
    private ArrayAdapter<String> trackTitles;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only lets in actions that start with this prefix, so cutting it off
            // leaves names such as broadcast.PLAYLIST_LOADED.
            String action = intent.getAction().substring(playlistActionPrefix().length());
            String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // Each broadcast is matched to this screen: a failed load by the file name asked for,
            // a loaded or expanded playlist by its id. Anything else is ignored.
            if (action.equals("broadcast.PLAYLIST_NOT_LOADED")
                    && getString(playlistResources()[0]).equals(intent.getStringExtra(EXTRA_PREFIX + "FILENAME"))) {
                expandPlaylist();
            } else if ((action.equals("broadcast.PLAYLIST_LOADED") || action.equals("broadcast.PLAYLIST_EXPANDED"))
                    && getString(playlistResources()[1]).equals(id)) {
                showPlaylist(getCurrentPlaylist());
            }
        }
    };

    /**
     * The string resources of the playlist's file name, id and name, then its arrays of files,
     * titles, descriptions and track types.
     */
    protected int[] playlistResources() {
        // Order matters. Slots 0 to 2 are read by onCreate, expandPlaylist and the receiver, and
        // slots 3 to 6 are passed on by expandPlaylist, so an override must keep the same seven
        // slots.
        return new int[] {R.string.audioplayer_playlist_file, R.string.audioplayer_playlist_id,
                R.string.audioplayer_playlist_name, R.array.audioplayer_files, R.array.audioplayer_titles,
                R.array.audioplayer_descriptions, R.array.audioplayer_track_types};
    }

    protected Class<? extends Service> playlistManager() {
        return Audioplayer_1606708436_43dac60f87_PlaylistManager.class;
    }

    protected String playlistActionPrefix() {
        return Audioplayer_1606708436_43dac60f87_PlaylistManager.getActionPrefix();
    }

    protected Intent playlistLoadIntent(String filename) {
        return Audioplayer_1606708436_43dac60f87_PlaylistManager.createLoadIntent(this, filename);
    }

    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1606708436_43dac60f87_PlaylistManager.getCurrentPlaylist();
    }

    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1606708436_43dac60f87_PlaylistManager.setCurrentPlaylist(playlist);
    }

    protected Downloader.DownloadCallback downloadCallback(AudioItem item) {
        return new AudioplayerDownloadCallback(this, item);
    }

    protected InfoCallback trackInfoCallback(AudioItem item) {
        return new AudioplayerTrackInfoCallback(this, item);
    }

    protected Runnable itemInfoRunnable(AudioItem item) {
        return new AudioplayerItemInfoRunnable(this, item);
    }

    protected Runnable trackInfoFailedRunnable() {
        return new AudioplayerTrackInfoFailedRunnable(this);
    }

    /**
     * Called when dialog 2 is closed.
     */
    protected void onTrackInfoClosed() {
        showTrackInfo = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        setTitle(playlistResources()[2]);
        ListView trackList = findViewById(R.id.track_list);
        trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        trackList.setAdapter(trackTitles);
        registerForContextMenu(trackList);
        downloader = new Downloader(this, getString(playlistResources()[1]) + ".cache");
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(playlistActionPrefix() + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started so that a quick result is not
        // broadcast before anyone listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(playlistLoadIntent(getString(playlistResources()[0])));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Clearing the reader makes a read still under way drop its result instead of touching
        // this finished activity.
        trackInfoReader = null;
        downloader.release();
        super.onDestroy();
    }

    /**
     * The saved playlist wasn't loaded: makes a new one current and has the manager expand it from
     * the resources and save it.
     */
    private void expandPlaylist() {
        int[] res = playlistResources();
        Playlist newPlaylist = new Playlist(getString(res[1]), getString(res[2]));
        newPlaylist.urlPrefix = getString(R.string.audio_url_prefix);
        setCurrentPlaylist(newPlaylist);
        // The manager gets resource ids, not the arrays, and is asked to save into the same file
        // the load looked for.
        Intent intent = new Intent(playlistActionPrefix() + "action.EXPAND", null, this, playlistManager());
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", res[3]);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", res[4]);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", res[5]);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", res[6]);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", getString(res[0]));
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist loaded) {
        playlist = loaded;
        // Cleared first because a playlist can arrive more than once, such as loaded and then
        // expanded, and rows would otherwise repeat.
        trackTitles.clear();
        for (AudioItem item : loaded.tracks) {
            trackTitles.add(item.title);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.add(0, R.id.menu_track_info, 0, R.string.menu_track_info);
        menu.add(0, R.id.menu_download, 1, R.string.menu_download);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The row position indexes playlist.tracks directly, which holds because showPlaylist adds
        // one row per track in track order.
        AudioItem item = playlist.tracks.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        if (menuItem.getItemId() == R.id.menu_track_info) {
            readTrackInfo(item);
            return true;
        } else if (menuItem.getItemId() == R.id.menu_download) {
            downloader.download(item.url, downloadCallback(item));
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Shows dialog 3 while the track's metadata is read from its downloaded file, off the main
     * thread. A track with no downloaded file has nothing to read.
     */
    private void readTrackInfo(final AudioItem item) {
        // The progress dialog is shown before the path check, so whatever runs next must remove
        // dialog 3.
        showDialog(3);
        final String path = downloader.getFilePath(item.url);
        if (path.isEmpty()) {
            // This runs on the main thread, so runOnUiThread runs the runnable at once rather than
            // posting it.
            runOnUiThread(itemInfoRunnable(item));
            return;
        }
        final InfoCallback callback = trackInfoCallback(item);
        final Runnable failed = trackInfoFailedRunnable();
        trackInfoReader = new Thread(() -> {
            // Captured so the posted result can check that it still comes from the newest reader.
            final Thread reader = Thread.currentThread();
            Runnable result;
            try {
                final TrackInfo info = TrackInfo.read(path);
                result = () -> callback.onTrackInfo(info);
            } catch (RuntimeException e) {
                result = failed;
            }
            final Runnable resultRunnable = result;
            runOnUiThread(() -> {
                // Example: info for track A is asked for, then for track B before A finishes.
                // trackInfoReader now names B's thread, so A's result is dropped here and only B's
                // dialog appears.
                if (trackInfoReader == reader) {
                    resultRunnable.run();
                }
            });
        });
        trackInfoReader.start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.menu_track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Any dismissal ends here and clears the flag through the overridable hook.
            dialog.setOnDismissListener(d -> onTrackInfoClosed());
            return dialog;
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Joins the labelled fields that have a value into the text of dialog 2.
     */
    final CharSequence trackInfoText(Object... labelsAndValues) {
        StringBuilder text = new StringBuilder();
        // Arguments come in pairs of a label resource id and a value. A null or empty value drops
        // its label, and lines are joined with newlines. Example: title X, artist empty, album Y
        // gives two lines, Title: X and Album: Y, with the label texts taken from resources.
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            String value = (String) labelsAndValues[i + 1];
            if (value != null && !value.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "")
                        .append(getString((Integer) labelsAndValues[i])).append(": ").append(value);
            }
        }
        return text;
    }

    /**
     * Tells the user how the download of the item ended.
     */
    static void showDownloadResult(AudioplayerActivity activity, AudioItem item, DownloadResult result) {
        // The download_finished or download_failed string is formatted with the track title as its
        // argument.
        Toast.makeText(activity, activity.getString(result.success ? R.string.download_finished : R.string.download_failed,
                item.title), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the text of dialog 2 from the track info fields.
     */
    static void buildTrackInfoText(AudioplayerActivity activity) {
        // Labels and fields go in a fixed order, so the dialog lists title, artist, composer,
        // album, comment and description, leaving out empty ones.
        activity.trackInfoText = activity.trackInfoText(R.string.label_title, activity.trackTitle,
                R.string.label_artist, activity.trackArtist, R.string.label_composer, activity.trackComposer,
                R.string.label_album, activity.trackAlbum, R.string.label_comment, activity.trackComment,
                R.string.label_description, activity.trackDescription);
    }

    /**
     * Stops the metadata reading under way: its result is dropped.
     */
    static void stopTrackInfoReader(AudioplayerActivity activity) {
        // A posted result whose thread no longer matches trackInfoReader is skipped, so this drops
        // the result without interrupting the thread.
        activity.trackInfoReader = null;
    }

    /**
     * Drops a dialog 2 left from an earlier track, so that showDialog(2) builds it anew.
     */
    static void removeTrackInfoDialog(AudioplayerActivity activity) {
        activity.removeDialog(2);
    }
}
