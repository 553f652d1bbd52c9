/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) with the
 * unable_to_get_track_info string.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272134$19
implements Runnable
{
    final Audio272134 owner;

    Audio272134$19(Audio272134 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
