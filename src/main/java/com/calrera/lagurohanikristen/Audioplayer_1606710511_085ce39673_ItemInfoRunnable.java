/*
 * Shows the info dialog for an item from its own title and URL alone: it closes dialog 3, stops
 * the track info reader, blanks the other fields, rebuilds the text and then opens dialog 2.
 */
package com.calrera.lagurohanikristen;

final class Audioplayer_1606710511_085ce39673_ItemInfoRunnable implements Runnable
{
    final Audioplayer_1606710511_085ce39673 activity;
    final AudioItem item;

    Audioplayer_1606710511_085ce39673_ItemInfoRunnable(Audioplayer_1606710511_085ce39673 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1606710511_085ce39673.stopTrackInfoReader(activity);
        Audioplayer_1606710511_085ce39673.removeTrackInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoUrl = item.url;
        // Must follow the field updates, since the text is built from them.
        Audioplayer_1606710511_085ce39673.buildTrackInfoText(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
