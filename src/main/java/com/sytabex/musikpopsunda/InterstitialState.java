/*
 * Int constants 0 to 3 for when the show() action runs; the private constructor keeps the class
 * from being instantiated.
 */
package com.sytabex.musikpopsunda;

/**
 * When InterstitialHelperBase runs the action handed to show(): before the ad shows, as it shows,
 * when the ad stops (onStopped), or when it finishes (onFinished, and onStopped too).
 */
public final class InterstitialState {
    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_ON_SHOW = 1;
    public static final int RUN_ON_STOP = 2;
    public static final int RUN_ON_FINISH = 3;

    private InterstitialState() {}
}
