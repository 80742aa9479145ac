/*
 * Player screen for one fixed playlist that only gives AudioplayerActivity its playlist resources
 * and its own manager service. It overrides none of the download or track-info callback factories
 * and keeps no info fields.
 */
package com.calrera.lagurohanikristen;

import android.app.Service;
import android.content.Intent;

/**
 * Audio player screen of its own playlist, loaded through Audioplayer_1606716969_82e8e8c845_PlaylistManager.
 */
public class Audioplayer_1606716969_82e8e8c845 extends AudioplayerActivity {

    @Override
    protected int[] playlistResources() {
        // Same seven-id order as the other players: three playlist strings, then the files,
        // titles, descriptions and track types arrays.
        return new int[] {R.string.audioplayer_1606716969_playlist_file, R.string.audioplayer_1606716969_playlist_id,
                R.string.audioplayer_1606716969_playlist_name, R.array.audioplayer_1606716969_files,
                R.array.audioplayer_1606716969_titles, R.array.audioplayer_1606716969_descriptions,
                R.array.audioplayer_1606716969_track_types};
    }

    @Override
    protected Class<? extends Service> playlistManager() {
        return Audioplayer_1606716969_82e8e8c845_PlaylistManager.class;
    }

    @Override
    protected String playlistActionPrefix() {
        // This manager's prefix getter is getPrefix rather than getActionPrefix.
        return Audioplayer_1606716969_82e8e8c845_PlaylistManager.getPrefix();
    }

    @Override
    protected Intent playlistLoadIntent(String filename) {
        return Audioplayer_1606716969_82e8e8c845_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1606716969_82e8e8c845_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1606716969_82e8e8c845_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
