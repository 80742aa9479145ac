/*
 * Callback that shows track info for an AudioItem once its tag data is read: it clears dialog 3
 * and the reader, fills artist, composer and album from the TrackInfo, rebuilds the text and shows
 * dialog 2.
 */
package com.calrera.lagurohanikristen;

final class AudioplayerTrackInfoCallback implements InfoCallback
{
	final AudioplayerActivity activity;
	final AudioItem item;

	AudioplayerTrackInfoCallback(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		AudioplayerActivity.stopTrackInfoReader(activity);

		activity.trackTitle = item.title;
		
		// A null TrackInfo still leads to the dialog, with the three tag fields blank instead of
		// null.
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

		// Built only after every field is set, so the text reflects this item.
		AudioplayerActivity.buildTrackInfoText(activity);

		// The flag is set before removeTrackInfoDialog runs.
		activity.showTrackInfo = true;
		AudioplayerActivity.removeTrackInfoDialog(activity);

		activity.showDialog(2);
	}	
}
