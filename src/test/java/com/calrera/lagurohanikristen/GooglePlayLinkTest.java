/*
 * Checks which store link GooglePlayLink.runIntent opens on a Robolectric device. It does this by
 * registering fake view handlers for chosen URI schemes and reading back the activity that was
 * started. The open helper reuses one activity per test, so handlers registered by earlier calls
 * stay registered for later ones. The manufacturer set through ShadowBuild selects the Amazon or
 * Huawei form, and a context whose resources swap in a different sublink covers the case where no
 * link can open.
 */
package com.calrera.lagurohanikristen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayLinkTest {

    /**
     * JUnit makes a new test instance per test, so each test starts with a fresh activity and
     * package manager that hold no handlers.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Runs the link on a device whose apps take links of the schemes; returns the link that was opened. */
    private String open(Context context, String... schemes) {
        // With activity checking on, a start that no registered activity can resolve fails instead
        // of being recorded, so an unopenable link yields null here.
        shadowOf(activity.getApplication()).checkActivities(true);
        for (String scheme : schemes) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            // Each scheme gets its own fake app, so one handler never answers for two schemes.
            ComponentName app = new ComponentName("app." + scheme, "app.App");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
        }
        new GooglePlayLink().runIntent(context);
        // Starts made through a ContextWrapper around the activity are delegated to the activity,
        // so reading its shadow covers both contexts passed in.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    @Test
    public void googlePlayOpensTheMarketAppOrElseTheWebAddress() {
        assertEquals("http://play.google.com/store/apps/details?id=com.calrera.lagurohanikristen", open(activity, "http"));
        // The http handler from the line above is still registered, so this shows the market form
        // wins when both can open.
        assertEquals("market://details?id=com.calrera.lagurohanikristen", open(activity, "market"));
    }

    @Test
    public void amazonAndHuaweiDevicesOpenTheirOwnStores() {
        // Only amzn is registered in this test, so the Amazon form is the only link that can open.
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("amzn://apps/android?p=com.calrera.lagurohanikristen", open(activity, "amzn"));
        // A sublink that names no package has no Amazon form:
        final Resources resources = activity.getResources();
        // getApplicationContext returns the wrapper itself, so the swapped resources are seen even
        // if the link reads them through the application context.
        Context developerPage = new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only the sublink string is replaced; every other string still comes from
                        // the real resources.
                        return id == R.string.Googleplay_1606713537_8d0c843aab_sublink ? "developer?id=Calrera"
                                : super.getString(id);
                    }
                };
            }
        };
        // No new scheme is registered and the amzn handler cannot take this sublink, so nothing
        // starts and a toast is shown instead.
        assertNull(open(developerPage));
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());

        ShadowBuild.setManufacturer("HUAWEI");
        // The amzn handler is still registered, so this checks that the manufacturer, not handler
        // availability, picks the Huawei form.
        assertEquals("appmarket://details?id=com.calrera.lagurohanikristen", open(activity, "appmarket"));
    }
}
