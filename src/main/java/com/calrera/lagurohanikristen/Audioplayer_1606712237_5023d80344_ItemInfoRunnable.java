package com.calrera.lagurohanikristen;

final class Audioplayer_1606712237_5023d80344_ItemInfoRunnable
  implements Runnable
{

    final Audioplayer_1606712237_5023d80344 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // This is the no-info path: artist, album, genre and details stay blank, and only the
        // title and url come from the item.
        this$0.removeDialog(3);
        Audioplayer_1606712237_5023d80344.stopTrackInfoReader(this$0);
        Audioplayer_1606712237_5023d80344.removeTrackInfoDialog(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoDetails = "";
        this$0.infoUrl = val$item.url;
        Audioplayer_1606712237_5023d80344.buildTrackInfoText(this$0);
        // Every info field is set before showDialog(2) is called.
        this$0.infoDialogShown = true;
        this$0.showDialog(2);
    }

    Audioplayer_1606712237_5023d80344_ItemInfoRunnable(Audioplayer_1606712237_5023d80344 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }
}
