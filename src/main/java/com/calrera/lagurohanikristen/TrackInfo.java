package com.calrera.lagurohanikristen;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's tags, read from its file with the platform's MediaMetadataRetriever.
 */
public class TrackInfo {

    public String artist;
    public String composer;
    public String album;
    public String genre;

    /**
     * Reads the tags of the file; call it off the main thread. Returns null when the file has none
     * of them, and throws a RuntimeException when the file can't be read.
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.composer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (info.artist == null && info.composer == null && info.album == null && info.genre == null) {
                return null;
            }
            return info;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
