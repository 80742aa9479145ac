/*
 * Reuses the whole AudioplayerActivity flow (onCreate, the receiver, the list and the context
 * menu) by overriding its protected methods with this playlist's resources, manager and callbacks.
 * Its info fields and showingTrackInfo flag are its own, separate from the parent's track fields
 * and showTrackInfo. Its buildTrackInfoText joins these fields under their own labels.
 */
package com.calrera.lagurohanikristen;

import android.app.Service;
import android.content.Intent;

/**
 * Audio player screen of its own playlist, loaded through Audioplayer_1606710511_085ce39673_PlaylistManager.
 */
public class Audioplayer_1606710511_085ce39673 extends AudioplayerActivity {

    // Track info fields, filled by the callbacks:
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean showingTrackInfo;

    /**
     * Same seven slots in the same order as the parent's, since onCreate and expandPlaylist index
     * into them.
     */
    @Override
    protected int[] playlistResources() {
        return new int[] {R.string.audioplayer_1606710511_playlist_file, R.string.audioplayer_1606710511_playlist_id,
                R.string.audioplayer_1606710511_playlist_name, R.array.audioplayer_1606710511_files,
                R.array.audioplayer_1606710511_titles, R.array.audioplayer_1606710511_descriptions,
                R.array.audioplayer_1606710511_track_types};
    }

    @Override
    protected Class<? extends Service> playlistManager() {
        return Audioplayer_1606710511_085ce39673_PlaylistManager.class;
    }

    @Override
    protected String playlistActionPrefix() {
        // Must return the exact prefix the manager puts on its broadcasts, since the receiver cuts
        // it off by length.
        return Audioplayer_1606710511_085ce39673_PlaylistManager.getPrefix();
    }

    @Override
    protected Intent playlistLoadIntent(String filename) {
        return Audioplayer_1606710511_085ce39673_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // The receiver shows whatever this returns on PLAYLIST_LOADED or PLAYLIST_EXPANDED.
        return Audioplayer_1606710511_085ce39673_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1606710511_085ce39673_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected Downloader.DownloadCallback downloadCallback(AudioItem item) {
        return new Audioplayer_1606710511_085ce39673_DownloadCallback(this, item);
    }

    @Override
    protected InfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1606710511_085ce39673_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable itemInfoRunnable(AudioItem item) {
        return new Audioplayer_1606710511_085ce39673_ItemInfoRunnable(this, item);
    }

    @Override
    protected Runnable trackInfoFailedRunnable() {
        return new Audioplayer_1606710511_085ce39673_TrackInfoFailedRunnable(this);
    }

    @Override
    protected void onTrackInfoClosed() {
        // Runs when dialog 2 is dismissed, in place of the parent's clearing of showTrackInfo.
        showingTrackInfo = false;
    }

    /**
     * Builds the text of dialog 2 from the track info fields.
     */
    static void buildTrackInfoText(Audioplayer_1606710511_085ce39673 activity) {
        // Static, so it hides rather than overrides the parent's method: only calls that name this
        // class use these fields and the genre and URL labels.
        activity.trackInfoText = activity.trackInfoText(R.string.label_title, activity.infoTitle,
                R.string.label_artist, activity.infoArtist, R.string.label_album, activity.infoAlbum,
                R.string.label_genre, activity.infoGenre, R.string.label_comment, activity.infoComment,
                R.string.label_url, activity.infoUrl);
    }
}
