package com.calrera.lagurohanikristen;

import java.util.ArrayList;

/**
 * A playlist: its id, name, the settings its tracks are expanded with, and its tracks.
 */
public class Playlist {

    public final String id;
    public final String name;
    // Settings copied to a PlaylistExpander:
    public String urlPrefix = "";
    public String audioType = "";
    public String imageType = "";
    public String baseName = "";
    public final ArrayList<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
