package com.sytabex.musikpopsunda;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: the toolbar with its title, the content view hook, and Up navigation to the
 * first class of getParentClassNamesArray when isParentReachable allows it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Shared by the screens to decide whether their parent can be reached.
     */
    public static class ActivityHelper {
        /**
         * True when the activity names a parent class that exists in the app. The theme name is
         * the one the screens pass; every screen of this app uses it.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            String[] parents = activity.getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                Class.forName(parents[0]);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Once the screen has built its views: the swatch is the toolbar's own color, and -1 for
        // the text lets the screen take the toolbar theme's.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * The screens' receivers (playback state, ringtone, playlist) take only this app's broadcasts.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return AppUtils.registerAppReceiver(getBaseContext(), receiver, filter);
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected void onToolbarSwatchReady(int bg, int text) {
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    /**
     * The screens inflate their own menu, then hand on here; the flag is theirs to pass.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            try {
                Class<?> parent = Class.forName(getParentClassNamesArray()[0]);
                Intent intent = new Intent(this, parent.asSubclass(Activity.class));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
