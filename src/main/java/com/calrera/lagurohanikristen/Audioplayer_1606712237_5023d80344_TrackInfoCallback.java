package com.calrera.lagurohanikristen;

final class Audioplayer_1606712237_5023d80344_TrackInfoCallback
  implements InfoCallback
{

    final Audioplayer_1606712237_5023d80344 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown for this item.
        activity.removeDialog(3);
        Audioplayer_1606712237_5023d80344.stopTrackInfoReader(activity);
        activity.infoTitle = item.title;
        // A null trackInfo gives blank artist, album and genre, so only the title and url come
        // from the item.
        if(trackInfo != null)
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
        // infoComment is always cleared, whether or not trackInfo is null.
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audioplayer_1606712237_5023d80344.buildTrackInfoText(activity);
        // Every info field is assigned before showDialog(2), so the dialog opens only once all of
        // them hold this item's values.
        activity.showingTrackInfo = true;
        Audioplayer_1606712237_5023d80344.removeTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    Audioplayer_1606712237_5023d80344_TrackInfoCallback(Audioplayer_1606712237_5023d80344 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
