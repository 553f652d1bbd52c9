/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272143$19
    implements Runnable
{
    final Audio272143 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio272143$19(Audio272143 activity)
    {
        this.activity = activity;
    }
}
