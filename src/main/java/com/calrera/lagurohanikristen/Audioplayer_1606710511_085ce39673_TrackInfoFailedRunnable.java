/*
 * Runnable bound to one player activity that closes dialog 3 and then tells the user, in a long
 * toast, that the track info could not be fetched.
 */
package com.calrera.lagurohanikristen;

import android.widget.Toast;

final class Audioplayer_1606710511_085ce39673_TrackInfoFailedRunnable implements Runnable
{
    final Audioplayer_1606710511_085ce39673 activity;

    Audioplayer_1606710511_085ce39673_TrackInfoFailedRunnable(Audioplayer_1606710511_085ce39673 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Removes dialog 3 and shows the failure toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
