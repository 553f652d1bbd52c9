/*
 * Provides the shared flow for interstitial helpers: show stores the caller's action and runs it
 * at the point the subclass picks through getState, which is before showing, on showing, on stop
 * or on finish, and each of these paths notifies AdManager. Static fields hold playback details
 * shared by every helper. A single broadcast receiver, set up by registerReceiver, fills
 * currentItem from a paused-state broadcast while awaitingItem is set.
 */
package com.sytabex.musikpopsunda;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Behavior common to all interstitial helpers.
 */
public abstract class InterstitialHelperBase {

    /**
     * Static, so every helper instance sees the same values; in this class only the receiver
     * assigns currentItem.
     */
    static AudioItem currentItem;
    /**
     * awaitingItem works as a one-shot request: the receiver stores the item from the next Paused
     * broadcast only while it is true, then clears it.
     */
    static boolean audioRunning, awaitingItem;
    static Context appContext;
    private static AudioServiceReceiver stateReceiver;


    boolean interstitialEnabled = true;


    /////////////////////////////////////////
    /////        Public Methods         /////
    /////////////////////////////////////////

    protected abstract void load();

    // decides when the pending action is run
    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    /**
     * Returns the shouldShow result. With RUN_BEFORE_SHOW the action runs at once, and any later
     * runPendingAction call finds null and does nothing.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;

        if ( getState() == InterstitialState.RUN_BEFORE_SHOW ) {
            runPendingAction();
            AdManager.onInterstitialDone();
        }

        boolean preShouldShow = shouldShow(activity);
        // If the ad will not show, the action runs here so the caller's work still happens;
        // RUN_ON_SHOW also runs it at this point.
        if ( !preShouldShow || getState() == InterstitialState.RUN_ON_SHOW ) {
            runPendingAction();
            AdManager.onInterstitialDone();
        }

        return preShouldShow;
    }

    protected abstract boolean isLoaded();

    protected abstract boolean shouldShow(Activity activity);                    

    ////////////////////////////////////////// 

    //////////////////////////////////////////
    /////         Callback Methods       /////
    //////////////////////////////////////////

    protected void onHidden() {}

    /**
     * RUN_ON_FINISH is run here too, so an ad that is stopped before it finishes still completes
     * its action.
     */
    protected final void onStopped() {
        if ( getState() == InterstitialState.RUN_ON_STOP || getState() == InterstitialState.RUN_ON_FINISH )
            runPendingAction();

        AdManager.onInterstitialDone();
    }

    protected final void onFinished() {
        if ( getState() == InterstitialState.RUN_ON_FINISH )
            runPendingAction();

        AdManager.onInterstitialDone();
    }

    //////////////////////////////////////////

    ///////////////////////////////////////////////
    /////   Private Fields and Inner Classes   ////
    ///////////////////////////////////////////////

    private Runnable pendingAction;

    /**
     * Clearing after the run makes the action fire at most once, even though show, onStopped and
     * onFinished may each call this.
     */
    private void runPendingAction() {
        if (pendingAction == null) return;

        pendingAction.run();
        pendingAction = null;
    }

    static void registerReceiver(Context context) {
        // The null check keeps one receiver registered; unregisterReceiver sets it back to null so
        // a later call can register again.
        if (stateReceiver != null) return;

        IntentFilter intentFilter = new IntentFilter(
                "com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        stateReceiver = new AudioServiceReceiver();
        AppUtils.registerAppReceiver(context, stateReceiver, intentFilter);
    }

    static void unregisterReceiver(Context context) {
        if ( stateReceiver != null )
        {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                StringBuilder message = new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ");
                message.append(e.getMessage());

                e.printStackTrace();
            }

            // Cleared even when unregistering threw, so the next registerReceiver creates a new
            // receiver.
            stateReceiver = null;
        }

    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // ignore anything other than a playback state change broadcast
            if (intent == null || !"com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(intent.getAction()))
                return;

            String stateStr = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");

            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
            switch (state) {
                case Paused:
                    // Only Paused is handled; every other state leaves the shared fields
                    // unchanged.
                    if ( awaitingItem ) {
                        currentItem = (AudioItem) intent.getParcelableExtra("com.sytabex.musikpopsunda.extra.CURRENT_ITEM");
                        awaitingItem = false;
                    }
                break;
            }
        }
    }



}
