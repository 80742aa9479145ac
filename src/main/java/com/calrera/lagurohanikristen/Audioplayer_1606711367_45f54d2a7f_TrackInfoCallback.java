/*
 * Receives fetched track info for one item and shows it in dialog 2. It removes dialog 3, stops
 * the reader, copies artist, album and genre from the info, keeps the item's title and
 * description, and rebuilds the text.
 */
package com.calrera.lagurohanikristen;

    final class Audioplayer_1606711367_45f54d2a7f_TrackInfoCallback implements InfoCallback {
        final Audioplayer_1606711367_45f54d2a7f outer;
        final AudioItem item;

        Audioplayer_1606711367_45f54d2a7f_TrackInfoCallback(final Audioplayer_1606711367_45f54d2a7f activity, final AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            outer.removeDialog(3);
            Audioplayer_1606711367_45f54d2a7f.stopTrackInfoReader(outer);
            outer.infoTitle = item.title;
            // A null info still shows the dialog, with artist, album and genre left blank.
            if (info != null) {
                outer.infoArtist = info.artist;
                outer.infoAlbum = info.album;
                outer.infoGenre = info.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            outer.infoComment = "";
            outer.infoDescription = item.description;
            Audioplayer_1606711367_45f54d2a7f.buildTrackInfoText(outer);
            outer.showingTrackInfo = true;
            // The old track info dialog is removed only after the new text is built, just before
            // showing.
            Audioplayer_1606711367_45f54d2a7f.removeTrackInfoDialog(outer);
            outer.showDialog(2);
        }
    }
