/*
 * Behaves as a standard CheckBoxPreference, except that after the normal binding its title
 * TextView is switched to multi-line so long titles wrap. The four constructors just forward to
 * the matching superclass ones.
 */
package com.belvevio;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Allow preference title to have more than 1 line.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // Layouts without a view with the id android.R.id.title are skipped by this null check.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
