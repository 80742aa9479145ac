package com.calrera.lagurohanikristen;

final class AudioplayerActivity$17 implements InfoCallback
{
	final AudioplayerActivity activity;
	final AudioItem item;

	AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		AudioplayerActivity.access$5300(activity);

		activity.trackTitle = item.title;
		
		// Without track info the fields are blanked so values from a previous track are not shown.
		// Title and description always come from the item.
		if (trackInfo != null)
		{
			activity.trackArtist = trackInfo.artist;
			activity.trackComposer = trackInfo.composer;
			activity.trackAlbum = trackInfo.album;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackComposer = "";
			activity.trackAlbum = "";
		}
		
		activity.trackComment = "";
		activity.trackDescription = item.description;

		AudioplayerActivity.access$5100(activity);

		// The flag is set before access$5500 runs.
		activity.showTrackInfo = true;
		AudioplayerActivity.access$5500(activity);

		activity.showDialog(2);
	}	
}
