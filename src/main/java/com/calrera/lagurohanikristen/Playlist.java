package com.calrera.lagurohanikristen;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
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

    /**
     * Reads a playlist from, or saves one to, a JSON file in the app's private files. Setting the
     * state to CANCELLED from another thread stops a read or write at the next track.
     */
    public static class PlaylistLoader {

        public enum FileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile FileState state = FileState.IDLE;
        // When the file was saved, in milliseconds since the epoch:
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that holds no
         * playlist leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.READING;
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                final Playlist read = new Playlist(json.optString("id", null), json.optString("name", null));
                read.urlPrefix = json.optString("urlPrefix", null);
                read.audioType = json.optString("audioType", null);
                read.imageType = json.optString("imageType", null);
                read.baseName = json.optString("baseName", null);
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    final JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                playlist = read;
            } catch (JSONException e) {
                state = FileState.FAILED;
                return;
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                state = FileState.DONE;
            }
        }

        /** Returns the playlist that load read, or null if the read was cancelled. */
        public Playlist readPlaylist(Context context) {
            return isCancelled() ? null : playlist;
        }

        /** Writes the playlist to the file, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = FileState.WRITING;
            try {
                final JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    if (isCancelled()) {
                        throw new InterruptedIOException("Saving " + filename + " cancelled");
                    }
                    tracks.put(new JSONObject().put("url", track.url).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                timestamp = System.currentTimeMillis();
                final JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("urlPrefix", playlist.urlPrefix).put("audioType", playlist.audioType)
                        .put("imageType", playlist.imageType).put("baseName", playlist.baseName)
                        .put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (IOException | JSONException e) {
                if (!isCancelled()) {
                    state = FileState.FAILED;
                }
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            if (!isCancelled()) {
                state = FileState.DONE;
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }
    }

    /**
     * Builds a new playlist from parallel arrays of files, titles, descriptions and track types.
     * A file that is not an absolute URL gets urlPrefix put before it; an empty track type becomes
     * audioType. cancel() stops it at the next track.
     */
    public static class PlaylistExpander {

        public final String id;
        public final String name;
        public String urlPrefix = "";
        public String audioType = "";
        public String imageType = "";
        public String baseName = "";
        private final ArrayList<AudioItem> tracks = new ArrayList<>();
        private volatile boolean expanding;
        private volatile boolean building;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            expanding = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                final String url = Uri.parse(files[i]).isAbsolute() ? files[i] : urlPrefix + files[i];
                final String trackType = "".equals(trackTypes[i]) ? audioType : trackTypes[i];
                tracks.add(new AudioItem(url, titles[i], descriptions[i], trackType));
            }
            expanding = false;
            return this;
        }

        /** Returns the expanded playlist with this expander's id, name and settings, or null once cancelled. */
        public Playlist build() {
            building = true;
            final Playlist playlist = new Playlist(id, name);
            playlist.urlPrefix = urlPrefix;
            playlist.audioType = audioType;
            playlist.imageType = imageType;
            playlist.baseName = baseName;
            playlist.tracks.addAll(tracks);
            building = false;
            return cancelled ? null : playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isExpanding() {
            return expanding;
        }

        public boolean isBuilding() {
            return building;
        }
    }
}
