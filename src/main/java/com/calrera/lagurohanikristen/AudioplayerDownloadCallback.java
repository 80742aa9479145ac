/*
 * Shows a finished download through AudioplayerActivity.showDownloadResult and stores the id from
 * a not-started or failed status in the activity's failedItemId.
 */
package com.calrera.lagurohanikristen;

final class AudioplayerDownloadCallback implements Downloader.DownloadCallback
{
	final AudioplayerActivity activity;
	final AudioItem item;

	AudioplayerDownloadCallback(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(DownloadResult result)
	{
		// item is the track the menu was opened on, fixed when downloadCallback made this
		// callback.
		AudioplayerActivity.showDownloadResult(activity, item, result);
	}
	
	@Override
	public final void onDownloadStatus(String id, int status)
	{
		// Only statuses -3 and -1 record the failed item id; every other status is ignored.
		if (status == Downloader.STATUS_NOT_STARTED
				|| status == Downloader.STATUS_FAILED)
		{
			activity.failedItemId = id;
		}
	}
}
