/*
 * Checkbox preference whose title may wrap onto several lines: after the parent binds the row, it
 * finds the title TextView and turns off single-line mode. The four constructors only pass their
 * arguments to the parent.
 */
package com.calrera.lagurohanikristen;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Displays the title TextView in multiple lines if the content is longer
 */

public class CustomCheckboxPreference extends CheckBoxPreference {

//----------------------------------------------------------------------------------------------------------------------

  public CustomCheckboxPreference(final Context context) {
    super(context);
  }

  public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

//----------------------------------------------------------------------------------------------------------------------

  @Override
  public final void onBindViewHolder(final PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    // Looked up after super binds, so the parent has already set the title text; a layout without
    // android.R.id.title is left as it is.
    final TextView textView = (TextView)holder.findViewById(android.R.id.title);
    if (textView != null) {
      textView.setSingleLine(false);
    }
  }

//----------------------------------------------------------------------------------------------------------------------

}
