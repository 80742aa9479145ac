package com.calrera.lagurohanikristen;

final class Audioplayer_1606712237_5023d80344_DownloadCallback
  implements Downloader.DownloadCallback
{

    final Audioplayer_1606712237_5023d80344 activity;
    final AudioItem item;

    @Override
    public final void onDownloadResult(DownloadResult result)
    {
        Audioplayer_1606712237_5023d80344.showDownloadResult(activity, item, result);
    }

    @Override
    public final void onDownloadStatus(String url, int status)
    {
        // Only the statuses not started and failed keep their URL in failedDownloadUrl; URLs with
        // any other status are dropped.
        if(status == Downloader.STATUS_NOT_STARTED || status == Downloader.STATUS_FAILED)
            activity.failedDownloadUrl = url;
    }

    Audioplayer_1606712237_5023d80344_DownloadCallback(Audioplayer_1606712237_5023d80344 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
