package com.calrera.lagurohanikristen;

final class AudioplayerActivity$18 implements Runnable
{
	final AudioplayerActivity activity;
	final AudioItem item;

	AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		AudioplayerActivity.access$5300(activity);
		AudioplayerActivity.access$5500(activity);
		
		// Fills only title and description from the item and blanks the other fields, so stale
		// values from an earlier track do not appear.
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackComposer = "";
		activity.trackAlbum = "";		
		activity.trackComment = "";
		activity.trackDescription = item.description;
		
		AudioplayerActivity.access$5100(activity);
		
		activity.showTrackInfo = true;

		activity.showDialog(2);
	}
}
