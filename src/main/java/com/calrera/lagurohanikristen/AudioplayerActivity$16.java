package com.calrera.lagurohanikristen;

final class AudioplayerActivity$16 implements Downloader.DownloadCallback
{
	final AudioplayerActivity activity;
	final AudioItem item;

	AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(DownloadResult result)
	{
		AudioplayerActivity.access$3300(activity, item, result);
	}
	
	@Override
	public final void onDownloadStatus(String id, int status)
	{
		// Only statuses -3 and -1 record the failed item id; every other status is ignored.
		if (status == -3
				|| status == -1)
		{
			activity.failedItemId = id;
		}
	}
}
