/*
 * Runnable that shows an AudioItem's own title and description as track info: it clears dialog 3
 * and any track-info reader, leaves the tag fields blank, rebuilds the text and shows dialog 2.
 */
package com.calrera.lagurohanikristen;

final class AudioplayerItemInfoRunnable implements Runnable
{
	final AudioplayerActivity activity;
	final AudioItem item;

	AudioplayerItemInfoRunnable(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		AudioplayerActivity.stopTrackInfoReader(activity);
		AudioplayerActivity.removeTrackInfoDialog(activity);
		
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackComposer = "";
		activity.trackAlbum = "";		
		activity.trackComment = "";
		activity.trackDescription = item.description;
		
		// Runs only after every track field is set, so the built text reflects this item.
		AudioplayerActivity.buildTrackInfoText(activity);
		
		activity.showTrackInfo = true;

		activity.showDialog(2);
	}
}
