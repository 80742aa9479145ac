/*
 * Forwards the download result for one track to the activity's static showDownloadResult, and on
 * two status codes records the reported URL in the activity's downloadSource field.
 */
package com.calrera.lagurohanikristen;

/** Receives the outcome of a track download. */
final class Audioplayer_1606711367_45f54d2a7f_DownloadCallback implements Downloader.DownloadCallback {
    final Audioplayer_1606711367_45f54d2a7f outer;
    final AudioItem item;

    Audioplayer_1606711367_45f54d2a7f_DownloadCallback(final Audioplayer_1606711367_45f54d2a7f activity, final AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(final DownloadResult result) {
        Audioplayer_1606711367_45f54d2a7f.showDownloadResult(outer, item, result);
    }

    @Override
    public final void onDownloadStatus(final String URL, final int statusCode) {
        // Only codes -3 and -1 store the URL; every other status code is ignored.
        if (statusCode == -3 || statusCode == -1) {
            outer.downloadSource = URL;
        }
    }
}
