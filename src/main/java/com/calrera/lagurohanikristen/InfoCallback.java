package com.calrera.lagurohanikristen;

/**
 * Receives a track's info once it has been read, or null when the track has none.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
