/*
 * Runnable tied to one player activity: it closes dialog 3, then shows a long toast saying the
 * track info could not be fetched. It keeps no state besides the activity.
 */
package com.calrera.lagurohanikristen;

import android.widget.Toast;

final class Audioplayer_1606712237_5023d80344_TrackInfoFailedRunnable
  implements Runnable
{

    final Audioplayer_1606712237_5023d80344 activity;

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the message appears.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1606712237_5023d80344_TrackInfoFailedRunnable(Audioplayer_1606712237_5023d80344 activity)
    {
        this.activity = activity;
    }
}
