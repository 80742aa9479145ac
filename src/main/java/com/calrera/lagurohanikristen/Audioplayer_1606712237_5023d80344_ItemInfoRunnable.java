package com.calrera.lagurohanikristen;

final class Audioplayer_1606712237_5023d80344_ItemInfoRunnable
  implements Runnable
{

    final Audioplayer_1606712237_5023d80344 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // This is the no-info path: artist, album, genre and comment stay blank, and only the
        // title and url come from the item.
        activity.removeDialog(3);
        Audioplayer_1606712237_5023d80344.stopTrackInfoReader(activity);
        Audioplayer_1606712237_5023d80344.removeTrackInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audioplayer_1606712237_5023d80344.buildTrackInfoText(activity);
        // Every info field is set before showDialog(2) is called.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audioplayer_1606712237_5023d80344_ItemInfoRunnable(Audioplayer_1606712237_5023d80344 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
