/*
 * Checkbox preference whose title can wrap over several lines; after the standard binding,
 * onBindViewHolder turns off single-line mode on the title view when the layout has one.
 */
package com.FenraRix;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
    public CustomCheckboxPreference(Context context)
    {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        // The base binding runs first so the change applies to the title view it has just filled.
        super.onBindViewHolder(holder);
        // The lookup returns null for a layout without the standard title id, hence the check
        // below.
        TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);

        // Let long titles wrap instead of being cut off
        if (titleTextView != null) {
            titleTextView.setSingleLine(false);
        }
    }
}
