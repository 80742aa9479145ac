/*
 * Handles a failed track info fetch by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info message.
 */
package com.calrera.lagurohanikristen;

import android.widget.Toast;

    final class Audioplayer_1606711367_45f54d2a7f_TrackInfoFailedRunnable implements Runnable {
        final Audioplayer_1606711367_45f54d2a7f outer;

        Audioplayer_1606711367_45f54d2a7f_TrackInfoFailedRunnable(final Audioplayer_1606711367_45f54d2a7f activity) {
            outer = activity;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
