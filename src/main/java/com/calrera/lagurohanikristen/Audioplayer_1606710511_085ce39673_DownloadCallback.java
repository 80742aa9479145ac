/*
 * Passes each download result to the activity's static display helper, and keeps the status
 * message as the activity's last error only for codes -3 and -1.
 */
package com.calrera.lagurohanikristen;

final class Audioplayer_1606710511_085ce39673_DownloadCallback implements Downloader.DownloadCallback
{
    final Audioplayer_1606710511_085ce39673 activity;

    final AudioItem item;

    Audioplayer_1606710511_085ce39673_DownloadCallback(Audioplayer_1606710511_085ce39673 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(DownloadResult result)
    {
        Audioplayer_1606710511_085ce39673.showDownloadResult(activity, item, result);
    }

    @Override
    public final void onDownloadStatus(String message, int code)
    {
        if (code == -3 || code == -1)
        {
            activity.lastErrorMessage = message;
        }
    }
}
