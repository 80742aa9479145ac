/*
 * Checks the launcher screen's list. It builds LauncherActivity through its full lifecycle and
 * reads the entries from its RecyclerView. It clicks each entry in turn, matching its title and
 * the activity it starts. It then checks that destroying the activity clears the list's adapter.
 */
package com.calrera.lagurohanikristen;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Looks the list up again on each call rather than caching it, so it always reads the current
     * activity's view.
     */
    private static RecyclerView entries(ActivityController<LauncherActivity> launcher) {
        return launcher.get().findViewById(R.id.launcher_entries);
    }

    @Test
    public void listsSixEntriesThatOpenTheirScreensAndTheStoreLink() {
        // setup() runs create, start and resume, so the RecyclerView has laid out its children
        // before they are counted.
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        String[] titles = {"Lagu Pujian", "Lagu Penyembahan", "Lagu Natal", "Lagu Anak", "Lagu Paskah", "Google Play"};
        Class<?>[] screens = {AudioplayerActivity.class, Audioplayer_1606710511_085ce39673.class,
                Audioplayer_1606711367_45f54d2a7f.class, Audioplayer_1606712237_5023d80344.class,
                Audioplayer_1606716969_82e8e8c845.class};
        // getChildCount counts only laid-out rows, so this also requires all six rows to fit on
        // the test screen.
        assertEquals(6, entries(launcher).getChildCount());
        for (int i = 0; i < 6; i++) {
            TextView entry = (TextView) entries(launcher).getChildAt(i);
            assertEquals(titles[i], entry.getText().toString());
            entry.performClick();
            // Each click is read right after it, so started activities pair with entries one to
            // one in order.
            Intent started = shadowOf(launcher.get()).getNextStartedActivity();
            if (i < 5) {
                assertEquals(screens[i].getName(), started.getComponent().getClassName());
            } else {
                // The sixth entry opens the store link, which is an ACTION_VIEW intent rather than
                // a component of this app, so only its action is compared.
                assertEquals(Intent.ACTION_VIEW, started.getAction());
            }
        }
    }

    @Test
    public void entriesDropTheirAdapterWhenDetached() {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        RecyclerView entries = entries(launcher);
        assertNotNull(entries.getAdapter());
        // Runs the teardown in lifecycle order; the list is held from before, so its adapter can
        // still be read after the activity is destroyed.
        launcher.pause().stop().destroy();
        assertNull(entries.getAdapter());
    }
}
