package com.calrera.lagurohanikristen;

/**
 * Hears from the playlist managers of each playlist they load or expand, and keeps it.
 */
public class AudioService {

    static Playlist loadedPlaylist;
    static Playlist expandedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
