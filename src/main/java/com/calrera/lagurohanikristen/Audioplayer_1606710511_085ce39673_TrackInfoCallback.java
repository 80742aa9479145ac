/*
 * Fills the activity's track info fields when the reader reports back, then shows dialog 2.
 * Artist, album and genre come from the reported TrackInfo, while title and URL come from the
 * item. The comment field is always blank. The text is rebuilt before the old info dialog is
 * removed and the new one is shown.
 */
package com.calrera.lagurohanikristen;

final class Audioplayer_1606710511_085ce39673_TrackInfoCallback implements InfoCallback
{
    final Audioplayer_1606710511_085ce39673 activity;
    final AudioItem item;

    Audioplayer_1606710511_085ce39673_TrackInfoCallback(Audioplayer_1606710511_085ce39673 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audioplayer_1606710511_085ce39673.stopTrackInfoReader(activity);
        activity.infoTitle = item.title;
        // A null result leaves artist, album and genre blank instead of null.
        if (trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audioplayer_1606710511_085ce39673.buildTrackInfoText(activity);
        activity.showingTrackInfo = true;
        Audioplayer_1606710511_085ce39673.removeTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
