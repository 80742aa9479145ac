/*
 * Player screen for one fixed playlist that uses the shared AudioplayerPlaylistManager service
 * rather than a manager class of its own. It supplies resource ids and callback factories to
 * AudioplayerActivity; its callbacks fill the info fields, rebuild trackInfoText through
 * buildTrackInfoText and then open dialog 2, while the download callback keeps the URL of a
 * download that failed or never started in failedDownloadUrl.
 */
package com.calrera.lagurohanikristen;

import android.app.Service;
import android.content.Intent;

/**
 * Audio player screen of its own playlist, loaded through AudioplayerPlaylistManager.
 */
public class Audioplayer_1606712237_5023d80344 extends AudioplayerActivity {

    // Track info fields, filled by the callbacks:
    String failedDownloadUrl;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    /**
     * Holds the item's URL, which ends the six label and value pairs built into the text of dialog
     * 2.
     */
    String infoUrl;
    boolean showingTrackInfo;

    @Override
    protected int[] playlistResources() {
        // Seven ids in a fixed order: three strings (playlist file, id, name), then the files,
        // titles, descriptions and track types arrays.
        return new int[] {R.string.audioplayer_1606712237_playlist_file, R.string.audioplayer_1606712237_playlist_id,
                R.string.audioplayer_1606712237_playlist_name, R.array.audioplayer_1606712237_files,
                R.array.audioplayer_1606712237_titles, R.array.audioplayer_1606712237_descriptions,
                R.array.audioplayer_1606712237_track_types};
    }

    @Override
    protected Class<? extends Service> playlistManager() {
        return AudioplayerPlaylistManager.class;
    }

    @Override
    protected String playlistActionPrefix() {
        return AudioplayerPlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent playlistLoadIntent(String filename) {
        // Called with this activity as the context and the playlist file name.
        return AudioplayerPlaylistManager.loadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Downloader.DownloadCallback downloadCallback(AudioItem item) {
        return new Audioplayer_1606712237_5023d80344_DownloadCallback(this, item);
    }

    @Override
    protected InfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1606712237_5023d80344_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable itemInfoRunnable(AudioItem item) {
        return new Audioplayer_1606712237_5023d80344_ItemInfoRunnable(this, item);
    }

    @Override
    protected Runnable trackInfoFailedRunnable() {
        return new Audioplayer_1606712237_5023d80344_TrackInfoFailedRunnable(this);
    }

    @Override
    protected void onTrackInfoClosed() {
        // Cleared when the track info dialog closes, undoing the true that the callbacks set
        // before showDialog(2).
        showingTrackInfo = false;
    }

    /**
     * Builds the text of dialog 2 from the track info fields.
     */
    static void buildTrackInfoText(Audioplayer_1606712237_5023d80344 activity) {
        activity.trackInfoText = activity.trackInfoText(R.string.label_title, activity.infoTitle,
                R.string.label_artist, activity.infoArtist, R.string.label_album, activity.infoAlbum,
                R.string.label_genre, activity.infoGenre, R.string.label_comment, activity.infoComment,
                R.string.label_url, activity.infoUrl);
    }
}
