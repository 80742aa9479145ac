/*
 * Player screen for one fixed playlist: it gives the shared AudioplayerActivity base its resource
 * ids, its own playlist manager service and factories for the download and track-info callbacks.
 * The callbacks write the fields below, then call buildTrackInfoText, which turns them into
 * trackInfoText before dialog 2 opens; onTrackInfoClosed clears the flag they set. The last line
 * of the info text is the item's description rather than a URL.
 */
package com.calrera.lagurohanikristen;

import android.app.Service;
import android.content.Intent;

/**
 * Audio player screen of its own playlist, loaded through Audioplayer_1606711367_45f54d2a7f_PlaylistManager.
 */
public class Audioplayer_1606711367_45f54d2a7f extends AudioplayerActivity {

    // Track info fields, filled by the callbacks:
    String downloadSource;
    /**
     * The item-info runnable and the track-info callback each overwrite every one of these fields,
     * so no value carries over from an earlier track; artist, album and genre become empty when no
     * info comes back.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Set true just before dialog 2 is shown and false again in onTrackInfoClosed.
     */
    boolean showingTrackInfo;

    @Override
    protected int[] playlistResources() {
        // Seven ids in a fixed order: the playlist file, id and name strings, then the files,
        // titles, descriptions and track types arrays.
        return new int[] {R.string.audioplayer_1606711367_playlist_file, R.string.audioplayer_1606711367_playlist_id,
                R.string.audioplayer_1606711367_playlist_name, R.array.audioplayer_1606711367_files,
                R.array.audioplayer_1606711367_titles, R.array.audioplayer_1606711367_descriptions,
                R.array.audioplayer_1606711367_track_types};
    }

    @Override
    protected Class<? extends Service> playlistManager() {
        return Audioplayer_1606711367_45f54d2a7f_PlaylistManager.class;
    }

    @Override
    protected String playlistActionPrefix() {
        return Audioplayer_1606711367_45f54d2a7f_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent playlistLoadIntent(String filename) {
        return Audioplayer_1606711367_45f54d2a7f_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1606711367_45f54d2a7f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1606711367_45f54d2a7f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Downloader.DownloadCallback downloadCallback(AudioItem item) {
        return new Audioplayer_1606711367_45f54d2a7f_DownloadCallback(this, item);
    }

    @Override
    protected InfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1606711367_45f54d2a7f_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable itemInfoRunnable(AudioItem item) {
        return new Audioplayer_1606711367_45f54d2a7f_ItemInfoRunnable(this, item);
    }

    @Override
    protected Runnable trackInfoFailedRunnable() {
        return new Audioplayer_1606711367_45f54d2a7f_TrackInfoFailedRunnable(this);
    }

    @Override
    protected void onTrackInfoClosed() {
        showingTrackInfo = false;
    }

    /**
     * Builds the text of dialog 2 from the track info fields.
     */
    static void buildTrackInfoText(Audioplayer_1606711367_45f54d2a7f activity) {
        // Labels and values go in as six pairs, ending with the description; any field not yet set
        // is passed as null.
        activity.trackInfoText = activity.trackInfoText(R.string.label_title, activity.infoTitle,
                R.string.label_artist, activity.infoArtist, R.string.label_album, activity.infoAlbum,
                R.string.label_genre, activity.infoGenre, R.string.label_comment, activity.infoComment,
                R.string.label_description, activity.infoDescription);
    }
}
