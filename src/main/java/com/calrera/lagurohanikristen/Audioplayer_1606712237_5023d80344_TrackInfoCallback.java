package com.calrera.lagurohanikristen;

final class Audioplayer_1606712237_5023d80344_TrackInfoCallback
  implements InfoCallback
{

    final Audioplayer_1606712237_5023d80344 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown for this item.
        this$0.removeDialog(3);
        Audioplayer_1606712237_5023d80344.stopTrackInfoReader(this$0);
        this$0.infoTitle = val$item.title;
        // A null trackinfo gives blank artist, album and genre, so only the title and url come
        // from the item.
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // infoDetails is always cleared, whether or not trackinfo is null.
        this$0.infoDetails = "";
        this$0.infoUrl = val$item.url;
        Audioplayer_1606712237_5023d80344.buildTrackInfoText(this$0);
        // Every info field is assigned before showDialog(2), so the dialog opens only once all of
        // them hold this item's values.
        this$0.infoDialogShown = true;
        Audioplayer_1606712237_5023d80344.removeTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1606712237_5023d80344_TrackInfoCallback(Audioplayer_1606712237_5023d80344 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }
}
