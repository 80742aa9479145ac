/*
 * Checks that binding CustomCheckboxPreference to the support library's standard preference row
 * lifts the title's one-line limit, so a long title can wrap.
 */
package com.calrera.lagurohanikristen;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void longTitleTakesSeveralLines() {
        Context context = RuntimeEnvironment.getApplication();
        // The library's preference row, whose title is single-line:
        View row = LayoutInflater.from(context).inflate(android.support.v7.preference.R.layout.preference, null);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download the tracks over mobile data as well as over Wi-Fi networks");
        // createInstanceForTests wraps the inflated row in a holder, so onBindViewHolder can run
        // without a RecyclerView or a preference screen.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        // Robolectric's default graphics don't break lines, so the title's limit is read:
        assertTrue(((TextView) row.findViewById(android.R.id.title)).getMaxLines() > 1);
    }
}
