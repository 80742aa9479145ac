/*
 * Checks that ColumnGridLayoutManager keeps the span count it was given in portrait and raises it
 * in landscape in proportion to the window's width. It also checks that the count survives the
 * list being detached and attached again.
 */
package com.calrera.lagurohanikristen;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Builds a new activity under the current qualifiers, lays out a RecyclerView with 3 requested
     * spans, detaches and re-attaches the list, and returns the span count the manager ends with.
     */
    private static int spanCountInWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(layoutManager);
        activity.setContentView(list);
        // Idling the main looper runs the pending layout pass before the list is swapped out.
        shadowOf(Looper.getMainLooper()).idle();
        // Detached and attached again, as when switching pages, the list keeps its count:
        activity.setContentView(new View(activity));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    // The example in ColumnGridLayoutManager: 3 spans meant for 1080 pixels, a landscape width of 1920.
    @Test
    @Config(qualifiers = "w540dp-h960dp-port-xhdpi")
    public void spanCountFollowsTheWidthInLandscapeOnly() {
        // In portrait the width is 540dp at xhdpi, which is 1080 pixels, the width the 3 spans are
        // meant for, so the count stays 3.
        assertEquals(3, spanCountInWindow());
        RuntimeEnvironment.setQualifiers("+land");
        // With "+land" the window is 960dp wide, or 1920 pixels. 3 × 1920 / 1080 gives 5.33, and
        // the test expects 5.
        assertEquals(5, spanCountInWindow());
    }
}
