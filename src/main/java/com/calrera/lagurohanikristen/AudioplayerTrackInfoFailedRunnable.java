/*
 * Runs on the main thread when reading a track's metadata threw. It closes the progress dialog and
 * shows a toast saying the info could not be read.
 */
package com.calrera.lagurohanikristen;

import android.widget.Toast;

final class AudioplayerTrackInfoFailedRunnable implements Runnable
{
	final AudioplayerActivity activity;

	AudioplayerTrackInfoFailedRunnable(AudioplayerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 before showing the failure toast.
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
