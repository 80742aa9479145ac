package com.calrera.lagurohanikristen;

final class Audioplayer_1606712237_5023d80344_DownloadCallback
  implements Downloader.DownloadCallback
{

    final Audioplayer_1606712237_5023d80344 this$0;
    final AudioItem val$item;

    @Override
    public final void onDownloadResult(DownloadResult trackresult)
    {
        Audioplayer_1606712237_5023d80344.showDownloadResult(this$0, val$item, trackresult);
    }

    @Override
    public final void onDownloadStatus(String s, int i)
    {
        // Only error codes -3 and -1 keep their message in trackErrorMessage; messages with any
        // other code are dropped.
        if(i == -3 || i == -1)
            this$0.trackErrorMessage = s;
    }

    Audioplayer_1606712237_5023d80344_DownloadCallback(Audioplayer_1606712237_5023d80344 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }
}
