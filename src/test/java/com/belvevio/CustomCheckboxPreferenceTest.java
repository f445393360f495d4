/*
 * Checks that binding a CustomCheckboxPreference sets its title text and lifts a single-line limit
 * so the title can wrap.
 */
package com.belvevio;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.PreferenceViewHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void boundTitleMayWrap() {
        FrameLayout view = new FrameLayout(RuntimeEnvironment.getApplication());
        TextView title = new TextView(view.getContext());
        title.setId(android.R.id.title);
        // Made single-line first, so a max line count of Integer.MAX_VALUE after binding shows
        // that the preference changed it.
        title.setSingleLine(true);
        view.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(view.getContext());
        preference.setTitle("A title long enough to need a second line");

        // createInstanceForTests wraps the hand-built view so onBindViewHolder finds the title by
        // android.R.id.title.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        assertEquals("A title long enough to need a second line", title.getText().toString());
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
