/*
 * Shows dialog 2 for one track using only the item's own title and description. It removes dialog
 * 3, stops the track info reader, removes the track info dialog, fills the activity's info fields,
 * rebuilds the info text and marks showingTrackInfo before showing.
 */
package com.calrera.lagurohanikristen;

    final class Audioplayer_1606711367_45f54d2a7f_ItemInfoRunnable implements Runnable {
        final Audioplayer_1606711367_45f54d2a7f outer;
        final AudioItem item;

        Audioplayer_1606711367_45f54d2a7f_ItemInfoRunnable(final Audioplayer_1606711367_45f54d2a7f activity, final AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Audioplayer_1606711367_45f54d2a7f.stopTrackInfoReader(outer);
            Audioplayer_1606711367_45f54d2a7f.removeTrackInfoDialog(outer);
            // Show the track info dialog without any fetched details.
            outer.infoTitle = item.title;
            // Fields with no data get empty strings rather than null.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;
            Audioplayer_1606711367_45f54d2a7f.buildTrackInfoText(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }
