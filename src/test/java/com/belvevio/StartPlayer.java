/*
 * Runs the player activity once with no assertions: it waits until the list has children and no
 * layout is pending, prints each row's title, then destroys the activity and closes host.
 */
package com.belvevio;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command: launches the player screen under Robolectric, hands each service
 * intent the app starts to that service, and prints the track titles on screen. Not part of the
 * test suite (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlayer {
    @Test
    public void start() {
        AppHost host = new AppHost();
        ActivityController<Audioplayer_1618480264_fee1e274ea> screen = Robolectric.buildActivity(Audioplayer_1618480264_fee1e274ea.class).setup();
        final RecyclerView list = (RecyclerView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        host.runUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Also waiting for isLayoutRequested to clear keeps it from printing while rows
                // are still being laid out.
                return list.getChildCount() > 0 && !list.isLayoutRequested();
            }
        });
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i)).getText());
        }
        // The activity is destroyed before host is closed, the same order the tests' tearDown
        // uses.
        screen.destroy();
        host.close();
    }
}
