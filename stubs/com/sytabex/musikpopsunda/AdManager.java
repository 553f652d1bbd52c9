package com.sytabex.musikpopsunda;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it shows no ad. The banner/content ad
 * layout stays empty, and its interstitial never loads, so InterstitialHelperBase.show runs the
 * action at once. Only the calls that the screens and InterstitialHelperBase make are here.
 */
public final class AdManager {

    static final InterstitialHelperBase interstitial = new NoAdInterstitial();
    private static WeakReference<Activity> activityReference = new WeakReference<>(null);

    private AdManager() {}

    /**
     * Called from a screen's onCreate with its contentAdLayout; no ad is put into the layout.
     */
    public static void attach(Activity activity, LinearLayout adLayout) {
        activityReference = new WeakReference<>(activity);
        InterstitialHelperBase.appContext = activity.getApplicationContext();
    }

    /**
     * Called from a screen's onRestart: the interstitial on return, routed through show() with
     * the receiver registered until onInterstitialDone.
     */
    public static void refresh() {
        Activity activity = activityReference.get();
        if (activity == null) return;

        InterstitialHelperBase.registerReceiver(InterstitialHelperBase.appContext);
        interstitial.show(activity, null);
    }

    /**
     * Called by InterstitialHelperBase once the interstitial's action has run or its ad is gone.
     */
    static void onInterstitialDone() {
        if (InterstitialHelperBase.appContext != null)
            InterstitialHelperBase.unregisterReceiver(InterstitialHelperBase.appContext);
    }

    /**
     * The interstitial whose ad never loads.
     */
    static class NoAdInterstitial extends InterstitialHelperBase {

        @Override
        protected void load() {}

        @Override
        protected int getState() {
            return InterstitialState.RUN_ON_STOP;
        }

        @Override
        protected boolean canShow(Activity activity) {
            return false;
        }

        @Override
        protected boolean isLoaded() {
            return false;
        }

        @Override
        protected boolean shouldShow(Activity activity) {
            return isLoaded() && canShow(activity);
        }
    }
}
