package com.calrera.lagurohanikristen;

/**
 * One track of a playlist: what the player screens list, show and download.
 */
public class AudioItem {

    public String title;
    public String description;
    public String url;
    // The track's type, from the playlist's track types array:
    public String trackType;

    public AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
