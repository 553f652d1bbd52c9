/*
 * Checks when InterstitialHelperBase runs the action given to show(). With no ad it runs at once
 * and show returns false. When an ad shows, the action's InterstitialState decides whether it runs
 * before or on show, or waits for onStopped or onFinished.
 */
package com.sytabex.musikpopsunda;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

    private final List<String> runs = new ArrayList<>();

    /** An interstitial whose ad shows, so the action waits for the state's callback. */
    private InterstitialHelperBase showing(final int state) {
        // NoAdInterstitial is subclassed to force shouldShow to true and fix the state, so no real
        // ad is involved.
        return new AdManager.NoAdInterstitial() {
            @Override protected int getState() { return state; }
            @Override protected boolean shouldShow(Activity activity) { return true; }
        };
    }

    private Runnable action(final String name) {
        return new Runnable() {
            @Override public void run() { runs.add(name); }
        };
    }

    @Test
    public void showRunsTheActionAtOnceWhenNoAdCanShow() {
        // The default AdManager.interstitial shows nothing here, so a null activity is enough.
        assertFalse(AdManager.interstitial.show(null, action("now")));
        assertEquals("[now]", runs.toString());
    }

    @Test
    public void pendingActionRunsOnlyUnderItsState() {
        showing(InterstitialState.RUN_BEFORE_SHOW).show(null, action("before"));
        showing(InterstitialState.RUN_ON_SHOW).show(null, action("show"));
        InterstitialHelperBase stop = showing(InterstitialState.RUN_ON_STOP);
        stop.show(null, action("stop"));
        InterstitialHelperBase finish = showing(InterstitialState.RUN_ON_FINISH);
        finish.show(null, action("finish"));
        assertEquals("[before, show]", runs.toString());

        // onFinished leaves a RUN_ON_STOP action waiting, and the second onStopped adds no entry,
        // so a pending action runs once.
        stop.onFinished();
        assertEquals("[before, show]", runs.toString());
        stop.onStopped();
        stop.onStopped();
        finish.onFinished();
        finish.onStopped();
        assertEquals("[before, show, stop, finish]", runs.toString());

        // A RUN_ON_FINISH action also runs when only onStopped arrives.
        InterstitialHelperBase finishOnStop = showing(InterstitialState.RUN_ON_FINISH);
        finishOnStop.show(null, action("finish on stop"));
        finishOnStop.onStopped();
        assertEquals("[before, show, stop, finish, finish on stop]", runs.toString());
    }
}
